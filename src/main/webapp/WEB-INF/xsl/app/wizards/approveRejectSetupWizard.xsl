<?xml version="1.0" encoding="UTF-8"?>
<!--
  Approve/reject set-up of a flow step (ApproveRejectSetupWizard GET, .../flow/{f}/activity/{a}/approvereject).
  A POST of one XML file sets it: Enabled, Summary, ApprovalControl, Rejectable, RejectTo,
  RejectButtonLabel, RejectEmailSubject, RejectEmailMessage (a setting left out is switched off or
  emptied). The form below sends that XML (core/xmlpost.xsl) and then shows the end page
  (?action=finish); the approval section is chosen from the step's sections that hold one text area
  (controls?quickApprove=true). "?docuri=true" shows the current settings.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:include href="../../core/xmlpost.xsl"/>

  <xsl:template name="page-title">Approve and reject</xsl:template>

  <xsl:template name="page-content">
    <p><a href="approvereject?docuri=true">The current settings</a></p>
    <form method="post" action="approvereject" onsubmit="return postXml(this, 'approvereject?action=finish')">
      <label><input type="checkbox" name="Enabled" value="true"/> Quick approval from the task list</label>
      <label for="Summary">Summary shown with the task (a template, e.g. {name})</label>
      <input type="text" id="Summary" name="Summary" value=""/>
      <label for="ApprovalControl">Section whose text area takes the approver's comment</label>
      <select id="ApprovalControl" name="ApprovalControl"><option value=""></option></select>
      <label><input type="checkbox" name="Rejectable" value="true"/> The task can be rejected</label>
      <label><input type="checkbox" name="RejectTo" value="true"/> to an earlier step of the approver's choice</label>
      <label for="RejectButtonLabel">Reject button label</label>
      <input type="text" id="RejectButtonLabel" name="RejectButtonLabel" value=""/>
      <label for="RejectEmailSubject">Reject email subject</label>
      <input type="text" id="RejectEmailSubject" name="RejectEmailSubject" value=""/>
      <label for="RejectEmailMessage">Reject email message</label>
      <textarea id="RejectEmailMessage" name="RejectEmailMessage" rows="3"></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="xml-post-script"/>
    <script type="text/javascript"><![CDATA[
fetch('controls?quickApprove=true', { credentials: 'same-origin' }).then(function (r) { return r.text(); })
  .then(function (t) {
    var select = document.getElementById('ApprovalControl');
    (JSON.parse(t.replace(/^x=/, '')).names || []).forEach(function (n) {
      select.appendChild(new Option(n.name, n.id));
    });
  }).catch(function () {});
]]></script>
    <p><a href="approvereject?action=finish">Done</a></p>
  </xsl:template>

</xsl:stylesheet>
