<?xml version="1.0" encoding="UTF-8"?>
<!--
  The reports page (ReportsResource GET, [/tn/{t}]/reports): links to the reports of the tenant.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Reports</xsl:template>

  <xsl:template name="page-content">
    <ul class="reports">
      <li><a href="dashboards">Dashboards</a></li>
      <li><a href="insight?query=countSubmissionsPerDay&amp;period-days=30">Submissions per day (JSON)</a></li>
      <li><a href="insight?query=countErrorSubmissionsPerDay&amp;period-days=30">Submissions with errors per day (JSON)</a></li>
      <li><a href="insight?query=countActiveFlowsByType">Active flows by type (JSON)</a></li>
    </ul>
  </xsl:template>

</xsl:stylesheet>
