<?xml version="1.0" encoding="UTF-8"?>
<!--
  An information page (ActivationResource, ActivateAnonymousSignupUserResource): "message" is
  text written by the application and may hold line breaks as <br/>, so it is copied unescaped;
  continueUrl and continueLabel give the way on.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message" select="''"/>
  <xsl:param name="continueUrl" select="''"/>
  <xsl:param name="continueLabel" select="''"/>

  <xsl:template name="page-title">Information</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info"><xsl:value-of select="$message" disable-output-escaping="yes"/></p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$continueUrl"/>
      <xsl:with-param name="label" select="$continueLabel"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
