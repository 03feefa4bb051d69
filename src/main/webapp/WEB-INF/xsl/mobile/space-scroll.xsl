<?xml version="1.0" encoding="UTF-8"?>
<!--
  A space on a phone or tablet (SpaceResource GET, {o}/space/{s}[?_device=phone|tablet]): the
  space's logo and its menu as one list to scroll, then the home page (space.main.content.url,
  URL-encoded). Menu items open through the space (?mi={id}), which redirects to the item's link
  with the device and a way back. Attributes as for app/space/space.xsl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:sp="urn:obvefen:space" exclude-result-prefixes="sp">

  <xsl:import href="../app/space/space.xsl"/>

  <xsl:param name="_device" select="''"/>

  <xsl:variable name="page-class" select="'mobile'"/>

  <xsl:template name="page-content">
    <xsl:call-template name="space-logo"/>
    <ul id="space-menu">
      <xsl:for-each select="$space.menu/children">
        <li>
          <xsl:call-template name="menu-item"/>
          <xsl:if test="exists(children)">
            <ul>
              <xsl:for-each select="children">
                <li><xsl:call-template name="menu-item"/></li>
              </xsl:for-each>
            </ul>
          </xsl:if>
        </li>
      </xsl:for-each>
    </ul>
    <iframe id="space-main" name="space-main" src="{sp:url-decode(string($space.main.content.url))}"
            style="width:100%; height:30em; border:0"/>
  </xsl:template>

  <xsl:template name="menu-item">
    <xsl:choose>
      <xsl:when test="string(@id) != ''">
        <a href="{$space-url}?mi={encode-for-uri(@id)}{if (string($_device) != '')
            then concat('&amp;_device=', encode-for-uri($_device)) else ''}"><xsl:value-of select="@name"/></a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
