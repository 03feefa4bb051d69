<?xml version="1.0" encoding="UTF-8"?>
<!--
  The submissions of a form type (SubmissionsResource2 GET with formId): the filter form of the
  administration application is embedded from com.obvefen.submissions.filter.formUrl; columns-metadata
  lists the projected fields as "Name=id|displayType|sortable" joined by "@@,@@". The rows come from
  submissions2 (JSON), the CSV export from submissions2?action=export; both with formId (the id of
  the filter form, a request parameter) apply the filter the form holds. The page's script fills
  the table from those rows (each linked to its submission), again whenever the form in the frame
  tells it that its values changed (app/form.xsl: postMessage 'obvefen.changed').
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
      <table class="submissions"
             data-rows="submissions2?sortField=submitteddate&amp;sortDir=desc&amp;start=0&amp;rows=100&amp;formId={$formId}">
        <thead>
          <tr>
            <xsl:for-each select="tokenize(string($columns-metadata), '@@,@@')">
              <th data-field="{substring-before(substring-after(., '='), '|')}"
                  data-type="{tokenize(substring-after(., '='), '\|')[2]}">
                <xsl:value-of select="substring-before(., '=')"/>
              </th>
            </xsl:for-each>
          </tr>
        </thead>
        <tbody/>
      </table>
      <script type="text/javascript">
        <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var t = document.querySelector('table.submissions');
  var ths = Array.prototype.slice.call(t.tHead.rows[0].cells);
  function load() {
    fetch(t.getAttribute('data-rows'), { credentials: 'same-origin' }).then(function (r) { return r.json(); })
      .then(function (j) {
        var b = t.tBodies[0];
        b.textContent = '';
        (j.results || []).forEach(function (row) {
          var tr = b.insertRow();
          tr.setAttribute('data-id', row.id);
          ths.forEach(function (th, i) {
            var v = row[th.getAttribute('data-field')], td = tr.insertCell();
            v = v == null ? '' : (th.getAttribute('data-type') === 'date' ? new Date(v).toLocaleString() : String(v));
            if (i > 0) { td.textContent = v; return; }
            var a = td.appendChild(document.createElement('a'));
            a.href = 'submission/' + encodeURIComponent(row.id) + '?fullPage=true';
            a.textContent = v || row.id;
          });
        });
      });
  }
  window.addEventListener('message', function (e) {
    if (e.origin === location.origin && e.data === 'obvefen.changed') { load(); }
  });
  load();
})();
]]></xsl:text>
      </script>
    </xsl:if>
    <p class="buttons">
      <a href="submissions2?sortField=submitteddate&amp;sortDir=desc&amp;start=0&amp;rows=100&amp;formId={$formId}">Rows as JSON</a>
      <xsl:text> | </xsl:text>
      <a href="submissions2?action=export&amp;formId={$formId}">Export to CSV</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
