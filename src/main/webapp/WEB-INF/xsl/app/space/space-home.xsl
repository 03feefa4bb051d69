<?xml version="1.0" encoding="UTF-8"?>
<!--
  The home page of a space ({o}/space/{s}/home, shown in the space's iframe with embed=true): the
  space's home content (com.galranex.forms.space.Space/@homecontent), HTML written by the space's
  owner in the space editor, shown as it is.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.space.Space" select="()"/>

  <xsl:template name="page-title">
    <xsl:variable name="space" select="$com.galranex.forms.space.Space"/>
    <xsl:value-of select="if (string($space/@name) != '') then $space/@name else $space/@id"/>
  </xsl:template>

  <xsl:template name="page-content">
    <div id="space-home">
      <xsl:value-of select="$com.galranex.forms.space.Space/@homecontent" disable-output-escaping="yes"/>
    </div>
  </xsl:template>

</xsl:stylesheet>
