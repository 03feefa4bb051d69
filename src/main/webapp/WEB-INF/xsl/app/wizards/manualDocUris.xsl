<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Document URIs" wizard (BasicWizardsResource ManualDocUris): GET with edit=true shows, for each document type of
  the edited form or flow type (com.galranex.forms.action.type.ActionType), where its document
  is read from and written to; Save posts the JSON parameter "state" back to the same URL: per
  document type (its id without "-"): {id: read URI, id_read_method, id_w: write URI,
  id_w_write_method}. A document type without a URI has none.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>

  <xsl:template name="page-title">Document URIs</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="back" select="'docactions?edit=true'"/>
      <xsl:with-param name="fields">
        <xsl:for-each select="$container/documentTypeSet/documentTypes">
          <xsl:variable name="id" select="replace(@id, '-', '')"/>
          <fieldset>
            <legend><xsl:value-of select="@name"/></legend>
            <xsl:call-template name="w-text">
              <xsl:with-param name="key" select="$id"/>
              <xsl:with-param name="label" select="'Read from (URI)'"/>
              <xsl:with-param name="value" select="resourceType/@URI"/>
            </xsl:call-template>
            <xsl:call-template name="w-select">
              <xsl:with-param name="key" select="concat($id, '_read_method')"/>
              <xsl:with-param name="label" select="'with'"/>
              <xsl:with-param name="options" select="('GET', 'GET', 'POST', 'POST', 'POST_URLENCODED', 'POST (form fields)')"/>
              <xsl:with-param name="value" select="resourceType/@readMethod"/>
            </xsl:call-template>
            <xsl:call-template name="w-text">
              <xsl:with-param name="key" select="concat($id, '_w')"/>
              <xsl:with-param name="label" select="'Write to (URI)'"/>
              <xsl:with-param name="value" select="writeResourceType/@URI"/>
            </xsl:call-template>
            <xsl:call-template name="w-select">
              <xsl:with-param name="key" select="concat($id, '_w_write_method')"/>
              <xsl:with-param name="label" select="'with'"/>
              <xsl:with-param name="options" select="('POST', 'POST', 'PUT', 'PUT', 'DELETE', 'DELETE')"/>
              <xsl:with-param name="value" select="writeResourceType/@writeMethod"/>
            </xsl:call-template>
          </fieldset>
        </xsl:for-each>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
