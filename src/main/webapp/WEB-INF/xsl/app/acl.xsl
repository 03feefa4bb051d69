<?xml version="1.0" encoding="UTF-8"?>
<!--
  The access control page of a form or flow (SecuredOperationResource GET): acltype is "form" or "flow";
  aclDescription, backLink and backLinkTxt may be set. The settings are loaded with ?view=json and saved with
  PUT state (a JSON object of operations, each with roles and users).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="acltype" select="'form'"/>
  <xsl:param name="aclDescription" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkTxt" select="''"/>

  <xsl:template name="page-title">Access control</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="string($aclDescription) != ''"><p><xsl:value-of select="$aclDescription"/></p></xsl:if>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <input type="hidden" name="_method" value="PUT"/>
      <p>Who may use this <xsl:value-of select="if (string($acltype) = 'flow') then 'flow' else 'form'"/>, view and edit its
        submissions: <a href="?view=json">current settings (JSON)</a>.</p>
      <label for="state">Settings (JSON)</label>
      <textarea id="state" name="state" rows="10"></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="$backLinkTxt"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
