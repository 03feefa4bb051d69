<?xml version="1.0" encoding="UTF-8"?>
<!--
  Add a tenant (TenantFactoryResource GET edit=true, /tn?edit=true). The resource reads an XML
  document from the first part of a multipart POST to tn?edit=true (XMLContentHandler): T (id),
  TN (name), TD (description), TU (maximum users), SMC (security manager: Default or Delegating),
  U, P1 and TE (the tenant admin's id, password and email). It answers with messageaction.xsl,
  or status 421 and the reason.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:template name="page-title">Add a tenant</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="tn?edit=true" onsubmit="return postXml(this)">
      <label for="T">Tenant id</label>
      <input type="text" id="T" name="T" value="" required="required"/>
      <label for="TN">Name</label>
      <input type="text" id="TN" name="TN" value=""/>
      <label for="TD">Description</label>
      <input type="text" id="TD" name="TD" value=""/>
      <label for="TU">Maximum number of users (empty: no limit)</label>
      <input type="text" id="TU" name="TU" value=""/>
      <label for="SMC">Security manager</label>
      <select id="SMC" name="SMC">
        <option value="Default">Built-in users</option>
        <option value="Delegating">Delegating (container)</option>
      </select>
      <label for="U">Tenant admin user id</label>
      <input type="text" id="U" name="U" value="" required="required"/>
      <label for="P1">Tenant admin password</label>
      <input type="password" id="P1" name="P1" value=""/>
      <label for="TE">Tenant admin email address</label>
      <input type="text" id="TE" name="TE" value=""/>
      <p class="buttons">
        <button type="submit">Add</button>
        <xsl:text> </xsl:text>
        <a href="tn">Cancel</a>
      </p>
    </form>
    <xsl:call-template name="xml-post-script"/>
  </xsl:template>

</xsl:stylesheet>
