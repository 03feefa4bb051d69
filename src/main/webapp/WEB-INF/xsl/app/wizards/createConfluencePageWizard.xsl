<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Confluence page" wizard (BasicWizardsResource CreateConfluencePage, MergeToConfluencePage with mergeToPage): GET
  with edit=true shows it, prefilled from the form action (request attributes pagename,
  templatename, parentpagename, displaypagename); Save posts the JSON parameter "state" back to
  the same URL: {confluencePageName, confluenceTemplateName, confluenceParentPageName,
  confluenceDisplayPageName}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:param name="pagename" select="''"/>
  <xsl:param name="templatename" select="''"/>
  <xsl:param name="parentpagename" select="''"/>
  <xsl:param name="displaypagename" select="''"/>

  <xsl:template name="page-title">Confluence page</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'confluencePageName'"/>
          <xsl:with-param name="label" select="'Page name (controls in braces)'"/>
          <xsl:with-param name="value" select="$pagename"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'confluenceTemplateName'"/>
          <xsl:with-param name="label" select="'Template'"/>
          <xsl:with-param name="value" select="$templatename"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'confluenceParentPageName'"/>
          <xsl:with-param name="label" select="'Parent page'"/>
          <xsl:with-param name="value" select="$parentpagename"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'confluenceDisplayPageName'"/>
          <xsl:with-param name="label" select="'Page shown after submitting'"/>
          <xsl:with-param name="value" select="$displaypagename"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
