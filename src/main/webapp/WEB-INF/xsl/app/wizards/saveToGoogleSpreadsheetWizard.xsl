<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Save to a Google spreadsheet" wizard (SaveToGoogleSpreadsheetsWizardResource Show): GET with edit=true shows it,
  prefilled from the URI action (email-address, password, spreadsheetname, worksheetname); List
  asks .../googlesheets/ListSpreadsheets and ListWorksheets; Save posts the JSON parameter "state"
  back to the same URL: {email, password, spreadsheetKey, worksheetName}: each submission's data
  is then written as a row.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="email-address" select="''"/>
  <xsl:param name="password" select="''"/>
  <xsl:param name="spreadsheetname" select="''"/>
  <xsl:param name="worksheetname" select="''"/>

  <xsl:template name="page-title">Save to a Google spreadsheet</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="back" select="'../docactions?edit=true'"/>
      <xsl:with-param name="fields">
        <label for="w-email">Google account (email)</label>
        <input type="text" id="w-email" data-key="email" value="{$email-address}"/>
        <label for="w-password">Password</label>
        <input type="text" id="w-password" data-key="password" value="{$password}"/>
        <label for="w-spreadsheetKey">Spreadsheet</label>
        <input type="text" id="w-spreadsheetKey" data-key="spreadsheetKey" value="{$spreadsheetname}" list="l-spreadsheetKey"/>
        <datalist id="l-spreadsheetKey"></datalist>
        <button type="button" data-list-url="ListSpreadsheets" data-params="email=email,password=password" data-out="l-spreadsheetKey">List</button><span></span>
        <label for="w-worksheetName">Worksheet</label>
        <input type="text" id="w-worksheetName" data-key="worksheetName" value="{$worksheetname}" list="l-worksheetName"/>
        <datalist id="l-worksheetName"></datalist>
        <button type="button" data-list-url="ListWorksheets" data-params="email=email,password=password,spreadsheetKey=spreadsheetKey" data-out="l-worksheetName">List</button><span></span>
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
