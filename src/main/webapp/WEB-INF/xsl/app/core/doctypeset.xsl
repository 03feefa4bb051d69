<?xml version="1.0" encoding="UTF-8"?>
<!--
  A document type or one of its node types (DocumentTypeFactoryResource POST, NodeTypeResource GET edit=true):
  the source element, its name and its child node types: the root element of a document type,
  the attributes and elements of an element (those of its model groups, which are no node types
  of their own page), each linked to its node type page.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel" exclude-result-prefixes="m">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="doctype.id" select="''"/>

  <xsl:template name="page-title">Document type</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="d" select="/*"/>
    <!-- the node type page is .../form/{f}/doctype/{d}/nodetype/{n}; the document type's is the
         answer of a POST to .../form/{f}/schema/{sw}/{file}/element/{e} -->
    <xsl:variable name="base" select="if (string($doctype.id) != '') then ''
        else concat('../../../../doctype/', encode-for-uri($d/@id), '/nodetype/')"/>
    <p class="doctype" data-id="{$d/@id}"><xsl:value-of select="if ($d/@name != '') then $d/@name else $d/@id"/></p>
    <ul>
      <xsl:apply-templates select="$d/*" mode="node-types">
        <xsl:with-param name="base" select="$base"/>
      </xsl:apply-templates>
    </ul>
  </xsl:template>

  <xsl:template match="*" mode="node-types">
    <xsl:param name="base"/>
    <xsl:variable name="kind" select="string(m:kind(.))"/>
    <xsl:choose>
      <xsl:when test="$kind = 'ModelGroupType'">
        <xsl:apply-templates select="*" mode="node-types">
          <xsl:with-param name="base" select="$base"/>
        </xsl:apply-templates>
      </xsl:when>
      <xsl:when test="ends-with($kind, 'ElementType') or ends-with($kind, 'AttributeType')">
        <li data-id="{@id}"><a href="{$base}{encode-for-uri(@id)}?edit=true"><xsl:value-of select="@name"/></a></li>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
