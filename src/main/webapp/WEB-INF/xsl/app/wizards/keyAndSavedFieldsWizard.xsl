<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Searchable and saved fields" wizard (KeyAndSavedFieldsWizardResource): GET with edit=true
  shows the controls of the form type (for a flow: the bound document nodes) the resource hands
  on as three parallel lists (control-ids, control-labels, control-form-crumbs), each with check
  boxes for searchable, saved and (flows only) summary, checked as they are now. Save posts the
  choice as the JSON parameter "state" back to the same URL: {"searchableIds":[ids],
  "saved":[ids], "summary":{id: true}}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="../core/state-form.xsl"/>

  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="control-ids" select="()"/>
  <xsl:param name="control-labels" select="()"/>
  <xsl:param name="control-form-crumbs" select="()"/>
  <xsl:param name="searchable-ids" select="''"/>
  <xsl:param name="saved-ids" select="''"/>
  <xsl:param name="summary-ids" select="''"/>
  <xsl:param name="flowWizard" select="''"/>

  <xsl:variable name="searchable" select="tokenize(string($searchable-ids), ' ')[. != '']"/>
  <xsl:variable name="saved" select="tokenize(string($saved-ids), ' ')[. != '']"/>
  <xsl:variable name="summary" select="tokenize(string($summary-ids), ' ')[. != '']"/>
  <xsl:variable name="flow" select="string($flowWizard) = 'true'"/>

  <xsl:template name="page-title">Searchable and saved fields</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="{$javax.servlet.forward.request_uri}" data-state="state">
      <input type="hidden" name="edit" value="true"/>
      <input type="hidden" data-key="summary" data-json="" value="{{}}"/>
      <table id="fields">
        <tr>
          <th>Field</th><th>Id</th><th>Searchable</th><th>Saved</th>
          <xsl:if test="$flow"><th>Summary</th></xsl:if>
        </tr>
        <xsl:for-each select="$control-ids">
          <xsl:variable name="i" select="position()"/>
          <xsl:variable name="id" select="string(.)"/>
          <tr id="field-{$id}">
            <td>
              <xsl:value-of select="string($control-labels[$i])"/>
              <xsl:if test="string($control-form-crumbs[$i]) != ''">
                <br/><small><xsl:value-of select="string($control-form-crumbs[$i])"/></small>
              </xsl:if>
            </td>
            <td><code><xsl:value-of select="$id"/></code></td>
            <td><input type="checkbox" data-key="searchableIds" data-list="" value="{$id}">
              <xsl:if test="$id = $searchable"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input></td>
            <td><input type="checkbox" data-key="saved" data-list="" value="{$id}">
              <xsl:if test="$id = $saved"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input></td>
            <xsl:if test="$flow">
              <td><input type="checkbox" data-key="summary.{$id}" value="true">
                <xsl:if test="$id = $summary"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input></td>
            </xsl:if>
          </tr>
        </xsl:for-each>
      </table>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
