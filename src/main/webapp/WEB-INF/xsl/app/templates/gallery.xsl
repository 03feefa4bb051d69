<?xml version="1.0" encoding="UTF-8"?>
<!--
  The template gallery (GalleryResource GET, [/tn/{t}]/gallery?category=|feature=|tag=&start=&limit=).
  Attributes: templates (the form templates found: FormTemplate elements with @id, @name,
  @description, @creator), categories and features (strings: the filters on offer),
  category_feature_tag (the filter shown). Links are relative to .../gallery.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="templates" select="()"/>
  <xsl:param name="categories" select="()"/>
  <xsl:param name="features" select="()"/>
  <xsl:param name="category_feature_tag" select="''"/>

  <xsl:template name="page-title">Template gallery</xsl:template>

  <xsl:template name="page-content">
    <p>
      <a href="gallery?category=all">All</a>
      <xsl:for-each select="$categories[string(.) != '']">
        <xsl:sort select="string(.)"/>
        <xsl:text> | </xsl:text>
        <a href="gallery?category={encode-for-uri(.)}"><xsl:value-of select="."/></a>
      </xsl:for-each>
      <xsl:text> | </xsl:text>
      <a href="gallery/tags">Tags</a>
    </p>
    <xsl:if test="exists($features)">
      <p>
        <xsl:text>Features: </xsl:text>
        <xsl:for-each select="$features">
          <xsl:sort select="string(.)"/>
          <xsl:if test="position() > 1"><xsl:text> | </xsl:text></xsl:if>
          <a href="gallery?feature={encode-for-uri(.)}"><xsl:value-of select="."/></a>
        </xsl:for-each>
      </p>
    </xsl:if>
    <xsl:if test="string($category_feature_tag) != ''">
      <p id="gallery-filter">
        <xsl:text>Showing: </xsl:text>
        <xsl:value-of select="$category_feature_tag"/>
      </p>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="empty($templates)">
        <p id="no-templates">No templates found.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="templates">
          <thead>
            <tr><th>Template</th><th>Description</th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$templates">
              <tr id="template-{@id}">
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@description"/></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
