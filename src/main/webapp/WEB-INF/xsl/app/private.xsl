<?xml version="1.0" encoding="UTF-8"?>
<!--
  Access denied (LoginResource for a target URI of another tenant, NotPublicGuardFilter and
  SecuredGuardFilter, which may set obvefen.app.error.message). Offers to sign in as another
  user: /web/login with force=true, carrying the requested URI.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="obvefen.app.error.message" select="''"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="javax.servlet.forward.query_string" select="''"/>
  <xsl:param name="target-uri" select="''"/>

  <xsl:template name="page-title">Access denied</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text"
        select="if (string($obvefen.app.error.message) != '') then $obvefen.app.error.message
                else 'You do not have permission to access this page.'"/>
    </xsl:call-template>
    <xsl:variable name="target" select="
        if (string($target-uri) != '') then string($target-uri)
        else if (string($javax.servlet.forward.request_uri) != '')
        then concat($javax.servlet.forward.request_uri,
                    if (string($javax.servlet.forward.query_string) != '')
                    then concat('?', $javax.servlet.forward.query_string) else '')
        else ''"/>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="concat($login-url, '?force=true',
          if ($target != '') then concat('&amp;target-uri=', encode-for-uri($target)) else '')"/>
      <xsl:with-param name="label" select="'Sign in as a different user'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
