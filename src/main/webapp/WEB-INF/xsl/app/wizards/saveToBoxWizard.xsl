<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Save to Box" wizard (SaveToBoxWizardResource Upload): GET with edit=true shows it, prefilled from the Box action
  (email-address, folder, subfolder); List asks .../box/List?email= (the account's folders, after
  the OAuth approval); Save posts the JSON parameter "state" back to the same URL: {email,
  folderId, subfolder (controls in braces), attachPDF, attachXML, attachUploadFiles,
  attachGenForms}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="email-address" select="''"/>
  <xsl:param name="folder" select="''"/>
  <xsl:param name="subfolder" select="''"/>
  <xsl:variable name="action" select="$com.galranex.forms.action.type.ActionType/documentAction[@action = 'saveToBoxAction']"/>

  <xsl:template name="page-title">Save to Box</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="back" select="'../docactions?edit=true'"/>
      <xsl:with-param name="fields">
        <label for="w-email">Box account (email)</label>
        <input type="text" id="w-email" data-key="email" value="{$email-address}"/>
        <label for="w-folderId">Folder</label>
        <input type="text" id="w-folderId" data-key="folderId" value="{$folder}" list="l-folderId"/>
        <datalist id="l-folderId"></datalist>
        <button type="button" data-list-url="List" data-params="email=email" data-out="l-folderId">List</button><span></span>
        <label for="w-subfolder">Subfolder of each submission (controls in braces)</label>
        <input type="text" id="w-subfolder" data-key="subfolder" value="{$subfolder}"/>
        <xsl:call-template name="w-attachments">
          <xsl:with-param name="action" select="$action"/>
          <xsl:with-param name="snapshot-key" select="'attachPDF'"/>
          <xsl:with-param name="flag" select="'true'"/>
        </xsl:call-template>
      </xsl:with-param>
    </xsl:call-template>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
/* the list button: asks the wizard's list URL (the connector's answer after "x=") with the
   fields it names, and offers the entries in the field's list */
Array.prototype.forEach.call(document.querySelectorAll('button[data-list-url]'), function (b) {
  b.addEventListener('click', function () {
    var q = b.getAttribute('data-params').split(',').map(function (p) {
      var kv = p.split('=');
      return encodeURIComponent(kv[0]) + '=' + encodeURIComponent(document.getElementById('w-' + kv[1]).value);
    }).join('&');
    var out = document.getElementById(b.getAttribute('data-out'));
    fetch(b.getAttribute('data-list-url') + '?' + q, { credentials: 'same-origin' }).then(function (r) {
      return r.text();
    }).then(function (t) {
      var j = JSON.parse(t.replace(/^x=/, '').replace(/(\{|,)\s*(\w+)\s*:/g, '$1"$2":').replace(/'/g, '"'));
      out.textContent = '';
      if (!Array.isArray(j)) { out.parentNode.setAttribute('data-error', j.error || ''); b.nextSibling.textContent = ' ' + (j.error || ''); return; }
      b.nextSibling.textContent = ' ' + j.length + ' found';
      j.forEach(function (e) { var o = document.createElement('option'); o.value = e.id || e.key || e.name; o.label = e.name; out.appendChild(o); });
    });
  });
});
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
