<?xml version="1.0" encoding="UTF-8"?>
<!--
  Submissions of a tenant in the current plan year (TenantSubmissionsResource GET,
  /tn/{t}/submissions, annual plans): obvefen.submissions.count (all), .countProd (production
  forms), slStartDate (plan start), cyStartDate (start of the current plan year) and the plan
  values a1 (submissions included), a2c (price of further submissions) and minAmount.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="obvefen.submissions.count" select="''"/>
  <xsl:param name="obvefen.submissions.countProd" select="''"/>
  <xsl:param name="slStartDate" select="''"/>
  <xsl:param name="cyStartDate" select="''"/>
  <xsl:param name="a1" select="''"/>
  <xsl:param name="a2c" select="''"/>
  <xsl:param name="minAmount" select="''"/>

  <xsl:template name="page-title">Submissions this plan year</xsl:template>

  <xsl:template name="page-content">
    <table id="submissions">
      <tr><th>Plan started</th><td><xsl:value-of select="$slStartDate"/></td></tr>
      <tr><th>Current plan year started</th><td><xsl:value-of select="$cyStartDate"/></td></tr>
      <tr><th>Submissions</th><td><xsl:value-of select="$obvefen.submissions.count"/></td></tr>
      <tr><th>Of production forms</th><td><xsl:value-of select="$obvefen.submissions.countProd"/></td></tr>
      <xsl:if test="string($a1) != ''">
        <tr><th>Submissions included</th><td><xsl:value-of select="$a1"/></td></tr>
      </xsl:if>
      <xsl:if test="string($a2c) != ''">
        <tr><th>Price of further submissions</th><td><xsl:value-of select="$a2c"/></td></tr>
      </xsl:if>
      <xsl:if test="string($minAmount) != ''">
        <tr><th>Minimum amount</th><td><xsl:value-of select="$minAmount"/></td></tr>
      </xsl:if>
    </table>
    <p><a href="manage">Manage tenant</a></p>
  </xsl:template>

</xsl:stylesheet>
