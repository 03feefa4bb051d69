<?xml version="1.0" encoding="UTF-8"?>
<!--
  Hands a sign-in on to the tenant's own host (LoginResource.redirectTenant): the browser posts
  the credentials it just entered to login-action (which already holds lAction=Login). The form
  is sent on load; without scripts the user presses the button.
  Attributes: login-action, username, password; request parameters target-uri, embed.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="login-action" select="''"/>
  <xsl:param name="username" select="''"/>
  <xsl:param name="password" select="''"/>
  <xsl:param name="target-uri" select="''"/>
  <xsl:param name="embed" select="''"/>

  <xsl:template name="page-title">Signing in</xsl:template>

  <xsl:template name="page-content">
    <form method="post" id="login-redirect" action="{$login-action}">
      <input type="hidden" name="username" value="{$username}"/>
      <input type="hidden" name="password" value="{$password}"/>
      <input type="hidden" name="lAction" value="Login"/>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'target-uri'"/>
        <xsl:with-param name="value" select="$target-uri"/>
      </xsl:call-template>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'embed'"/>
        <xsl:with-param name="value" select="$embed"/>
      </xsl:call-template>
      <p>You are being signed in on your tenant's server.</p>
      <noscript><p class="buttons"><button type="submit">Continue</button></p></noscript>
    </form>
    <script type="text/javascript">document.getElementById('login-redirect').submit();</script>
  </xsl:template>

</xsl:stylesheet>
