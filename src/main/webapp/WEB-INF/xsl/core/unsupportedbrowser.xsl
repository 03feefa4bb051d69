<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shown by SupportedBrowserGuardFilter for a browser outside obvefen.supported.browsers;
  "browser" names the recognised browser (may be empty). Continuing adds browserok=true to the
  same request, which the filter lets through.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="page.xsl"/>

  <xsl:param name="browser" select="''"/>
  <xsl:param name="javax.servlet.forward.query_string" select="''"/>

  <xsl:template name="page-title">Unsupported browser</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="concat('Your browser',
          if (string($browser) != '') then concat(' (', $browser, ')') else '',
          ' is not supported by this server. Some pages may not work correctly.')"/>
    </xsl:call-template>
    <xsl:variable name="query" select="string($javax.servlet.forward.query_string)"/>
    <xsl:call-template name="continue">
      <xsl:with-param name="url"
        select="concat('?', if ($query != '') then concat($query, '&amp;') else '', 'browserok=true')"/>
      <xsl:with-param name="label" select="'Continue anyway'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
