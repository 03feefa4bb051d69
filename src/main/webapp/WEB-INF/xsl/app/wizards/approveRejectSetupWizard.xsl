<?xml version="1.0" encoding="UTF-8"?>
<!--
  Approve/reject set-up of a flow step (ApproveRejectSetupWizard GET, .../flow/{f}/activity/{a}/approvereject).
  A POST of one XML file sets it: Enabled, Summary, ApprovalControl, Rejectable, RejectTo,
  RejectButtonLabel, RejectEmailSubject, RejectEmailMessage. "?docuri=true" shows the current settings.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Approve and reject</xsl:template>

  <xsl:template name="page-content">
    <p><a href="approvereject?docuri=true">The current settings</a></p>
    <form method="post" action="approvereject" enctype="multipart/form-data">
      <label for="settings">Settings file (XML with Enabled, Summary, ApprovalControl, Rejectable, RejectTo,
        RejectButtonLabel, RejectEmailSubject, RejectEmailMessage)</label>
      <input type="file" id="settings" name="settings"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p><a href="approvereject?action=finish">Done</a></p>
  </xsl:template>

</xsl:stylesheet>
