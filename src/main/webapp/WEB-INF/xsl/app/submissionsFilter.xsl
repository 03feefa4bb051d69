<?xml version="1.0" encoding="UTF-8"?>
<!--
  The submissions of a form type (SubmissionsResource2 GET with formId): the filter form of the
  administration application is embedded from com.obvefen.submissions.filter.formUrl; columns-metadata
  lists the projected fields as "Name=id|displayType|sortable" joined by "@@,@@". The rows come from
  submissions2 (JSON), the CSV export from submissions2?action=export; both with formId (the id of
  the filter form, a request parameter) apply the filter the form holds.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.obvefen.submissions.filter.formUrl" select="''"/>
  <xsl:param name="columns-metadata" select="''"/>
  <xsl:param name="formId" select="''"/>

  <xsl:template name="page-title">Submissions</xsl:template>

  <xsl:template name="page-content">
    <iframe class="submissions-filter" src="{$com.obvefen.submissions.filter.formUrl}"
            style="width:100%;height:20em;border:0" title="Filter"></iframe>
    <xsl:if test="string($columns-metadata) != ''">
      <table class="submissions">
        <tr>
          <xsl:for-each select="tokenize(string($columns-metadata), '@@,@@')">
            <th data-field="{substring-before(substring-after(., '='), '|')}">
              <xsl:value-of select="substring-before(., '=')"/>
            </th>
          </xsl:for-each>
        </tr>
      </table>
    </xsl:if>
    <p class="buttons">
      <a href="submissions2?sortField=submitteddate&amp;sortDir=desc&amp;start=0&amp;rows=100&amp;formId={$formId}">Rows as JSON</a>
      <xsl:text> | </xsl:text>
      <a href="submissions2?action=export&amp;formId={$formId}">Export to CSV</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
