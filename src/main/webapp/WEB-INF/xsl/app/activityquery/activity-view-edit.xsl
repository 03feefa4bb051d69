<?xml version="1.0" encoding="UTF-8"?>
<!--
  The activity view filter form (ActivityViewResource GET with formId): embeds com.obvefen.activityViewEdit.formUrl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="com.obvefen.activityViewEdit.formUrl" select="''"/>

  <xsl:template name="page-title">Activity view</xsl:template>

  <xsl:template name="page-content">
    <iframe src="{$com.obvefen.activityViewEdit.formUrl}" style="width:100%;height:40em;border:0" title="Activity view"></iframe>
  </xsl:template>

</xsl:stylesheet>
