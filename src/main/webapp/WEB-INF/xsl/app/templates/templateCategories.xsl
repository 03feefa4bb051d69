<?xml version="1.0" encoding="UTF-8"?>
<!--
  The categories of the form or control templates ([/tn/{t}]/templates/categories,
  .../controltemplates/categories; TemplateCategoriesResource). Attributes: categories (strings),
  categoryType (formCategories or controlCategories). A form category opens the gallery of it.
  Also served below /tn/{t}/subject/{s} (formTemplateCategories, controlTemplateCategories).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <!-- absolute: the page is also served below /tn/{t}/subject/{s} -->
  <xsl:variable name="gallery-url" select="concat($context-path, '/web/tn/',
      encode-for-uri($com.galranex.forms.user.Tenant/@id), '/gallery')"/>

  <xsl:param name="categories" select="()"/>
  <xsl:param name="categoryType" select="''"/>

  <xsl:template name="page-title">Template categories</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="empty($categories)">
        <p id="no-categories">No categories yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <ul id="{$categoryType}">
          <xsl:for-each select="$categories">
            <xsl:sort select="string(.)"/>
            <li>
              <xsl:choose>
                <xsl:when test="string($categoryType) = 'formCategories'">
                  <a href="{$gallery-url}?category={encode-for-uri(.)}"><xsl:value-of select="."/></a>
                </xsl:when>
                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
              </xsl:choose>
            </li>
          </xsl:for-each>
        </ul>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
