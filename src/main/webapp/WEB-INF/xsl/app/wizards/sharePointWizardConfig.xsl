<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Save to SharePoint" wizard (SharePointWizardResource, .../wizards/sharepoint): GET with edit=true shows it
  (message: the tenant has no SharePoint configuration); the script fills it from the present
  settings (?view=true: their XML) and offers what the connector lists (?init=library|list|folder|
  contenttype|filter, after the tenant's OAuth approval). Save posts the settings as the XML file
  the resource reads (multipart): <p0:form> SnapshotFormat, Route1 (SiteURL, DestinationType
  Library or List, Destination {"url"|"type", "name"}, Folder, ContentType, Data, Snapshot, Files,
  GenForms when chosen, UploadControls, Metadata/MappingItem (ColumnName, ControlName)), then
  shows ?finish=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Save to SharePoint</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <form method="post" action="sharepoint" id="sp-wizard">
      <label for="SiteURL">Site (URL)</label>
      <input type="text" id="SiteURL"/>
      <label for="DestinationType">Save into</label>
      <select id="DestinationType"><option value="Library">a document library</option><option value="List">a list</option></select>
      <label for="Destination">Library or list</label>
      <input type="text" id="Destination" list="l-Destination"/><datalist id="l-Destination"></datalist>
      <button type="button" data-init="library" data-out="l-Destination">List</button>
      <label for="Folder">Folder (controls in braces)</label>
      <input type="text" id="Folder" list="l-Folder"/><datalist id="l-Folder"></datalist>
      <label for="ContentType">Content type</label>
      <input type="text" id="ContentType" list="l-ContentType"/><datalist id="l-ContentType"></datalist>
      <label for="SnapshotFormat">Picture of the form</label>
      <select id="SnapshotFormat"><option>PDF</option><option>PNG</option></select>
      <label><input type="checkbox" id="Data"/> Save the data (XML)</label>
      <label><input type="checkbox" id="Snapshot"/> Save the picture</label>
      <label><input type="checkbox" id="Files"/> Save the uploaded files</label>
      <label><input type="checkbox" id="GenForms"/> Save the PDF forms</label>
      <label for="UploadControls">Upload controls (names, separated by spaces)</label>
      <input type="text" id="UploadControls"/>
      <label for="Metadata">Columns (one a line: column=control)</label>
      <textarea id="Metadata" rows="4"></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
      <p class="state-msg"></p>
    </form>
    <p><a href="docactions?edit=true">Back</a></p>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var f = document.getElementById('sp-wizard');
  var msg = f.querySelector('.state-msg');
  function el(id) { return document.getElementById(id); }
  function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
  function tag(name, value) { return value === '' ? '' : '<' + name + '>' + esc(value) + '</' + name + '>'; }
  function say(text) { msg.className = 'state-msg message-error'; msg.textContent = text; }
  fetch('sharepoint?view=true', { credentials: 'same-origin' }).then(function (r) { return r.status === 200 ? r.text() : null; })
    .then(function (t) {
      if (!t) { return; }
      var x = new DOMParser().parseFromString(t, 'text/xml');
      function get(n) { var e = x.getElementsByTagName(n)[0]; return e ? e.textContent : ''; }
      ['SiteURL', 'DestinationType', 'Folder', 'ContentType', 'SnapshotFormat', 'UploadControls'].forEach(function (n) {
        if (get(n)) { el(n).value = get(n); }
      });
      try { el('Destination').value = JSON.parse(get('Destination')).name; } catch (e) { }
      ['Data', 'Snapshot', 'Files', 'GenForms'].forEach(function (n) { el(n).checked = get(n) !== ''; });
      el('Metadata').value = Array.prototype.map.call(x.getElementsByTagName('MappingItem'), function (e) {
        return e.getElementsByTagName('ColumnName')[0].textContent + '=' + e.getElementsByTagName('ControlName')[0].textContent;
      }).join('\n');
    });
  f.querySelector('button[data-init]').addEventListener('click', function () {
    var kind = el('DestinationType').value === 'List' ? 'list' : 'library';
    fetch('sharepoint?init=' + kind + '&siteUrl=' + encodeURIComponent(el('SiteURL').value), { credentials: 'same-origin' })
      .then(function (r) { if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); } return r.json(); })
      .then(function (options) {
        el('l-Destination').textContent = '';
        options.forEach(function (o) { var opt = document.createElement('option'); opt.value = o.substring(o.lastIndexOf('=') + 1); el('l-Destination').appendChild(opt); });
      }).catch(function (x) { say('The site could not be listed: ' + x.message); });
  });
  f.addEventListener('submit', function (e) {
    e.preventDefault();
    var library = el('DestinationType').value === 'Library', name = el('Destination').value.trim();
    var dest = JSON.stringify(library ? { url: name, name: name } : { type: 'List', name: name });
    var xml = '<p0:form xmlns:p0="http://www.obvefen.com/schemas/_LJfYkAgPEeehu5TP_MIVFw">' + tag('SnapshotFormat', el('SnapshotFormat').value)
      + '<Route1>' + tag('SiteURL', el('SiteURL').value.trim()) + tag('DestinationType', el('DestinationType').value)
      + tag('Destination', dest) + (library ? tag('Folder', el('Folder').value.trim()) : '') + tag('ContentType', el('ContentType').value.trim())
      + ['Data', 'Snapshot', 'Files', 'GenForms'].map(function (n) { return el(n).checked ? tag(n, 'true') : ''; }).join('')
      + tag('UploadControls', el('UploadControls').value.trim())
      + '<Metadata>' + el('Metadata').value.split('\n').filter(function (l) { return l.indexOf('=') > 0; }).map(function (l) {
          var i = l.indexOf('=');
          return '<MappingItem>' + tag('ColumnName', l.substring(0, i).trim()) + tag('ControlName', l.substring(i + 1).trim()) + '</MappingItem>';
        }).join('') + '</Metadata></Route1></p0:form>';
    var body = new FormData();
    body.append('file', new Blob([xml], { type: 'text/xml' }), 'sharepoint.xml');
    fetch('sharepoint', { method: 'POST', credentials: 'same-origin', body: body }).then(function (r) {
      if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
      location.href = 'sharepoint?finish=true';
    }).catch(function (x) { say(x.message); });
  });
})();
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
