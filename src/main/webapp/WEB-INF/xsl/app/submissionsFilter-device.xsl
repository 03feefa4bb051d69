<?xml version="1.0" encoding="UTF-8"?>
<!-- The submissions of a form type on phones and tablets (SubmissionsResource2): as submissionsFilter.xsl,
     in the mobile frame. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="submissionsFilter.xsl"/>
  <xsl:variable name="page-class" select="'mobile'"/>
</xsl:stylesheet>
