<?xml version="1.0" encoding="UTF-8"?>
<!--
  The last page of a connector wizard (SaveToFileSystemWizardResource, SharePointWizardResource:
  .../wizards/filesystem|sharepoint?finish=true).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>


  <xsl:template name="page-title">Done</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">The settings were saved.</p>
    <p><a href="docactions?edit=true">Back to the document actions</a></p>
  </xsl:template>

</xsl:stylesheet>
