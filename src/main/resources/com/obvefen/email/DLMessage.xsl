<?xml version="1.0" encoding="UTF-8"?>
<!--
  The body of the mail sent after a download (DownloadPageResource.emailDownloadMessage): an HTML
  fragment with userId, dlWhat (what was downloaded) and, where set, licenseURL (the user's
  licences page), installURL (installation instructions) and docsURL (documentation).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no"/>

  <xsl:param name="userId" select="''"/>
  <xsl:param name="dlWhat" select="''"/>
  <xsl:param name="licenseURL" select="''"/>
  <xsl:param name="installURL" select="''"/>
  <xsl:param name="docsURL" select="''"/>

  <xsl:template match="/">
    <p>Dear <xsl:value-of select="$userId"/>,</p>
    <p>thank you for downloading <xsl:value-of select="$dlWhat"/>.</p>
    <xsl:if test="$installURL != ''">
      <p>To install it, please follow <a href="{$installURL}">the installation instructions</a>.</p>
    </xsl:if>
    <xsl:if test="$licenseURL != ''">
      <p>Your licences are listed at <a href="{$licenseURL}"><xsl:value-of select="$licenseURL"/></a>.</p>
    </xsl:if>
    <xsl:if test="$docsURL != ''">
      <p>The documentation is at <a href="{$docsURL}"><xsl:value-of select="$docsURL"/></a>.</p>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
