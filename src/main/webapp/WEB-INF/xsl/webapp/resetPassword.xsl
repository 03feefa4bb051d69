<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shown by ResetPasswordResource after the reset link (LoginResource POST with
  fpAction=ResetPassword) has set a temporary password, mailed it and redirected here.
  emailAddress is shown when present.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="emailAddress" select="''"/>

  <xsl:template name="page-title">Password reset</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">
      <xsl:text>Your password has been reset to a temporary password, which has been emailed to </xsl:text>
      <xsl:value-of select="if (string($emailAddress) != '') then $emailAddress else 'the address of your account'"/>
      <xsl:text>.</xsl:text>
    </p>
    <p>Sign in with it, then change your password from the My Account link.</p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$login-url"/>
      <xsl:with-param name="label" select="'Sign in'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
