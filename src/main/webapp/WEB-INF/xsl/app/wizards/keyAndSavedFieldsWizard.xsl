<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Searchable and saved fields" wizard (KeyAndSavedFieldsWizardResource): GET with edit=true
  shows the controls of the form type (for a flow: the bound document nodes) the resource hands
  on as three parallel lists (control-ids, control-labels, control-form-crumbs) and which of them
  are now searchable, saved and (flows only) summary fields. The form posts the choice as the
  JSON parameter "state" back to the same URL: {"searchableIds":[ids], "saved":[ids],
  "summary":{id: true}}, prefilled with the present choice.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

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
          <td><xsl:if test="$id = $searchable">yes</xsl:if></td>
          <td><xsl:if test="$id = $saved">yes</xsl:if></td>
          <xsl:if test="$flow"><td><xsl:if test="$id = $summary">yes</xsl:if></td></xsl:if>
        </tr>
      </xsl:for-each>
    </table>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <input type="hidden" name="edit" value="true"/>
      <label for="state">Searchable, saved and summary field ids (JSON)</label>
      <textarea id="state" name="state" rows="8">
        <xsl:value-of select="concat('{&quot;searchableIds&quot;:[', string-join(for $s in $searchable return
            concat('&quot;', $s, '&quot;'), ','), '],&quot;saved&quot;:[', string-join(for $s in $saved return
            concat('&quot;', $s, '&quot;'), ','), '],&quot;summary&quot;:{', string-join(for $s in $summary return
            concat('&quot;', $s, '&quot;:true'), ','), '}}')"/>
      </textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
