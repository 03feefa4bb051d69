<?xml version="1.0" encoding="UTF-8"?>
<!--
  Reject a task of a flow (FlowRejectResource GET and TaskQuickActionsResource on the desktop):
  the reject form (formUrl) in a frame. It goes to /web/flow-reject-success when done or cancelled.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="formUrl" select="''"/>

  <xsl:template name="page-title">Reject</xsl:template>

  <xsl:template name="page-content">
    <p>Choose the step the task goes back to and give a reason.</p>
    <iframe id="reject-form" src="{$formUrl}" title="Reject form" style="width:100%;height:30em;border:0"></iframe>
  </xsl:template>

</xsl:stylesheet>
