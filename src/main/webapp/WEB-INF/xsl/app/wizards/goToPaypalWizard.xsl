<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Go to PayPal" wizard (BasicWizardsResource GoToPaypal): GET with edit=true shows it, prefilled from the
  parameters of the PayPal URL of the form action (request attributes business, amount, ...,
  sandbox); Save posts the JSON parameter "state" back to the same URL: {business, amount,
  item_name, currency_code, return, cancel_return, custom, invoice, notify_url, sandbox}, from
  which the resource makes the PayPal URL.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="message" select="''"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:param name="business" select="''"/>
  <xsl:param name="amount" select="''"/>
  <xsl:param name="item_name" select="''"/>
  <xsl:param name="currency_code" select="''"/>
  <xsl:param name="return" select="''"/>
  <xsl:param name="cancel_return" select="''"/>
  <xsl:param name="custom" select="''"/>
  <xsl:param name="invoice" select="''"/>
  <xsl:param name="notify_url" select="''"/>
  <xsl:param name="sandbox" select="''"/>

  <xsl:template name="page-title">Go to PayPal</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="fields">
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'business'"/>
          <xsl:with-param name="label" select="'PayPal account (email)'"/>
          <xsl:with-param name="value" select="$business"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'amount'"/>
          <xsl:with-param name="label" select="'Amount (or {control})'"/>
          <xsl:with-param name="value" select="$amount"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'currency_code'"/>
          <xsl:with-param name="label" select="'Currency (e.g. USD)'"/>
          <xsl:with-param name="value" select="$currency_code"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'item_name'"/>
          <xsl:with-param name="label" select="'Item'"/>
          <xsl:with-param name="value" select="$item_name"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'return'"/>
          <xsl:with-param name="label" select="'Page after paying (URL)'"/>
          <xsl:with-param name="value" select="$return"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'cancel_return'"/>
          <xsl:with-param name="label" select="'Page after cancelling (URL)'"/>
          <xsl:with-param name="value" select="$cancel_return"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'custom'"/>
          <xsl:with-param name="label" select="'Custom value'"/>
          <xsl:with-param name="value" select="$custom"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'invoice'"/>
          <xsl:with-param name="label" select="'Invoice'"/>
          <xsl:with-param name="value" select="$invoice"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-text">
          <xsl:with-param name="key" select="'notify_url'"/>
          <xsl:with-param name="label" select="'Notification URL'"/>
          <xsl:with-param name="value" select="$notify_url"/>
          <xsl:with-param name="rows" select="1"/>
        </xsl:call-template>
        <xsl:call-template name="w-check">
          <xsl:with-param name="key" select="'sandbox'"/>
          <xsl:with-param name="label" select="'PayPal sandbox (for tests)'"/>
          <xsl:with-param name="on" select="string($sandbox) = 'true'"/>
        </xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
