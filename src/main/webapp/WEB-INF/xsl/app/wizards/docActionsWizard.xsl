<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Document actions" page (FormWizardsResource DocActionsWizard), GET with edit=true: the
  document, document URI and email actions now set, and the wizards that set another one, each a
  link to its page (BasicWizardsResource or a connector's wizard), which posts its settings.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="../core/state-form.xsl"/>
  <xsl:include href="wizardList.xsl"/>

  <xsl:param name="doc-action" select="''"/>
  <xsl:param name="doc-actions-wizards" select="()"/>
  <xsl:param name="uri-action" select="''"/>
  <xsl:param name="doc-uris-wizards" select="()"/>
  <xsl:param name="email-action" select="''"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">Document actions</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-list">
      <xsl:with-param name="id" select="'doc-actions'"/>
      <xsl:with-param name="title" select="'Documents'"/>
      <xsl:with-param name="current" select="$doc-action"/>
      <xsl:with-param name="wizards" select="$doc-actions-wizards"/>
    </xsl:call-template>
    <xsl:if test="string($email-action) != ''">
      <p>Also emailed: <strong class="email-action-current"><xsl:value-of select="$email-action"/></strong></p>
    </xsl:if>
    <xsl:call-template name="wizard-list">
      <xsl:with-param name="id" select="'doc-uris'"/>
      <xsl:with-param name="title" select="'Document URIs'"/>
      <xsl:with-param name="current" select="$uri-action"/>
      <xsl:with-param name="wizards" select="$doc-uris-wizards"/>
    </xsl:call-template>
    <p><a href="../../{encode-for-uri($form.id)}?edit=true">Back to the form</a></p>
  </xsl:template>

</xsl:stylesheet>
