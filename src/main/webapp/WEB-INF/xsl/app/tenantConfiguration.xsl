<?xml version="1.0" encoding="UTF-8"?>
<!--
  Manage a tenant (TenantConfigurationResource GET, /tn/{t}/manage; tenant admins): the tenant
  (com.galranex.forms.user.Tenant), tenant.admin.users (comma-separated), e_flows_edition and
  backLink (the tenant list, shown to administrators: obvefenAdmin). Links lead to the tenant's
  administration pages, relative to /tn/{t}/.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <xsl:param name="tenant.admin.users" select="''"/>
  <xsl:param name="e_flows_edition" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="currentUser" select="()"/>
  <xsl:param name="obvefenAdmin" select="false()"/>

  <xsl:template name="page-title">Manage tenant</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="t" select="$com.galranex.forms.user.Tenant"/>
    <table id="tenant">
      <tr><th>Tenant</th><td><xsl:value-of select="$t/@id"/></td></tr>
      <tr><th>Name</th><td><xsl:value-of select="$t/@name"/></td></tr>
      <tr><th>Description</th><td><xsl:value-of select="$t/@description"/></td></tr>
      <tr><th>Tenant admins</th><td><xsl:value-of select="$tenant.admin.users"/></td></tr>
      <tr><th>Maximum users</th>
        <td><xsl:value-of select="if (number($t/@maxUsers) gt 0) then $t/@maxUsers else 'No limit'"/></td></tr>
    </table>
    <ul>
      <li><a href="./?edit=true">Edit the tenant</a></li>
      <li><a href="user?letter=a">Users</a></li>
      <li><a href="role">Roles</a></li>
      <li><a href="users/csv?action=upload-users">Upload users</a></li>
      <li><a href="productionforms">Production forms</a></li>
      <li><a href="submissions">Submissions</a></li>
      <xsl:if test="exists($currentUser/@id) and string($currentUser/@tenant) = string($t/@id)">
        <li><a href="user/{encode-for-uri($currentUser/@id)}/app">My applications</a></li>
      </xsl:if>
    </ul>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="if (string($obvefenAdmin) = 'true') then $backLink else ''"/>
      <xsl:with-param name="label" select="'Back to the tenants'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
