<?xml version="1.0" encoding="UTF-8"?>
<!--
  The body of the mail sent when an account is activated (ActivationResource.emailActivationMessage):
  an HTML fragment with userid (id, or id@tenant), useremail and obvefen.product.name.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no"/>

  <xsl:param name="userid" select="''"/>
  <xsl:param name="useremail" select="''"/>
  <xsl:param name="obvefen.product.name" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="product" select="if (string($obvefen.product.name) != '')
        then string($obvefen.product.name) else 'Obvefen'"/>
    <p>Thank you for trying <xsl:value-of select="$product"/>. Your account has been activated.</p>
    <p>
      <xsl:text>Your user name is: </xsl:text>
      <b><xsl:value-of select="$userid"/></b>
      <xsl:if test="string($useremail) != ''">
        <br/>
        <xsl:text>Your email address is: </xsl:text>
        <xsl:value-of select="$useremail"/>
      </xsl:if>
    </p>
    <p>You can sign in and start using your account immediately.</p>
  </xsl:template>

</xsl:stylesheet>
