<?xml version="1.0" encoding="UTF-8"?>
<!--
  Sign up to a tenant (UserFactoryResource GET edit=true when the route gives no page of its own
  for a new user: [/tn/{t}]/user?edit=true). As newuser.xsl, the resource reads an XML document
  from a multipart POST to user?edit=true: U, P1, FN, LN, Email, Tenant, and Anonymous (the new
  user gets the tenant's anonymous roles and an activation mail). It answers with messageaction.xsl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>

  <xsl:template name="page-title">Sign up</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="user?edit=true" onsubmit="return postXml(this)">
      <input type="hidden" name="Tenant" value="{$com.galranex.forms.user.Tenant/@id}"/>
      <input type="hidden" name="Anonymous" value="true"/>
      <label for="U">User id</label>
      <input type="text" id="U" name="U" value="" required="required"/>
      <label for="P1">Password</label>
      <input type="password" id="P1" name="P1" value="" required="required"/>
      <label for="FN">First name</label>
      <input type="text" id="FN" name="FN" value=""/>
      <label for="LN">Last name</label>
      <input type="text" id="LN" name="LN" value=""/>
      <label for="Email">Email address</label>
      <input type="text" id="Email" name="Email" value="" required="required"/>
      <p class="buttons">
        <button type="submit">Sign up</button>
      </p>
    </form>
    <xsl:call-template name="xml-post-script"/>
  </xsl:template>

</xsl:stylesheet>
