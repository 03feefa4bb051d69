<?xml version="1.0" encoding="UTF-8"?>
<!--
  Edit a tenant (TenantResource GET edit=true, /tn/{t}?edit=true). Attributes: the tenant
  (com.galranex.forms.user.Tenant element), formUrl (the full tenant form, an embedded product
  form), backLink and backLinkText. The form here posts an XML document as the first part of a
  multipart POST to the tenant URL with edit=true (XMLContentHandler): TN, TD, TU, TCSU, TDDS,
  Anon / ApiEnabled / DisableFlows (Yes when checked), Role (roles of self-registered users),
  SessionTimeout, TFE, TFD, the SharePoint settings (SPConnectorURL, SPClientId, SPClientSecret,
  SPDomain, SPRealm), SMC (sent unchanged, so the security settings stay as they are), and the
  calendar and HTTP credentials settings as they are.
  The resource answers with a short text, or status 421 and the reason.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:f="urn:obvefen:tenant" exclude-result-prefixes="f">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>
  <xsl:include href="core/tenant-settings.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <xsl:param name="formUrl" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkText" select="''"/>

  <xsl:template name="page-title">Edit tenant</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="t" select="$com.galranex.forms.user.Tenant"/>
    <p>Tenant: <b><xsl:value-of select="$t/@id"/></b></p>
    <form method="post" action="?edit=true" onsubmit="return postXml(this)">
      <input type="hidden" name="SMC" value="{$t/@securityManagerName}"/>
      <!-- the settings only the full tenant form edits, sent as they are (as tenant.xsl gives
           them) so that a save here keeps them; empty ones are left out -->
      <xsl:variable name="c" select="$t/configuration"/>
      <xsl:variable name="cal" select="$c/businessCalendar"/>
      <xsl:variable name="sp" select="$c/sharePointConnector"/>
      <input type="hidden" name="Timezone" value="{$cal/@timezone}"/>
      <input type="hidden" name="StartHour" value="{$cal/@startHour}"/>
      <input type="hidden" name="EndHour" value="{$cal/@endHour}"/>
      <input type="hidden" name="WeekendDays" value="{string-join($cal/weekendDays, ' ')}"/>
      <input type="hidden" name="Holiday" value="{string-join(for $h in $cal/holidays return substring($h, 1, 10), ',')}"/>
      <input type="hidden" name="HttpCredentialsJson" value="{f:credentials($c)}"/>
      <label for="TN">Name</label>
      <input type="text" id="TN" name="TN" value="{$t/@name}"/>
      <label for="TD">Description</label>
      <input type="text" id="TD" name="TD" value="{$t/@description}"/>
      <label for="TU">Maximum number of users (empty: no limit)</label>
      <input type="text" id="TU" name="TU" value="{if (number($t/@maxUsers) gt 0) then $t/@maxUsers else ''}"/>
      <label for="SessionTimeout">Session timeout (minutes)</label>
      <input type="text" id="SessionTimeout" name="SessionTimeout"
             value="{if (number($t/@sessionTimeout) gt 0) then $t/@sessionTimeout else ''}"/>
      <label for="TDDS">Default deploy state of new forms</label>
      <select id="TDDS" name="TDDS">
        <xsl:for-each select="('', 'DEVELOPMENT', 'PRODUCTION')">
          <option value="{.}">
            <xsl:if test=". = string($t/@defaultDeployState)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="if (. = '') then '(default)' else ."/>
          </option>
        </xsl:for-each>
      </select>
      <label for="TCSU">Confluence server URL</label>
      <input type="text" id="TCSU" name="TCSU" value="{$t/@cfServerUrl}"/>
      <label for="TFE">From email address</label>
      <input type="text" id="TFE" name="TFE" value="{$t/@fromEmail}"/>
      <label for="TFD">From display name</label>
      <input type="text" id="TFD" name="TFD" value=""/>
      <label for="SPConnectorURL">SharePoint connector URL (empty: the default)</label>
      <input type="text" id="SPConnectorURL" name="SPConnectorURL" value="{$sp/@connectorURL}"/>
      <label for="SPClientId">SharePoint client id (empty: no SharePoint)</label>
      <input type="text" id="SPClientId" name="SPClientId" value="{$sp/@clientId}"/>
      <label for="SPClientSecret">SharePoint client secret</label>
      <input type="text" id="SPClientSecret" name="SPClientSecret" value="{$sp/@clientSecret}"/>
      <label for="SPDomain">SharePoint domain</label>
      <input type="text" id="SPDomain" name="SPDomain" value="{$sp/@domain}"/>
      <label for="SPRealm">SharePoint realm</label>
      <input type="text" id="SPRealm" name="SPRealm" value="{$sp/@realm}"/>
      <label>
        <input type="checkbox" name="Anon" value="Yes">
          <xsl:if test="string($t/@anonymousSignup) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Users may register themselves</xsl:text>
      </label>
      <label for="Role">Roles of self-registered users (separated by commas)</label>
      <input type="text" id="Role" name="Role" value="{string-join($t/anonymousRoles, ',')}"/>
      <label>
        <input type="checkbox" name="ApiEnabled" value="Yes">
          <xsl:if test="string($t/@apiEnabled) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> API enabled</xsl:text>
      </label>
      <label>
        <input type="checkbox" name="DisableFlows" value="Yes">
          <xsl:if test="string($t/@flowsDisabled) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Flows disabled</xsl:text>
      </label>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="xml-post-script"/>
    <xsl:if test="string($formUrl) != ''">
      <p><a href="{$formUrl}">Open the full tenant form</a></p>
    </xsl:if>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="if (string($backLinkText) != '') then $backLinkText else 'Back to the tenants'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
