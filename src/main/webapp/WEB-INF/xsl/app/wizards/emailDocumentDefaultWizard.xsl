<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Email the data" wizard (BasicWizardsResource EmailDocumentDefault, EmailDocumentAux, ActivityDocActionsEmail,
  EmailDocumentTask): GET with edit=true shows it; Save posts the JSON parameter "state" back to
  the same URL: {"docactionaux": the addresses (empty: no email), emailCCAddress,
  emailBCCAddress, emailReplyTo, emailFromAddress, emailSubject, emailMessage, the attachments
  (attachXML, attachUploadFiles, attachGenForms) and sendsnapshot}. Prefilled from the document
  action (with aux: the email action) when it is an email, else with the defaults email-subject
  and message.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:param name="aux" select="''"/>
  <xsl:param name="email-subject" select="''"/>
  <xsl:variable name="action" select="(if (string($aux) = 'true') then $container/emailAction else $container/documentAction)[@action = 'emailAction']"/>

  <xsl:template name="page-title">Email the data</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="back" select="'docactions?edit=true'"/>
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'docactionaux'"/>
          <xsl:with-param name="label" select="'To (addresses, or a control name in braces)'"/>
          <xsl:with-param name="value" select="$action/@emailAddress"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailCCAddress'"/>
          <xsl:with-param name="label" select="'Cc'"/>
          <xsl:with-param name="value" select="$action/@emailCCAddress"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailBCCAddress'"/>
          <xsl:with-param name="label" select="'Bcc'"/>
          <xsl:with-param name="value" select="$action/@emailBCCAddress"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailReplyTo'"/>
          <xsl:with-param name="label" select="'Reply to'"/>
          <xsl:with-param name="value" select="$action/@emailReplyTo"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailFromAddress'"/>
          <xsl:with-param name="label" select="'From'"/>
          <xsl:with-param name="value" select="$action/@emailFromAddress"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailSubject'"/>
          <xsl:with-param name="label" select="'Subject'"/>
          <xsl:with-param name="value" select="if ($action) then $action/@emailSubject else $email-subject"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'emailMessage'"/>
          <xsl:with-param name="label" select="'Message'"/>
          <xsl:with-param name="value" select="if ($action) then $action/@emailMessage else $message"/>
          <xsl:with-param name="rows" select="6"/>
        </xsl:call-template>
        <xsl:call-template name="w-attachments">
          <xsl:with-param name="action" select="$action"/>
          <xsl:with-param name="snapshot-key" select="'sendsnapshot'"/>
        </xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
