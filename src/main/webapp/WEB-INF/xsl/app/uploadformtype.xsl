<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload a form (FormTypeFactoryResource GET edit=true; after a failed upload message-error and
  override). Posts multipart to formtype?edit=true: formtype-file, override and ignorexsd
  (present when checked) and action=Upload.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="override" select="''"/>

  <xsl:template name="page-title">Upload a form</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="formtype?edit=true" enctype="multipart/form-data">
      <label for="formtype-file">Form file (zip)</label>
      <input type="file" id="formtype-file" name="formtype-file"/>
      <label>
        <input type="checkbox" name="override" value="true">
          <xsl:if test="string($override) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Replace an existing form with the same id</xsl:text>
      </label>
      <label>
        <input type="checkbox" name="ignorexsd" value="true"/>
        <xsl:text> Ignore the schemas in the file</xsl:text>
      </label>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
