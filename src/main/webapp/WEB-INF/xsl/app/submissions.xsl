<?xml version="1.0" encoding="UTF-8"?>
<!--
  The submissions of an application (SubmissionsResource GET, .../app/{a}/submission): formNames
  (names of the form types that have submissions), ftVersions and ftVersions2 (parallel: version and
  its date), formType (the form type chosen by the path or ?ftid=, may be empty). The rows come from
  .../submissions?output.type=json&q=list (the page's script lists them); the page offers the query
  and the exports.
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
    <xsl:variable name="type-id" select="if (exists($formType)) then string($formType/@id) else string($ftid)"/>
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
        <xsl:with-param name="value" select="$type-id"/>
      </xsl:call-template>
      <p class="buttons">
        <button type="submit" name="output.type" value="json">Show as JSON</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="output.type" value="xls">Export to Excel</button>
      </p>
    </form>
    <h2>Submissions</h2>
    <table id="submission-rows" class="submission-rows"
           data-src="{concat('submissions?q=list&amp;output.type=json',
                             if ($type-id != '') then concat('&amp;ftid=', encode-for-uri($type-id)) else '')}">
      <tr><th>Form</th><th>Version</th><th>Submitted</th><th>State</th><th>Submitted by</th></tr>
    </table>
    <p id="submission-rows-status">Loading the submissions.</p>
    <script type="text/javascript"><![CDATA[
(function () {
  var table = document.getElementById('submission-rows');
  var status = document.getElementById('submission-rows-status');
  fetch(table.getAttribute('data-src'), { credentials: 'same-origin' }).then(function (r) {
    if (!r.ok) {
      throw new Error('status ' + r.status);
    }
    return r.json();
  }).then(function (json) {
    var items = [].concat(json.items || []);
    items.forEach(function (s) {
      var row = table.insertRow(-1);
      var a = document.createElement('a');
      a.href = s.url + '?fullPage=true';
      a.textContent = s.name;
      row.insertCell(-1).appendChild(a);
      [s.formTypeVersion, s.submittedDate, s.state, s.submitterInfo || s.submitterId].forEach(function (v) {
        row.insertCell(-1).textContent = v;
      });
    });
    status.textContent = items.length ? 'Showing ' + items.length + ' of ' + json.totalCount + ' submissions.'
        : 'There are no submissions.';
  }).catch(function (e) {
    status.className = 'message-error';
    status.textContent = 'The submissions could not be loaded (' + e.message + ').';
  });
})();
]]></script>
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
