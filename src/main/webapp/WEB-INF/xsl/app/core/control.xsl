<?xml version="1.0" encoding="UTF-8"?>
<!--
  The markup of one control, for the JSON answers that carry "controlXhtml" (ControlResource GET
  output=html and POST action=addItem, ControlFactoryResource, ControlTypeResource): the source
  document is the parent of the control (a repeat, a switch control or a group) and itemIndex
  (1-based) names the child to render; rcId is the id of the repeat (or table) around it. Without
  itemIndex every child of the source is rendered.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="form-controls.xsl"/>

  <xsl:output method="html" encoding="utf-8" indent="no" omit-xml-declaration="yes"/>

  <xsl:param name="itemIndex" select="''"/>
  <xsl:param name="rcId" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="children" select="/*/(controls | switchCases)"/>
    <xsl:choose>
      <xsl:when test="string($itemIndex) != ''">
        <xsl:apply-templates select="$children[position() = number($itemIndex)]" mode="control"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-templates select="$children" mode="control"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
