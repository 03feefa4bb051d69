<?xml version="1.0" encoding="UTF-8"?>
<!--
  A message after an action (UserFactoryResource and TenantFactoryResource POST with embed=true,
  form actions with _frameless): "message" is text written by the application and may hold
  markup, so it is copied unescaped; continueUrl / continueLabel give an optional way on.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message" select="''"/>
  <xsl:param name="continueUrl" select="''"/>
  <xsl:param name="continueLabel" select="''"/>

  <xsl:template name="page-title">Message</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info" id="message"><xsl:value-of select="$message" disable-output-escaping="yes"/></p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$continueUrl"/>
      <xsl:with-param name="label" select="$continueLabel"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
