<?xml version="1.0" encoding="UTF-8"?>
<!--
  A message on a phone or tablet (TaskQuickActionsResource after a quick action): title, message,
  and a way back (obvefen.back.url, labelled obvefen.back.label).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="title" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="obvefen.back.url" select="''"/>
  <xsl:param name="obvefen.back.label" select="''"/>

  <xsl:variable name="page-class" select="'mobile'"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($title) != '') then $title else 'Message'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <p class="message-info"><xsl:value-of select="$message"/></p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$obvefen.back.url"/>
      <xsl:with-param name="label" select="if (string($obvefen.back.label) != '') then $obvefen.back.label else 'Back'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
