<?xml version="1.0" encoding="UTF-8"?>
<!--
  Reload a space ({o}/space/{s}/reload, SpaceResource ReloadSpace): shown inside the space's
  iframe (after signing in or out there), it loads the whole space again in the top window.
  Attribute: com.galranex.forms.space.Space (@id, @owner, @tenant).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.space.Space" select="()"/>

  <xsl:template name="page-title">Space</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="space" select="$com.galranex.forms.space.Space"/>
    <xsl:variable name="url" select="concat($context-path, '/web/tn/', encode-for-uri($space/@tenant), '/user/',
        encode-for-uri($space/@owner), '/space/', encode-for-uri($space/@id))"/>
    <script type="text/javascript">top.location.href = '<xsl:value-of select="$url"/>';</script>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$url"/>
      <xsl:with-param name="label" select="'Open the space'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
