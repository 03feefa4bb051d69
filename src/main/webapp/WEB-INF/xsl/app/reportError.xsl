<?xml version="1.0" encoding="UTF-8"?>
<!--
  The error of a designer request as XHTML for the JSON answer (ControlFactoryResource): obvefen.app.error.message.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:param name="obvefen.app.error.message" select="''"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Error</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="if (string($obvefen.app.error.message) != '') then $obvefen.app.error.message else $message"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
