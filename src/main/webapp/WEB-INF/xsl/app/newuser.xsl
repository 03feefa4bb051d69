<?xml version="1.0" encoding="UTF-8"?>
<!--
  Add a user (UserFactoryResource GET edit=true, [/tn/{t}]/user?edit=true). The resource reads an
  XML document from the first part of a multipart POST to user?edit=true (XMLContentHandler): U
  (user id), P1 (password), FN, LN, Email, Role (comma-separated roles), ReportsTo, Tenant and
  AdminUser (Yes: a tenant admin). It answers with messageaction.xsl.
  Attributes: com.galranex.forms.user.Tenant, adminUser (Yes), obvefen.enable.user.reports.to.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <xsl:param name="adminUser" select="''"/>
  <xsl:param name="obvefen.enable.user.reports.to" select="false()"/>

  <xsl:template name="page-title">Add a user</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="user?edit=true" onsubmit="return postXml(this)">
      <input type="hidden" name="Tenant" value="{$com.galranex.forms.user.Tenant/@id}"/>
      <xsl:if test="string($adminUser) = 'Yes'">
        <input type="hidden" name="AdminUser" value="Yes"/>
        <p>The user will be a tenant admin.</p>
      </xsl:if>
      <label for="U">User id</label>
      <input type="text" id="U" name="U" value="" required="required"/>
      <label for="P1">Password</label>
      <input type="password" id="P1" name="P1" value="" required="required"/>
      <label for="FN">First name</label>
      <input type="text" id="FN" name="FN" value=""/>
      <label for="LN">Last name</label>
      <input type="text" id="LN" name="LN" value=""/>
      <label for="Email">Email address</label>
      <input type="text" id="Email" name="Email" value=""/>
      <xsl:if test="string($adminUser) != 'Yes'">
        <label for="Role">Roles (separated by commas)</label>
        <input type="text" id="Role" name="Role" value=""/>
      </xsl:if>
      <xsl:if test="string($obvefen.enable.user.reports.to) = 'true'">
        <label for="ReportsTo">Reports to (user id)</label>
        <input type="text" id="ReportsTo" name="ReportsTo" value=""/>
      </xsl:if>
      <p class="buttons">
        <button type="submit">Add</button>
        <xsl:text> </xsl:text>
        <a href="user?letter=a">Cancel</a>
      </p>
    </form>
    <xsl:call-template name="xml-post-script"/>
  </xsl:template>

</xsl:stylesheet>
