<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Save to the file system" wizard (SaveToFileSystemWizardResource, .../wizards/filesystem): GET with edit=true shows
  it; the script fills it from the present settings (GET without edit: their XML, 204 when there
  are none). Save posts them as the XML file the resource reads (multipart, its first part):
  <p0:form> URL (empty: the file-system connector's), SubmissionDirectory (controls in braces),
  Snapshot (PDF, PNG or empty), Files, GenForms, Data (true/false), Metadata/EntriesItem (Name,
  Value), then shows ?finish=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Save to the file system</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="filesystem" id="fs-wizard">
      <label for="URL">Connector (URL; empty: the file-system connector)</label>
      <input type="text" id="URL"/>
      <label for="SubmissionDirectory">Directory of each submission (controls in braces, e.g. {Customer})</label>
      <input type="text" id="SubmissionDirectory"/>
      <label for="Snapshot">Picture of the form</label>
      <select id="Snapshot"><option value="">no</option><option>PDF</option><option>PNG</option></select>
      <label><input type="checkbox" id="Data"/> Save the data (XML)</label>
      <label><input type="checkbox" id="Files"/> Save the uploaded files</label>
      <label><input type="checkbox" id="GenForms"/> Save the PDF forms</label>
      <label for="Metadata">Metadata (one a line: name=value, controls in braces)</label>
      <textarea id="Metadata" rows="4"></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
      <p class="state-msg"></p>
    </form>
    <p><a href="docactions?edit=true">Back</a></p>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var f = document.getElementById('fs-wizard');
  var msg = f.querySelector('.state-msg');
  function el(id) { return document.getElementById(id); }
  function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
  function tag(name, value) { return value === '' ? '' : '<' + name + '>' + esc(value) + '</' + name + '>'; }
  fetch('filesystem', { credentials: 'same-origin' }).then(function (r) { return r.status === 200 ? r.text() : null; })
    .then(function (t) {
      if (!t) { return; }
      var x = new DOMParser().parseFromString(t, 'text/xml');
      function get(n) { var e = x.getElementsByTagName(n)[0]; return e ? e.textContent : ''; }
      el('URL').value = get('URL');
      el('SubmissionDirectory').value = get('SubmissionDirectory');
      el('Snapshot').value = get('Snapshot');
      ['Data', 'Files', 'GenForms'].forEach(function (n) { el(n).checked = get(n) === 'true'; });
      el('Metadata').value = Array.prototype.map.call(x.getElementsByTagName('EntriesItem'), function (e) {
        return e.getElementsByTagName('Name')[0].textContent + '=' + e.getElementsByTagName('Value')[0].textContent;
      }).join('\n');
    });
  f.addEventListener('submit', function (e) {
    e.preventDefault();
    var xml = '<p0:form xmlns:p0="http://www.obvefen.com/schemas/_WEw_EAfREeauBvullLeREA">' + tag('URL', el('URL').value.trim())
      + tag('SubmissionDirectory', el('SubmissionDirectory').value.trim()) + tag('Snapshot', el('Snapshot').value)
      + ['Files', 'GenForms', 'Data'].map(function (n) { return tag(n, el(n).checked ? 'true' : 'false'); }).join('')
      + '<Metadata>' + el('Metadata').value.split('\n').filter(function (l) { return l.indexOf('=') > 0; }).map(function (l) {
          var i = l.indexOf('=');
          return '<EntriesItem>' + tag('Name', l.substring(0, i).trim()) + tag('Value', l.substring(i + 1).trim()) + '</EntriesItem>';
        }).join('') + '</Metadata></p0:form>';
    var body = new FormData();
    body.append('file', new Blob([xml], { type: 'text/xml' }), 'filesystem.xml');
    fetch('filesystem', { method: 'POST', credentials: 'same-origin', body: body }).then(function (r) {
      if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
      location.href = 'filesystem?finish=true';
    }).catch(function (x) { msg.className = 'state-msg message-error'; msg.textContent = x.message; });
  });
})();
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
