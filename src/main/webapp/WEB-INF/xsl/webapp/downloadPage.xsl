<?xml version="1.0" encoding="UTF-8"?>
<!--
  Download the on-premise product (DownloadPageResource GET, /tn/{t}/user/{u}/download[/{version}]).
  Connectors (GA, CP, DB, API): dlVersion, dlDescription, continueUrl (the POST that sends the
  file). The server (DL, CF): licenses (as in licenses.xsl), continueUrl and continueUrl2 (the
  Tomcat bundle); the POST carries edition (of one of the licences) and version, and the resource
  checks the one-time activation id in the URL before it sends anything.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="licenses.xsl"/>

  <xsl:param name="dlVersion" select="''"/>
  <xsl:param name="dlDescription" select="''"/>
  <xsl:param name="continueUrl" select="''"/>
  <xsl:param name="continueUrl2" select="''"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Download</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:choose>
      <xsl:when test="string($dlVersion) != ''">
        <p><xsl:value-of select="$dlDescription"/></p>
        <form method="post" action="{$continueUrl}">
          <input type="hidden" name="version" value="{$dlVersion}"/>
          <p class="buttons"><button type="submit">Download</button></p>
        </form>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="licence-table">
          <xsl:with-param name="licenses" select="$licenses"/>
        </xsl:call-template>
        <xsl:variable name="editions" select="distinct-values(for $l in $licenses return tokenize(string($l), ',')[4])"/>
        <xsl:if test="exists($editions)">
          <xsl:for-each select="($continueUrl, $continueUrl2)[string(.) != '']">
            <form method="post" action="{.}">
              <label>
                <xsl:text>Edition </xsl:text>
                <select name="edition">
                  <xsl:for-each select="$editions"><option value="{.}"><xsl:value-of select="."/></option></xsl:for-each>
                </select>
              </label>
              <p class="buttons">
                <button type="submit">
                  <xsl:value-of select="if (position() = 1) then 'Download' else 'Download with Tomcat'"/>
                </button>
              </p>
            </form>
          </xsl:for-each>
        </xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
