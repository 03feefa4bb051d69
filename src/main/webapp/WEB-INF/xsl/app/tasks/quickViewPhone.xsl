<?xml version="1.0" encoding="UTF-8"?>
<!-- Quick approve or reject on a phone or tablet (TaskQuickActionsResource GET): quickView.xsl in the mobile frame. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="quickView.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

</xsl:stylesheet>
