<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Display a message" wizard (BasicWizardsResource DisplayAMessage, DisplayErrorMessage): GET with edit=true shows it;
  Save posts the JSON parameter "state" back to the same URL: {"formactionaux": the message,
  "formactionWin": the window}, prefilled from the form (or, with errorMode, error) action of
  com.galranex.forms.action.type.ActionType (the edited form or flow type) when it is a message.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="errorMode" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:variable name="action" select="(if (string($errorMode) = 'true') then $container/errorAction else $container/formAction)[@action = 'messageAction']"/>

  <xsl:template name="page-title">Display a message</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'formactionaux'"/>
          <xsl:with-param name="label" select="'Message (controls by name in braces, e.g. Thanks {name}!)'"/>
          <xsl:with-param name="value" select="$action/@message"/>
          <xsl:with-param name="rows" select="4"/>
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
