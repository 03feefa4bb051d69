<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Form actions" page (FormWizardsResource FormActionsWizard), GET with edit=true: the form
  action and error action now set, and the wizards that set another one, each a link to its page
  (BasicWizardsResource), which posts its settings as the JSON parameter "state".
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="../core/state-form.xsl"/>
  <xsl:include href="wizardList.xsl"/>

  <xsl:param name="form-action" select="''"/>
  <xsl:param name="form-actions-wizards" select="()"/>
  <xsl:param name="error-action" select="''"/>
  <xsl:param name="error-actions-wizards" select="()"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">Form actions</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-list">
      <xsl:with-param name="id" select="'form-actions'"/>
      <xsl:with-param name="title" select="'On submit'"/>
      <xsl:with-param name="current" select="$form-action"/>
      <xsl:with-param name="wizards" select="$form-actions-wizards"/>
    </xsl:call-template>
    <xsl:call-template name="wizard-list">
      <xsl:with-param name="id" select="'error-actions'"/>
      <xsl:with-param name="title" select="'On error'"/>
      <xsl:with-param name="current" select="$error-action"/>
      <xsl:with-param name="wizards" select="$error-actions-wizards"/>
    </xsl:call-template>
    <p><a href="../../{encode-for-uri($form.id)}?edit=true">Back to the form</a></p>
  </xsl:template>

</xsl:stylesheet>
