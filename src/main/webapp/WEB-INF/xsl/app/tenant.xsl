<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant as an XML document (TenantResource GET docuri=true, /tn/{t}?docuri=true): the
  initial document of the tenant form, with the element names the tenant POST reads. The tenant
  is the com.galranex.forms.user.Tenant element (TenantResource's model-map holds the same
  tenant for FreeMarker pages and is not read here).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="utf-8" indent="yes" media-type="application/xml"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>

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
    </form>
  </xsl:template>

</xsl:stylesheet>
