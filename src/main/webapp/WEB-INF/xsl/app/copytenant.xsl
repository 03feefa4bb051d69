<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copy a tenant (TenantCopyResource GET edit=true, /tn/{t}/copy?edit=true; administrators).
  Attributes: the tenant copied (com.galranex.forms.user.Tenant), formUrl (the embedded product
  form), transitionUsers and backLink. The form here posts an XML document as the first part of a
  multipart POST to copy?edit=true (XMLContentHandler): T, TN, TD, TU (the new tenant), U, P1, TE
  (its admin), Transition (Yes: move the users over) and CFT (any value: the new tenant uses the
  delegating security manager instead of the copied tenant's).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <xsl:param name="formUrl" select="''"/>
  <xsl:param name="transitionUsers" select="false()"/>
  <xsl:param name="backLink" select="''"/>

  <xsl:template name="page-title">Copy a tenant</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="t" select="$com.galranex.forms.user.Tenant"/>
    <p>Copy of the tenant <b><xsl:value-of select="$t/@id"/></b></p>
    <form method="post" action="copy?edit=true" onsubmit="return postXml(this, '{$backLink}')">
      <label for="T">New tenant id</label>
      <input type="text" id="T" name="T" value="" required="required"/>
      <label for="TN">Name</label>
      <input type="text" id="TN" name="TN" value="{$t/@name}"/>
      <label for="TD">Description</label>
      <input type="text" id="TD" name="TD" value="{$t/@description}"/>
      <label for="TU">Maximum number of users (empty: no limit)</label>
      <input type="text" id="TU" name="TU" value="{if (number($t/@maxUsers) gt 0) then $t/@maxUsers else ''}"/>
      <label for="U">Tenant admin user id</label>
      <input type="text" id="U" name="U" value="" required="required"/>
      <label for="P1">Tenant admin password</label>
      <input type="password" id="P1" name="P1" value=""/>
      <label for="TE">Tenant admin email address</label>
      <input type="text" id="TE" name="TE" value=""/>
      <label>
        <input type="checkbox" name="CFT" value="Yes"/>
        <xsl:text> Use the delegating (container) security manager in the new tenant</xsl:text>
      </label>
      <label>
        <input type="checkbox" name="Transition" value="Yes">
          <xsl:if test="string($transitionUsers) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Move the users to the new tenant</xsl:text>
      </label>
      <p class="buttons"><button type="submit">Copy</button></p>
    </form>
    <xsl:call-template name="xml-post-script"/>
    <xsl:if test="string($formUrl) != ''">
      <script type="text/javascript" src="{$formUrl}"></script>
    </xsl:if>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="'Back to the tenants'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
