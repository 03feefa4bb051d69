<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tag cloud of the template gallery (GalleryTagsResource GET, [/tn/{t}]/gallery/tags).
  Attributes: tags, tagCount, tagBucket (one entry per tag, same order; the bucket is the size
  class "class0".."class4"), tagType, categories, features. A tag opens ../gallery?tag=.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="tags" select="()"/>
  <xsl:param name="tagCount" select="()"/>
  <xsl:param name="tagBucket" select="()"/>

  <xsl:template name="page-title">Template tags</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="counts" select="$tagCount"/>
    <xsl:variable name="buckets" select="$tagBucket"/>
    <style type="text/css">.class0 { font-size: 1em } .class1 { font-size: 1.2em } .class2 { font-size: 1.4em }
      .class3 { font-size: 1.6em } .class4 { font-size: 1.8em }</style>
    <xsl:choose>
      <xsl:when test="empty($tags)">
        <p id="no-tags">No tags yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <p id="tags">
          <xsl:for-each select="$tags">
            <xsl:variable name="i" select="position()"/>
            <a class="{$buckets[$i]}" href="../gallery?tag={encode-for-uri(.)}" title="{$counts[$i]}">
              <xsl:value-of select="."/>
            </a>
            <xsl:text> </xsl:text>
          </xsl:for-each>
        </p>
      </xsl:otherwise>
    </xsl:choose>
    <p><a href="../gallery?category=all">All templates</a></p>
  </xsl:template>

</xsl:stylesheet>
