<?xml version="1.0" encoding="UTF-8"?>
<!--
  The fields of the wizard pages (BasicWizardsResource and the connector wizards): each wizard
  posts its settings as the JSON parameter "state" (app/core/state-form.xsl) with the keys its
  resource reads; "wizard-form" wraps the fields of a page: POST edit=true to the page's own URL,
  then back to the list of form (or document) actions.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/state-form.xsl"/>

  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <!-- the form of a wizard: fields, Save, the way back, the script -->
  <xsl:template name="wizard-form">
    <xsl:param name="fields"/>
    <xsl:param name="back" select="'formactions?edit=true'"/>
    <form method="post" action="{$javax.servlet.forward.request_uri}" data-state="state" data-next="{$back}">
      <input type="hidden" name="edit" value="true"/>
      <xsl:copy-of select="$fields"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p><a href="{$back}">Back</a></p>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

  <!-- a text field (rows &gt; 1: a text area) of the state -->
  <xsl:template name="w-text">
    <xsl:param name="key"/>
    <xsl:param name="label"/>
    <xsl:param name="value" select="''"/>
    <xsl:param name="rows" select="1"/>
    <label for="w-{$key}"><xsl:value-of select="$label"/></label>
    <xsl:choose>
      <xsl:when test="$rows &gt; 1">
        <textarea id="w-{$key}" data-key="{$key}" rows="{$rows}"><xsl:value-of select="$value"/></textarea>
      </xsl:when>
      <xsl:otherwise>
        <input type="text" id="w-{$key}" data-key="{$key}" value="{$value}"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- a choice of the state: options are pairs of value and label -->
  <xsl:template name="w-select">
    <xsl:param name="key"/>
    <xsl:param name="label"/>
    <xsl:param name="options"/>
    <xsl:param name="value" select="''"/>
    <label for="w-{$key}"><xsl:value-of select="$label"/></label>
    <select id="w-{$key}" data-key="{$key}">
      <xsl:for-each select="$options[position() mod 2 = 1]">
        <xsl:variable name="i" select="position() * 2"/>
        <option value="{.}">
          <xsl:if test=". = string($value)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
          <xsl:value-of select="$options[$i]"/>
        </option>
      </xsl:for-each>
    </select>
  </xsl:template>

  <!-- a check box of the state: its value when checked -->
  <xsl:template name="w-check">
    <xsl:param name="key"/>
    <xsl:param name="label"/>
    <xsl:param name="value" select="'true'"/>
    <xsl:param name="on" select="false()"/>
    <label>
      <input type="checkbox" data-key="{$key}" value="{$value}">
        <xsl:if test="$on"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input>
      <xsl:value-of select="concat(' ', $label)"/>
    </label>
  </xsl:template>

  <!-- what a document or form action attaches (ActionType: attachSnapshot, attachXml,
       attachUploadFiles, attachGenForms; BasicWizardsResource.updateAttachmentOptions) -->
  <xsl:template name="w-attachments">
    <xsl:param name="action" select="()"/>
    <xsl:param name="snapshot-key" select="'attachPDF'"/>
    <!-- the value of a checked box: its key (BasicWizardsResource) or "true" (optBoolean) -->
    <xsl:param name="flag" select="''"/>
    <xsl:call-template name="w-select">
      <xsl:with-param name="key" select="$snapshot-key"/>
      <xsl:with-param name="label" select="'Attach a picture of the form'"/>
      <xsl:with-param name="options" select="('', 'no', 'PDF', 'PDF', 'PNG', 'PNG')"/>
      <xsl:with-param name="value" select="$action/@attachSnapshot[. != 'NONE']"/>
    </xsl:call-template>
    <xsl:call-template name="w-check">
      <xsl:with-param name="key" select="'attachXML'"/>
      <xsl:with-param name="label" select="'Attach the data (XML)'"/>
      <xsl:with-param name="value" select="if ($flag != '') then $flag else 'attachXML'"/>
      <xsl:with-param name="on" select="$action/@attachXml = 'true'"/>
    </xsl:call-template>
    <xsl:call-template name="w-check">
      <xsl:with-param name="key" select="'attachUploadFiles'"/>
      <xsl:with-param name="label" select="'Attach the uploaded files'"/>
      <xsl:with-param name="value" select="if ($flag != '') then $flag else 'attachUploadFiles'"/>
      <xsl:with-param name="on" select="$action/@attachUploadFiles = 'true'"/>
    </xsl:call-template>
    <xsl:call-template name="w-select">
      <xsl:with-param name="key" select="'attachGenForms'"/>
      <xsl:with-param name="label" select="'Attach the PDF forms'"/>
      <xsl:with-param name="options" select="('ALL', 'all', 'NONE', 'none')"/>
      <xsl:with-param name="value" select="$action/@attachGenForms"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
