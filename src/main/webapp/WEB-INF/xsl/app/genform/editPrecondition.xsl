<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-precondition; PUT action=edit-precondition saves it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">PDF form condition</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?edit=true&amp;action=edit-precondition&amp;_method=PUT">
      <label for="precondition">Generate the PDF only when</label>
      <input type="text" id="precondition" name="precondition" value="{/*/@precondition}"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
