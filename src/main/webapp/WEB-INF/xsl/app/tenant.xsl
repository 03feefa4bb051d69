<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant as an XML document (TenantResource GET docuri=true, /tn/{t}?docuri=true): the
  initial document of the tenant form, with the element names the tenant POST reads (the full
  tenant form of the administration application reads it as its document URI: the settings it
  sends back are those the POST reads, so they must come filled). The tenant
  is the com.galranex.forms.user.Tenant element (TenantResource's model-map holds the same
  tenant for FreeMarker pages and is not read here).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:f="urn:obvefen:tenant" exclude-result-prefixes="f">

  <xsl:output method="xml" encoding="utf-8" indent="yes" media-type="application/xml"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>

  <xsl:include href="core/tenant-settings.xsl"/>

  <xsl:template match="/">
    <xsl:variable name="t" select="$com.galranex.forms.user.Tenant"/>
    <form>
      <T><xsl:value-of select="$t/@id"/></T>
      <TN><xsl:value-of select="$t/@name"/></TN>
      <TD><xsl:value-of select="$t/@description"/></TD>
      <TU><xsl:value-of select="if (number($t/@maxUsers) gt 0) then $t/@maxUsers else ''"/></TU>
      <TNU><xsl:value-of select="if (number($t/@maxNamedUsers) gt 0) then $t/@maxNamedUsers else ''"/></TNU>
      <TP><xsl:value-of select="if (number($t/@maxForms) gt 0) then $t/@maxForms else ''"/></TP>
      <TS><xsl:value-of select="if (number($t/@maxSubmissions) gt 0) then $t/@maxSubmissions else ''"/></TS>
      <TCSU><xsl:value-of select="$t/@cfServerUrl"/></TCSU>
      <TDDS><xsl:value-of select="$t/@defaultDeployState"/></TDDS>
      <TFE><xsl:value-of select="$t/@fromEmail"/></TFE>
      <SMC><xsl:value-of select="$t/@securityManagerName"/></SMC>
      <Anon><xsl:value-of select="if (string($t/@anonymousSignup) = 'true') then 'Yes' else 'No'"/></Anon>
      <Role><xsl:value-of select="string-join($t/anonymousRoles, ',')"/></Role>
      <ApiEnabled><xsl:value-of select="if (string($t/@apiEnabled) = 'true') then 'Yes' else 'No'"/></ApiEnabled>
      <DisableFlows><xsl:value-of select="if (string($t/@flowsDisabled) = 'true') then 'Yes' else 'No'"/></DisableFlows>
      <SessionTimeout><xsl:value-of select="if (number($t/@sessionTimeout) gt 0) then $t/@sessionTimeout else ''"/></SessionTimeout>
      <xsl:variable name="c" select="$t/configuration"/>
      <xsl:variable name="cal" select="$c/businessCalendar"/>
      <Timezone><xsl:value-of select="$cal/@timezone"/></Timezone>
      <StartHour><xsl:value-of select="$cal/@startHour"/></StartHour>
      <EndHour><xsl:value-of select="$cal/@endHour"/></EndHour>
      <WeekendDays><xsl:value-of select="string-join($cal/weekendDays, ' ')"/></WeekendDays>
      <Holiday><xsl:value-of select="string-join(for $h in $cal/holidays return substring($h, 1, 10), ',')"/></Holiday>
      <xsl:variable name="sp" select="$c/sharePointConnector"/>
      <SPConnectorURL><xsl:value-of select="$sp/@connectorURL"/></SPConnectorURL>
      <SPClientId><xsl:value-of select="$sp/@clientId"/></SPClientId>
      <SPClientSecret><xsl:value-of select="$sp/@clientSecret"/></SPClientSecret>
      <SPDomain><xsl:value-of select="$sp/@domain"/></SPDomain>
      <SPRealm><xsl:value-of select="$sp/@realm"/></SPRealm>
      <HttpCredentialsJson><xsl:value-of select="f:credentials($c)"/></HttpCredentialsJson>
      <!-- LDAP or SAML settings: only the section of the tenant's security configuration is filled -->
      <xsl:variable name="s" select="$c/security"/>
      <URL><xsl:value-of select="$s/@url"/></URL>
      <TLS><xsl:value-of select="if (string($s/@tlsAuth) = 'SIMPLE') then 'true' else ''"/></TLS>
      <UserId><xsl:value-of select="$s/@username"/></UserId>
      <Password><xsl:value-of select="$s/@password"/></Password>
      <UsersBase><xsl:value-of select="$s/@usersBase"/></UsersBase>
      <GroupsBase><xsl:value-of select="$s/@groupsBase"/></GroupsBase>
      <Notify><xsl:value-of select="$s/@notifyParticipant"/></Notify>
      <IgnoreCase><xsl:value-of select="if (exists($s/@url)) then $s/@ignoreCase else ''"/></IgnoreCase>
      <AllGroupsFilter><xsl:value-of select="$s/@allGroupsFilter"/></AllGroupsFilter>
      <AllUsersFilter><xsl:value-of select="$s/@allUsersFilter"/></AllUsersFilter>
      <UserIdDisplay><xsl:value-of select="$s/@userIdDisplayAttribute"/></UserIdDisplay>
      <GroupIdDisplay><xsl:value-of select="$s/@groupIdDisplayAttribute"/></GroupIdDisplay>
      <Name><xsl:value-of select="string-join($s/properties/@key, ',')"/></Name>
      <Value><xsl:value-of select="string-join($s/properties/@value, ',')"/></Value>
      <UserMemberOf><xsl:value-of select="$s/@userMemberOfAttribute"/></UserMemberOf>
      <GroupMember><xsl:value-of select="$s/@groupMemberAttribute"/></GroupMember>
      <FirstName><xsl:value-of select="$s/@firstNameAttribute"/></FirstName>
      <LastName><xsl:value-of select="$s/@lastNameAttribute"/></LastName>
      <eMail><xsl:value-of select="$s/@emailAttribute"/></eMail>
      <Manager><xsl:value-of select="$s/@managerAttribute"/></Manager>
      <Custom><xsl:value-of select="if (exists($s/@url)) then string-join($s/customAttribute, ',') else ''"/></Custom>
      <SpMetadata><xsl:value-of select="$s/serviceProvider/@metadata"/></SpMetadata>
      <IdpMetadata><xsl:value-of select="$s/identityProvider[1]/@metadata"/></IdpMetadata>
      <IdpMetadataURL><xsl:value-of select="$s/identityProvider[1]/@metadataUrl"/></IdpMetadataURL>
      <IgnoreCaseParam><xsl:value-of select="if (exists($s/@url)) then '' else $s/@ignoreCase"/></IgnoreCaseParam>
      <AuthenticationOnly><xsl:value-of select="$s/@authenticationOnly"/></AuthenticationOnly>
      <UserIdAttr><xsl:value-of select="$s/@id"/></UserIdAttr>
      <EmailAttr><xsl:value-of select="$s/@email"/></EmailAttr>
      <FirstNameAttr><xsl:value-of select="$s/@firstName"/></FirstNameAttr>
      <LastNameAttr><xsl:value-of select="$s/@lastName"/></LastNameAttr>
      <ManagerUserIdAttr><xsl:value-of select="$s/@manager"/></ManagerUserIdAttr>
      <GroupsAttr><xsl:value-of select="$s/@roles"/></GroupsAttr>
      <CustomAttrs><xsl:value-of select="if (exists($s/@url)) then '' else string-join($s/customAttribute, ',')"/></CustomAttrs>
      <TenantId><xsl:value-of select="$s/@idpTenantId"/></TenantId>
      <ClientId><xsl:value-of select="$s/@clientId"/></ClientId>
      <ClientSecret><xsl:value-of select="$s/@clientSecret"/></ClientSecret>
    </form>
  </xsl:template>

</xsl:stylesheet>
