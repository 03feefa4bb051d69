<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tag cloud of the form or control templates ([/tn/{t}]/templates/tags,
  .../controltemplates/tags; TemplateTagsResource). Attributes: tags, tagCount, tagBucket (one
  entry per tag, same order; the bucket is the size class), tagType (formTags or controlTags).
  A form tag opens the gallery of it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <!-- absolute: the page is also served below /tn/{t}/subject/{s} -->
  <xsl:variable name="gallery-url" select="concat($context-path, '/web/tn/',
      encode-for-uri($com.galranex.forms.user.Tenant/@id), '/gallery')"/>

  <xsl:param name="tags" select="()"/>
  <xsl:param name="tagCount" select="()"/>
  <xsl:param name="tagBucket" select="()"/>
  <xsl:param name="tagType" select="''"/>

  <xsl:template name="page-title">Template tags</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="counts" select="$tagCount"/>
    <xsl:variable name="buckets" select="$tagBucket"/>
    <xsl:choose>
      <xsl:when test="empty($tags)">
        <p id="no-tags">No tags yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <p id="{$tagType}">
          <xsl:for-each select="$tags">
            <xsl:variable name="i" select="position()"/>
            <xsl:choose>
              <xsl:when test="string($tagType) = 'formTags'">
                <a class="{$buckets[$i]}" href="{$gallery-url}?tag={encode-for-uri(.)}" title="{$counts[$i]}"><xsl:value-of select="."/></a>
              </xsl:when>
              <xsl:otherwise><span class="{$buckets[$i]}" title="{$counts[$i]}"><xsl:value-of select="."/></span></xsl:otherwise>
            </xsl:choose>
            <xsl:text> </xsl:text>
          </xsl:for-each>
        </p>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
