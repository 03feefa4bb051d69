<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=upload-template; PUT action=upload-template with the PDF file.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">PDF template</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?edit=true&amp;action=upload-template&amp;_method=PUT" enctype="multipart/form-data">
      <label for="file">PDF template</label>
      <input type="file" id="file" name="file"/>
      <p class="buttons"><button type="submit">Upload</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
