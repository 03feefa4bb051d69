<?xml version="1.0" encoding="UTF-8"?>
<!--
  The sign-in page (ApplicationContainer.getLoginPage, served by LoginResource GET and after a
  failed POST). The form posts back to the page's own URL: "lAction" signs in with "username",
  "password" and the optional "tenantId" (on a tenant's own page, /tn/{t}/login, that tenant
  unless the page asks for one); "fpAction" asks for a password reset mail for
  "username". target-uri, target-top-uri, embed and locale are carried on.
  The link of that mail opens this page (GET) with fpAction=ResetPassword, passwordChangeToken,
  username and tenantId: the page then posts them (the reset is LoginResource POST), at once
  where scripts run.
  Attributes: message-error (also a request parameter when PublicGuardFilter redirects here),
  showLoginTenant, showLoginForgotPassword, loginUsernamePlaceholder, userIdCase, login-action
  (where the form posts when the page is not the sign-in URL itself, e.g. after POST /auth).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="showLoginTenant" select="false()"/>
  <xsl:param name="showLoginForgotPassword" select="false()"/>
  <xsl:param name="loginUsernamePlaceholder" select="''"/>
  <xsl:param name="userIdCase" select="''"/>
  <xsl:param name="username" select="''"/>
  <xsl:param name="tenantId" select="''"/>
  <xsl:param name="target-uri" select="''"/>
  <xsl:param name="target-top-uri" select="''"/>
  <xsl:param name="embed" select="''"/>
  <xsl:param name="locale" select="''"/>
  <xsl:param name="fpAction" select="''"/>
  <xsl:param name="passwordChangeToken" select="''"/>
  <xsl:param name="login-action" select="''"/>
  <xsl:param name="tenant.id" select="''"/>

  <xsl:template name="page-title">Sign in</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:choose>
      <xsl:when test="string($fpAction) = 'ResetPassword' and string($passwordChangeToken) != ''">
        <xsl:call-template name="reset-form"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="login-form"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="reset-form">
    <form method="post" action="login" id="reset-form">
      <input type="hidden" name="fpAction" value="ResetPassword"/>
      <input type="hidden" name="passwordChangeToken" value="{$passwordChangeToken}"/>
      <input type="hidden" name="username" value="{$username}"/>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'tenantId'"/>
        <xsl:with-param name="value" select="$tenantId"/>
      </xsl:call-template>
      <p>The password of <b><xsl:value-of select="$username"/></b> is reset to a temporary password,
        which is emailed to you.</p>
      <p class="buttons"><button type="submit">Reset password</button></p>
    </form>
    <script>document.getElementById('reset-form').submit();</script>
  </xsl:template>

  <xsl:template name="login-form">
    <xsl:variable name="case" select="lower-case(string($userIdCase))"/>
    <form method="post" id="login-form">
      <xsl:if test="string($login-action) != ''">
        <xsl:attribute name="action" select="$login-action"/>
      </xsl:if>
      <!-- a configured user id case (obvefen.login.userid.case) is applied before the post -->
      <xsl:if test="$case = ('upper', 'lower')">
        <xsl:attribute name="onsubmit"
          select="concat('var u = this.elements[&quot;username&quot;]; u.value = u.value.to',
                         if ($case = 'upper') then 'Upper' else 'Lower', 'Case();')"/>
      </xsl:if>
      <label for="username">User name</label>
      <input type="text" id="username" name="username" value="{$username}" autofocus="autofocus">
        <xsl:if test="string($loginUsernamePlaceholder) != ''">
          <xsl:attribute name="placeholder" select="$loginUsernamePlaceholder"/>
        </xsl:if>
      </input>
      <label for="password">Password</label>
      <input type="password" id="password" name="password" value=""/>
      <xsl:choose>
        <xsl:when test="string($showLoginTenant) = 'true'">
          <label for="tenantId">Tenant</label>
          <input type="text" id="tenantId" name="tenantId" value="{$tenantId}"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="hidden">
            <xsl:with-param name="name" select="'tenantId'"/>
            <xsl:with-param name="value" select="if (string($tenantId) != '') then $tenantId else $tenant.id"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'target-uri'"/>
        <xsl:with-param name="value" select="$target-uri"/>
      </xsl:call-template>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'target-top-uri'"/>
        <xsl:with-param name="value" select="$target-top-uri"/>
      </xsl:call-template>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'embed'"/>
        <xsl:with-param name="value" select="$embed"/>
      </xsl:call-template>
      <xsl:call-template name="hidden">
        <xsl:with-param name="name" select="'locale'"/>
        <xsl:with-param name="value" select="$locale"/>
      </xsl:call-template>
      <p class="buttons">
        <button type="submit" name="lAction" value="Login">Sign in</button>
        <xsl:if test="string($showLoginForgotPassword) = 'true'">
          <xsl:text> </xsl:text>
          <button type="submit" name="fpAction" value="ForgotPassword"
                  title="Enter your user name, then click here to receive a password reset email">Forgot password?</button>
        </xsl:if>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
