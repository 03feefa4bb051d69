<?xml version="1.0" encoding="UTF-8"?>
<!--
  One task as an HTML table row (TaskResource GET action=xhtml, evaluated into JSON taskXhtml).
  "task-list" is a TreeNode holding one children node with the task as its data.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="tasklist.xsl"/>

  <xsl:output method="html" encoding="utf-8" indent="no" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:apply-templates select="$task-list/children/data" mode="task"/>
  </xsl:template>

</xsl:stylesheet>
