<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload a theme (ThemeFactoryResource GET edit=true). Posts multipart to theme?edit=true:
  theme-file, theme-name, theme-desc and action=Upload (any other action goes back to the list).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Upload a theme</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="theme?edit=true" enctype="multipart/form-data">
      <label for="theme-file">Theme file (zip)</label>
      <input type="file" id="theme-file" name="theme-file"/>
      <label for="theme-name">Name</label>
      <input type="text" id="theme-name" name="theme-name" value=""/>
      <label for="theme-desc">Description</label>
      <input type="text" id="theme-desc" name="theme-desc" value=""/>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
