<?xml version="1.0" encoding="UTF-8"?>
<!--
  Signing keys and signature of a user (SecurityResource GET, /tn/{t}/subject/{s}/security, and
  KeysResource GET .../keys after new keys have been generated). Links are relative to
  /tn/{t}/subject/{s}/; uploading the signature is for tenant admins (tenantAdmin).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="subject.id" select="''"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="tenantAdmin" select="false()"/>

  <xsl:template name="page-title">Security</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="string($subject.id) != ''">
      <p>User: <b><xsl:value-of select="$subject.id"/></b></p>
    </xsl:if>
    <xsl:if test="ends-with(string($javax.servlet.forward.request_uri), '/keys')">
      <p class="message-info">New signing keys were generated.</p>
    </xsl:if>
    <p>Signature image:</p>
    <p><img src="signature" alt="No signature" style="max-width:100%"/></p>
    <ul>
      <xsl:if test="string($tenantAdmin) = 'true'">
        <li><a href="uploadsignature?edit=true">Upload or delete the signature</a></li>
      </xsl:if>
      <li><a href="keys">Generate new signing keys</a></li>
      <li><a href="profile?edit=true">Profile</a></li>
    </ul>
  </xsl:template>

</xsl:stylesheet>
