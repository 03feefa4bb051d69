<?xml version="1.0" encoding="UTF-8"?>
<!--
  The designers whose forms a publisher can publish (PublisherItemsResource GET,
  /tn/{t}/subject/{s}/publisher?letter=). Attributes: com.galranex.forms.user.Users (user ids),
  obvefen.in.letter (the first letter asked for). A designer's applications are
  ../../user/{u}/app.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Users" select="()"/>
  <xsl:param name="obvefen.in.letter" select="''"/>

  <xsl:template name="page-title">Designers</xsl:template>

  <xsl:template name="page-content">
    <p>
      <a href="publisher">All</a>
      <xsl:for-each select="string-to-codepoints('abcdefghijklmnopqrstuvwxyz')">
        <xsl:variable name="l" select="codepoints-to-string(.)"/>
        <xsl:text> </xsl:text>
        <xsl:choose>
          <xsl:when test="$l = string($obvefen.in.letter)"><strong><xsl:value-of select="upper-case($l)"/></strong></xsl:when>
          <xsl:otherwise><a href="publisher?letter={$l}"><xsl:value-of select="upper-case($l)"/></a></xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
    </p>
    <xsl:choose>
      <xsl:when test="empty($com.galranex.forms.user.Users)">
        <p id="no-users">No designers found.</p>
      </xsl:when>
      <xsl:otherwise>
        <ul id="users">
          <xsl:for-each select="$com.galranex.forms.user.Users">
            <li><a href="../../user/{encode-for-uri(string(.))}/app"><xsl:value-of select="."/></a></li>
          </xsl:for-each>
        </ul>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
