<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-gen-form; the source is
  the mapping (none on .../genform itself, where the PUT makes a new one). PUT action=edit-gen-form
  saves the name (genFormName) and whether the fields stay fillable (genFormDontFlattenFields=on).
  The template's fields (action=start-mapping: the pages, get-pdf-fields: the fields of a page)
  are listed by the script, each linked to its mapping dialog (action=edit-mapping).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">PDF form</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?edit=true&amp;action=edit-gen-form">
      <input type="hidden" name="_method" value="PUT"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="genFormName" value="{/*/@name}"/>
      <label><input type="checkbox" name="genFormDontFlattenFields">
        <xsl:if test="/*/@flattenFields = 'false'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input> Keep the fields fillable</label>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:if test="/*/@id">
      <p>
        <a href="?edit=true&amp;action=upload-template">Upload the PDF template</a>
        <xsl:if test="/*/@formTemplateName">
          <xsl:text> (now: </xsl:text>
          <a href="?edit=true&amp;action=gen-form"><xsl:value-of select="/*/@formTemplateName"/></a>
          <xsl:text>)</xsl:text>
        </xsl:if>
        <xsl:text> | </xsl:text>
        <a href="?edit=true&amp;action=edit-precondition">Condition</a>
      </p>
      <h2>Fields of the template</h2>
      <table id="pdf-fields"><tr><th>Field</th><th>Type</th><th>Mapped to</th><th></th></tr></table>
      <p id="pdf-fields-msg"></p>
      <script type="text/javascript">
        <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var table = document.getElementById('pdf-fields');
  var msg = document.getElementById('pdf-fields-msg');
  function json(url) {
    return fetch(url, { credentials: 'same-origin' }).then(function (r) {
      return r.text().then(function (t) {
        if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
        return JSON.parse(t.replace(/^x=/, ''));
      });
    });
  }
  function cell(tr, text) { var td = tr.insertCell(-1); td.textContent = text; return td; }
  json('?edit=true&action=start-mapping').then(function (info) {
    var pages = [];
    for (var p = 0; p < info.nPages; p++) { pages.push(json('?edit=true&action=get-pdf-fields&pageNumber=' + p)); }
    return Promise.all(pages);
  }).then(function (pages) {
    var n = 0;
    pages.forEach(function (fields) {
      fields.forEach(function (f) {
        var tr = table.insertRow(-1);
        n++;
        cell(tr, f.name);
        cell(tr, f.type);
        cell(tr, f.isMapped ? (f.mappedName || '?') + (f.mapError ? ' (does not fit)' : '') : 'not mapped');
        var a = document.createElement('a');
        a.href = '?edit=true&action=edit-mapping&genFormField=' + encodeURIComponent(f.name);
        a.textContent = 'Map';
        cell(tr, '').appendChild(a);
      });
    });
    if (!n) { msg.textContent = 'The template has no fields.'; }
  }).catch(function (e) { msg.textContent = 'No template yet (' + e.message + ').'; });
})();
]]></xsl:text>
      </script>
    </xsl:if>
    <p><a href="../../{encode-for-uri($form.id)}?edit=true">Back to the form</a></p>
  </xsl:template>

</xsl:stylesheet>
