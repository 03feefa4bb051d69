<?xml version="1.0" encoding="UTF-8"?>
<!--
  The activity list on phones and tablets (ActivityQueryResource GET): the desktop list in the
  mobile frame.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="activity-list.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

</xsl:stylesheet>
