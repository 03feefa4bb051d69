<?xml version="1.0" encoding="UTF-8"?>
<!--
  The sign-in page of a tenant whose security manager has its own login handler
  (ApplicationContainer.getLoginPage): the credentials are not asked here, so the page only
  reports why the sign-in failed (message-error) and offers to start it again at the handler.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="target-uri" select="''"/>

  <xsl:template name="page-title">Sign in</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text"
        select="if (string($message-error) != '') then $message-error else 'You are not signed in.'"/>
    </xsl:call-template>
    <p>Sign-in for this tenant is handled by its identity provider.</p>
    <!-- "login" resolves next to the current login URL (/web/login or /web/tn/{tenant}/login) -->
    <xsl:call-template name="continue">
      <xsl:with-param name="url"
        select="concat('login?force=true', if (string($target-uri) != '')
                then concat('&amp;target-uri=', encode-for-uri($target-uri)) else '')"/>
      <xsl:with-param name="label" select="'Sign in again'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
