<?xml version="1.0" encoding="UTF-8"?>
<!-- The summary step of a flow on a phone or tablet (FlowSummaryResource GET): the desktop view in the mobile frame. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../app/flows/flow-summary.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

</xsl:stylesheet>
