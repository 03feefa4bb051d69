<?xml version="1.0" encoding="UTF-8"?>
<!--
  A space on a desktop browser (SpaceResource GET, {o}/space/{s}[?mi=]): the logo and the menu on
  top, the optional left and bottom blocks, and the main content in an iframe.
  Attributes: com.galranex.forms.space.Space (the space: @id, @name, @owner, @tenant,
  @leftcontent, @bottomcontent, @logoTmpUrl set when it has a logo), space.menu (a TreeNode: its
  "children" are the menu headings, their "children" the items; @id, @name, @description = link), space.main.content.url (the URL
  of the content, URL-encoded), space.iframe.id, space.left.block, space.bottom.block.
  A menu item with an id opens through the space itself (?mi={id}), which puts the item's link
  into the iframe (or redirects, for sign-in).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:sp="urn:obvefen:space" exclude-result-prefixes="xs sp">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.space.Space" select="()"/>
  <xsl:param name="space.menu" select="()"/>
  <xsl:param name="space.main.content.url" select="''"/>
  <xsl:param name="space.iframe.id" select="''"/>
  <xsl:param name="space.left.block" select="false()"/>
  <xsl:param name="space.bottom.block" select="false()"/>

  <xsl:variable name="space" select="$com.galranex.forms.space.Space"/>
  <!-- the space below the owner's user scope, so that links hold wherever the page is shown -->
  <xsl:variable name="space-url" select="concat($context-path, '/web/tn/', encode-for-uri($space/@tenant),
      '/user/', encode-for-uri($space/@owner), '/space/', encode-for-uri($space/@id))"/>

  <!-- Reverses URLEncoder.encode (UTF-8): '+' is a blank, %XX a byte. -->
  <xsl:function name="sp:url-decode" as="xs:string">
    <xsl:param name="s" as="xs:string"/>
    <xsl:variable name="bytes" as="xs:integer*">
      <xsl:analyze-string select="replace($s, '\+', ' ')" regex="%([0-9A-Fa-f]{{2}})">
        <xsl:matching-substring>
          <xsl:sequence select="sp:hex(upper-case(regex-group(1)))"/>
        </xsl:matching-substring>
        <xsl:non-matching-substring>
          <xsl:sequence select="string-to-codepoints(.)"/>
        </xsl:non-matching-substring>
      </xsl:analyze-string>
    </xsl:variable>
    <xsl:sequence select="codepoints-to-string(sp:utf8($bytes))"/>
  </xsl:function>

  <xsl:function name="sp:hex" as="xs:integer">
    <xsl:param name="h" as="xs:string"/>
    <xsl:sequence select="(string-length(substring-before('0123456789ABCDEF', substring($h, 1, 1)))) * 16
        + string-length(substring-before('0123456789ABCDEF', substring($h, 2, 1)))"/>
  </xsl:function>

  <!-- Code points from UTF-8 bytes (characters that were not encoded pass as they are). -->
  <xsl:function name="sp:utf8" as="xs:integer*">
    <xsl:param name="b" as="xs:integer*"/>
    <xsl:if test="exists($b)">
      <xsl:variable name="n" select="if ($b[1] ge 240 and $b[1] lt 248) then 4 else if ($b[1] ge 224 and $b[1] lt 240)
          then 3 else if ($b[1] ge 192 and $b[1] lt 224) then 2 else 1"/>
      <xsl:sequence select="if ($n = 1) then $b[1]
          else if ($n = 2) then ($b[1] - 192) * 64 + ($b[2] - 128)
          else if ($n = 3) then ($b[1] - 224) * 4096 + ($b[2] - 128) * 64 + ($b[3] - 128)
          else ($b[1] - 240) * 262144 + ($b[2] - 128) * 4096 + ($b[3] - 128) * 64 + ($b[4] - 128)"/>
      <xsl:sequence select="sp:utf8(subsequence($b, $n + 1))"/>
    </xsl:if>
  </xsl:function>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($space/@name) != '') then $space/@name else $space/@id"/>
  </xsl:template>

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
    <xsl:if test="string($space.left.block) = 'true'">
      <div id="space-left">
        <xsl:value-of select="$space/@leftcontent" disable-output-escaping="yes"/>
      </div>
    </xsl:if>
    <iframe id="{if (string($space.iframe.id) != '') then $space.iframe.id else 'space-main'}" name="space-main"
            src="{sp:url-decode(string($space.main.content.url))}" style="width:100%; height:40em; border:0"/>
    <xsl:if test="string($space.bottom.block) = 'true'">
      <div id="space-bottom">
        <xsl:value-of select="$space/@bottomcontent" disable-output-escaping="yes"/>
      </div>
    </xsl:if>
  </xsl:template>

  <!-- The space's logo ({space}/logo, SpaceLogoResource), when one was uploaded. -->
  <xsl:template name="space-logo">
    <xsl:if test="string($space/@logoTmpUrl) != ''">
      <p id="space-logo"><img src="{$space-url}/logo" alt="{$space/@name}"/></p>
    </xsl:if>
  </xsl:template>

  <!-- A heading without a link is text; an item with an id opens through the space (?mi=). -->
  <xsl:template name="menu-item">
    <xsl:choose>
      <xsl:when test="string(@id) != ''">
        <a href="{$space-url}?mi={encode-for-uri(@id)}"><xsl:value-of select="@name"/></a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
