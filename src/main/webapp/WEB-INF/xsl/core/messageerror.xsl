<?xml version="1.0" encoding="UTF-8"?>
<!--
  An error page for messages of the resources and filters: message-error (the error),
  message-error-detail (optional), continueUrl and continueLabel (optional way on).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="message-error-detail" select="''"/>
  <xsl:param name="continueUrl" select="''"/>
  <xsl:param name="continueLabel" select="''"/>

  <xsl:template name="page-title">Error</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text"
        select="if (string($message-error) != '') then $message-error else 'An error occurred.'"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error-detail"/>
      <xsl:with-param name="class" select="'message-detail'"/>
    </xsl:call-template>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$continueUrl"/>
      <xsl:with-param name="label" select="$continueLabel"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
