<?xml version="1.0" encoding="UTF-8"?>
<!--
  One document set of a form type (DocumentSetResource GET .../formtype/{ft}/docset/{id}
  ?output.type=html): docset, its documents and attachments.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="docset" select="()"/>
  <xsl:param name="docset.id" select="''"/>

  <xsl:variable name="set" select="$docset[. instance of node()]/descendant-or-self::*[1]"/>

  <xsl:template name="page-title">
    <xsl:value-of select="concat('Document set ', $docset.id)"/>
  </xsl:template>

  <xsl:template name="page-content">
    <ul id="documents">
      <xsl:for-each select="$set/documents">
        <li class="document"><xsl:value-of select="@id"/></li>
      </xsl:for-each>
      <xsl:for-each select="$set/attachments">
        <li class="attachment"><xsl:value-of select="(@name, @id)[. != ''][1]"/></li>
      </xsl:for-each>
    </ul>
    <p class="buttons">
      <a href="{$docset.id}?output.type=uri-list">URI list</a>
      <xsl:text> | </xsl:text>
      <a href="../docset">Document sets</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
