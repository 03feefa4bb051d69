<?xml version="1.0" encoding="UTF-8"?>
<!--
  A test dashboard (TestDashboardResource GET on devices); its data come from ?getData=... as JSON.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

  <xsl:template name="page-title">Dashboard</xsl:template>

  <xsl:template name="page-content">
    <p>Submission statistics of this tenant.</p>
    <ul>
      <li><a href="?getData=true">Data (JSON)</a></li>
      <li><a href="../insight?query=countSubmissionsPerDay&amp;period-days=30">Submissions per day (JSON)</a></li>
    </ul>
  </xsl:template>

</xsl:stylesheet>
