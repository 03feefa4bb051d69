<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-gen-form; the source is the mapping; PUT action=edit-gen-form saves the name.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">PDF form</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?edit=true&amp;action=edit-gen-form">
      <input type="hidden" name="_method" value="PUT"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="genFormName" value="{/*/@name}"/>
      <label><input type="checkbox" name="genFormDontFlattenFields">
        <xsl:if test="/*/@flattenFields = 'false'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input> Keep the fields fillable</label>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
