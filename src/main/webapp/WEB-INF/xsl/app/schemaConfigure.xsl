<?xml version="1.0" encoding="UTF-8"?>
<!--
  Configure the services of a schema (GlobalSchemaConfigureResource GET): schemaName, backLink and
  schemaConfigureFormUrl, the embedded configuration form (a script that writes the form's frame),
  which posts its result back to the configure URL (PUT).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="schemaName" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="schemaConfigureFormUrl" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Configure schema</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p>Schema: <xsl:value-of select="$schemaName"/></p>
    <xsl:if test="string($schemaConfigureFormUrl) != ''">
      <script type="text/javascript" src="{$schemaConfigureFormUrl}"></script>
    </xsl:if>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="'Back to the schemas'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
