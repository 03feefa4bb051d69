<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload a style (ColorSchemeFactoryResource GET edit=true; message-error after a refused file).
  Posts multipart to colorScheme?edit=true: color-scheme-file, override (present when checked)
  and action=Upload.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Upload a style</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="colorScheme?edit=true" enctype="multipart/form-data">
      <label for="color-scheme-file">Style file</label>
      <input type="file" id="color-scheme-file" name="color-scheme-file"/>
      <label>
        <input type="checkbox" name="override" value="true"/>
        <xsl:text> Replace an existing style with the same id</xsl:text>
      </label>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
