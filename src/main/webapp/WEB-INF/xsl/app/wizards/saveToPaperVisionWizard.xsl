<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Save to PaperVision" wizard (SaveToPaperVisionWizardResource Show): GET with edit=true shows it, prefilled from
  the action (entity, user, password, snapshotFormat); List asks .../papervision/List?entity=&amp;user=&amp;password=
  (the projects); Save posts the JSON parameter "state" back to the same URL: {entity, user,
  password, projId, projName, sendxml, sendsnapshot, attachUploadFiles, attachGenForms}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="wizardFields.xsl"/>

  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="entity" select="''"/>
  <xsl:param name="user" select="''"/>
  <xsl:param name="password" select="''"/>
  <xsl:variable name="action" select="$com.galranex.forms.action.type.ActionType/documentAction[@action = 'saveToPapervisionAction']"/>

  <xsl:template name="page-title">Save to PaperVision</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="wizard-form">
      <xsl:with-param name="back" select="'../docactions?edit=true'"/>
      <xsl:with-param name="fields">
        <label for="w-entity">Entity (number)</label>
        <input type="text" id="w-entity" data-key="entity" value="{$entity}"/>
        <label for="w-user">User</label>
        <input type="text" id="w-user" data-key="user" value="{$user}"/>
        <label for="w-password">Password</label>
        <input type="text" id="w-password" data-key="password" value="{$password}"/>
        <label for="w-projId">Project</label>
        <input type="text" id="w-projId" data-key="projId" value="{substring-after(substring-before(concat($action/@url, '?'), '?'), '/pid/')}" list="l-projId"/>
        <datalist id="l-projId"></datalist>
        <button type="button" data-list-url="List" data-params="entity=entity,user=user,password=password" data-out="l-projId">List</button><span></span>
        <label for="w-projName">Project name</label>
        <input type="text" id="w-projName" data-key="projName" value="{$action/@aux1}"/>
        <xsl:call-template name="w-check">
          <xsl:with-param name="key" select="'sendxml'"/>
          <xsl:with-param name="label" select="'Send the data (XML)'"/>
          <xsl:with-param name="on" select="$action/@attachXml = 'true'"/>
        </xsl:call-template>
        <xsl:call-template name="w-select">
          <xsl:with-param name="key" select="'sendsnapshot'"/>
          <xsl:with-param name="label" select="'Picture of the form'"/>
          <xsl:with-param name="options" select="('PDF', 'PDF', 'PNG', 'PNG', 'NONE', 'no')"/>
          <xsl:with-param name="value" select="$action/@attachSnapshot"/>
        </xsl:call-template>
        <xsl:call-template name="w-check">
          <xsl:with-param name="key" select="'attachUploadFiles'"/>
          <xsl:with-param name="label" select="'Send the uploaded files'"/>
          <xsl:with-param name="on" select="$action/@attachUploadFiles = 'true'"/>
        </xsl:call-template>
        <xsl:call-template name="w-select">
          <xsl:with-param name="key" select="'attachGenForms'"/>
          <xsl:with-param name="label" select="'Send the PDF forms'"/>
          <xsl:with-param name="options" select="('ALL', 'all', 'NONE', 'none')"/>
          <xsl:with-param name="value" select="$action/@attachGenForms"/>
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
