<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shown by ForgotPasswordResource after the sign-in form's "fpAction" (LoginResource POST) has
  mailed the password reset link and redirected here.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Forgot password</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">An email with a link to reset your password has been sent to the address
      of your account.</p>
    <p>The link is valid for 6 hours. When you click it, your password is reset to a temporary
      password, which is emailed to you.</p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$login-url"/>
      <xsl:with-param name="label" select="'Back to sign in'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
