<?xml version="1.0" encoding="UTF-8"?>
<!--
  One task as an HTML table row (TaskResource GET action=xhtml, evaluated into JSON taskXhtml).
  "task-list" is a TreeNode holding one children node with the task as its data.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="tasklist.xsl"/>

  <xsl:output method="html" encoding="utf-8" indent="no" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:for-each select="$task-list/children">
      <xsl:apply-templates select="data" mode="task">
        <xsl:with-param name="type-name" select="@name"/>
      </xsl:apply-templates>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
