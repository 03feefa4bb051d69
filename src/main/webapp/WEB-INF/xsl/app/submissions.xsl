<?xml version="1.0" encoding="UTF-8"?>
<!--
  The submissions of an application (SubmissionsResource GET, .../app/{a}/submission): formNames
  (names of the form types that have submissions), ftVersions and ftVersions2 (parallel: version and
  its date), formType (the form type chosen by the path or ?ftid=, may be empty). The rows come from
  .../submissions?output.type=json&q=...; the page offers the query and the exports.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="formNames" select="()"/>
  <xsl:param name="ftVersions" select="()"/>
  <xsl:param name="ftVersions2" select="()"/>
  <xsl:param name="formType" select="()"/>
  <xsl:param name="q" select="''"/>
  <xsl:param name="ftid" select="''"/>

  <xsl:template name="page-title">Submissions</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="exists($formType)">
      <p>Form: <strong class="formtype"><xsl:value-of select="$formType/@name"/></strong></p>
    </xsl:if>
    <form method="get" action="submissions">
      <!-- SubmissionsQueryResource answers these queries (q) -->
      <label for="q">Query</label>
      <select id="q" name="q">
        <xsl:for-each select="('list', 'count', 'fnames', 'fvers')">
          <option value="{.}">
            <xsl:if test=". = $q"><xsl:attribute name="selected" select="'selected'"/></xsl:if>
            <xsl:value-of select="if (. = 'list') then 'Submissions' else if (. = 'count') then 'Counts'
                                  else if (. = 'fnames') then 'Form names' else 'Form versions'"/>
          </option>
        </xsl:for-each>
      </select>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'ftid'"/>
        <xsl:with-param name="value" select="if (exists($formType)) then string($formType/@id) else string($ftid)"/>
      </xsl:call-template>
      <p class="buttons">
        <button type="submit" name="output.type" value="json">Show as JSON</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="output.type" value="xls">Export to Excel</button>
      </p>
    </form>
    <h2>Forms with submissions</h2>
    <xsl:choose>
      <xsl:when test="empty($formNames)"><p class="no-submissions">There are no submissions.</p></xsl:when>
      <xsl:otherwise>
        <ul class="form-names">
          <xsl:for-each select="$formNames"><li><xsl:value-of select="."/></li></xsl:for-each>
        </ul>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:if test="exists($ftVersions)">
      <h2>Versions</h2>
      <table class="versions">
        <tr><th>Version</th><th>Date</th></tr>
        <xsl:for-each select="$ftVersions">
          <xsl:variable name="i" select="position()"/>
          <tr><td><xsl:value-of select="."/></td><td><xsl:value-of select="$ftVersions2[$i]"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
