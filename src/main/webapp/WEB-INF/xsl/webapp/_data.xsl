<?xml version="1.0" encoding="UTF-8"?>
<!--
  The _data defaults (com.obvefen.webapp._DataResource Display, [/tn/{t}]/_data;
  administrators). message and message-error come back as parameters. The properties file is
  downloaded from _data/download, and uploaded by a multipart POST to the same URL: props-file
  and action=Upload (Cancel leaves the properties as they are).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message" select="''"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">_data defaults</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p>Default values for form fields, kept in a properties file.</p>
    <p><a href="_data/download">Download the properties file</a></p>
    <form method="post" action="_data/download" enctype="multipart/form-data">
      <label for="props-file">Properties file</label>
      <input type="file" id="props-file" name="props-file"/>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
