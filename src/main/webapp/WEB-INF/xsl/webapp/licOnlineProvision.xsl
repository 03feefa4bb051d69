<?xml version="1.0" encoding="UTF-8"?>
<!--
  Change a tenant's hosted (SaaS) licence (CloudProvisionResource GET, [/tn/{t}]/billing/provision).
  Attributes: slPlan (the tenant's plan) or, in a trial, slEnd (the trial's end); saaSProvisionForm
  (the embedded provisioning form of the product); backLink, backLinkText. The form posts its XML
  (Tenant, SaaSPlan, ExpirationDate, MCU, MNU, MF, MS, ...) to billing/provision (administrators).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="slPlan" select="''"/>
  <xsl:param name="slEnd" select="''"/>
  <xsl:param name="saaSProvisionForm" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkText" select="''"/>

  <xsl:template name="page-title">Provision</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="string($slPlan) != ''">
        <p id="plan">Plan: <xsl:value-of select="$slPlan"/></p>
      </xsl:when>
      <xsl:when test="string($slEnd) != ''">
        <p id="plan">Trial, ends on <xsl:value-of select="$slEnd"/>.</p>
      </xsl:when>
      <xsl:otherwise>
        <p id="plan">This tenant has no hosted licence.</p>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:if test="string($saaSProvisionForm) != ''">
      <script type="text/javascript" src="{$saaSProvisionForm}"></script>
    </xsl:if>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="$backLinkText"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
