<?xml version="1.0" encoding="UTF-8"?>
<!--
  The custom JavaScript of an application (ScriptResource GET edit=true, {o}/app/{a}/script).
  The application is com.galranex.forms.user.Application (@script holds the script);
  message-error and message-info come back as parameters after an upload. Upload posts multipart
  to script?edit=true (script-file, action=Upload; the file must start with the line
  "// obvefen custom JavaScript"); delete is DELETE edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="message-info" select="''"/>

  <xsl:template name="page-title">Custom JavaScript</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="$com.galranex.forms.user.Application"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-info"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p>Application: <xsl:value-of select="$app/@name"/></p>
    <xsl:choose>
      <xsl:when test="string($app/@script) != ''">
        <pre id="script"><xsl:value-of select="$app/@script"/></pre>
        <p><a href="script">Download custom.js</a></p>
        <form method="post" action="script">
          <input type="hidden" name="_method" value="DELETE"/>
          <input type="hidden" name="edit" value="true"/>
          <button type="submit">Delete the script</button>
        </form>
      </xsl:when>
      <xsl:otherwise><p>The application has no custom script.</p></xsl:otherwise>
    </xsl:choose>
    <form method="post" action="script?edit=true" enctype="multipart/form-data">
      <label for="script-file">Script file (first line: // obvefen custom JavaScript)</label>
      <input type="file" id="script-file" name="script-file"/>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
