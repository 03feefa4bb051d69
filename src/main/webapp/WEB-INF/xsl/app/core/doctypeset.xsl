<?xml version="1.0" encoding="UTF-8"?>
<!--
  A document type or one of its node types (DocumentTypeFactoryResource POST, NodeTypeResource GET edit=true):
  the source element, its name and its child node types.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Document type</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="d" select="/*"/>
    <p class="doctype" data-id="{$d/@id}"><xsl:value-of select="if ($d/@name != '') then $d/@name else $d/@id"/></p>
    <ul>
      <xsl:for-each select="$d/*[@name]">
        <li data-id="{@id}"><xsl:value-of select="@name"/></li>
      </xsl:for-each>
    </ul>
  </xsl:template>

</xsl:stylesheet>
