<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload an application zip (ApplicationFactoryResource GET edit=true, and again after a failed
  upload with message-error and override). Posts multipart to {o}/app?edit=true: app-file,
  override and copy (present when checked) and action=Upload (any other action goes back).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="override" select="''"/>

  <xsl:template name="page-title">Upload an application</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="app?edit=true" enctype="multipart/form-data">
      <label for="app-file">Application file (zip)</label>
      <input type="file" id="app-file" name="app-file"/>
      <label>
        <input type="checkbox" name="override" value="true">
          <xsl:if test="string($override) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Replace an existing application with the same id</xsl:text>
      </label>
      <label>
        <input type="checkbox" name="copy" value="true"/>
        <xsl:text> Upload as a copy (new ids)</xsl:text>
      </label>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
