<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Go to a web page" wizard (BasicWizardsResource GoToPage, GoToErrorPage): GET with edit=true shows it; Save posts
  the JSON parameter "state" back to the same URL: {"formactionaux": the URL, "formactionWin":
  the window}, prefilled from the form (or, with errorMode, error) action when it is a page.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="errorMode" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:variable name="action" select="(if (string($errorMode) = 'true') then $container/errorAction else $container/formAction)[@action = 'getAction']"/>

  <xsl:template name="page-title">Go to a web page</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'formactionaux'"/>
          <xsl:with-param name="label" select="'Address (URL)'"/>
          <xsl:with-param name="value" select="$action/@url"/>
        </xsl:call-template>
        <xsl:call-template name="w-select">
          <xsl:with-param name="key" select="'formactionWin'"/>
          <xsl:with-param name="label" select="'Where'"/>
          <xsl:with-param name="options" select="('top', 'the whole window', 'frame', 'the form''s own frame')"/>
          <xsl:with-param name="value" select="$action/@window"/>
        </xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
