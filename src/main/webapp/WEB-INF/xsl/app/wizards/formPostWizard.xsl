<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Post the form data" wizard (BasicWizardsResource FormPost): GET with edit=true shows it; Save posts the JSON
  parameter "state" back to the same URL: {"formactionaux": the URL the data goes to, and the
  attachments: attachPDF, attachXML, attachUploadFiles, attachGenForms}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="errorMode" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:variable name="action" select="$container/formAction[@action = 'postAction']"/>

  <xsl:template name="page-title">Post the form data</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'formactionaux'"/>
          <xsl:with-param name="label" select="'Post to (URL)'"/>
          <xsl:with-param name="value" select="$action/@url"/>
        </xsl:call-template>
        <xsl:call-template name="w-attachments"><xsl:with-param name="action" select="$action"/></xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
