<?xml version="1.0" encoding="UTF-8"?>
<!--
  Asks before signing out of a quick trial (LogoutResource: the trial tenant is removed with the
  session). Confirming calls logout again with confirm=true; target-uri and locale are carried on.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="target-uri" select="''"/>
  <xsl:param name="locale" select="''"/>

  <xsl:template name="page-title">Sign out</xsl:template>

  <xsl:template name="page-content">
    <p>When you sign out, your trial and everything you made in it are removed. Do you want to sign out?</p>
    <form method="post" action="logout">
      <input type="hidden" name="confirm" value="true"/>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'target-uri'"/>
        <xsl:with-param name="value" select="$target-uri"/>
      </xsl:call-template>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'locale'"/>
        <xsl:with-param name="value" select="$locale"/>
      </xsl:call-template>
      <p class="buttons">
        <button type="submit">Sign out</button>
        <xsl:text> </xsl:text>
        <a href="javascript:history.back()">Stay signed in</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
