<?xml version="1.0" encoding="UTF-8"?>
<!--
  The activity list on phones and tablets (ActivityQueryResource GET).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

  <xsl:template name="page-title">Activity</xsl:template>

  <xsl:template name="page-content">
    <p>Your recent activity: forms and flows you submitted or worked on.</p>
    <p class="buttons"><a href="activityView">Choose what to show</a></p>
  </xsl:template>

</xsl:stylesheet>
