<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant's settings in the form the tenant POST reads them (TenantFactoryResource), for the
  pages that send them: the tenant document (tenant.xsl) and the short edit page (edittenant.xsl).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:f="urn:obvefen:tenant" exclude-result-prefixes="f xs">

  <!-- a JSON string, or null -->
  <xsl:function name="f:q" as="xs:string">
    <xsl:param name="v"/>
    <xsl:sequence select="if (empty($v)) then 'null' else concat('&quot;', replace(replace(string($v), '\\', '\\\\'), '&quot;', '\\&quot;'), '&quot;')"/>
  </xsl:function>

  <!-- HttpCredentialsJson of a tenant's configuration: a JSON list, or '' without credentials -->
  <xsl:function name="f:credentials" as="xs:string">
    <xsl:param name="c"/>
    <xsl:sequence select="if (exists($c/credentials)) then concat('[', string-join(
        for $x in $c/credentials return concat('{&quot;scheme&quot;:', f:q($x/@scheme), ',&quot;userName&quot;:',
        f:q($x/@userName), ',&quot;password&quot;:', f:q($x/@password), ',&quot;host&quot;:', f:q($x/@host),
        ',&quot;port&quot;:', if (string($x/@port) != '') then $x/@port else '-1', ',&quot;realm&quot;:', f:q($x/@realm),
        ',&quot;domain&quot;:', f:q($x/@domain), '}'), ','), ']') else ''"/>
  </xsl:function>

</xsl:stylesheet>
