<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-gen-form; the source is the mapping; PUT action=edit-gen-form saves the name.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">PDF form</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?action=edit-gen-form">
      <input type="hidden" name="_method" value="PUT"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="name" value="{/*/@name}"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
