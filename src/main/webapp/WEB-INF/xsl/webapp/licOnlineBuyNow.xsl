<?xml version="1.0" encoding="UTF-8"?>
<!--
  Buy a hosted (SaaS) plan online (CloudBuyNowResource GET, [/tn/{t}]/billing/buynow). Attributes:
  slPlan (the tenant's paid plan) or, in a trial, slEnd (the trial's end); saaSBuyNowForm (the
  embedded buy-now form of the product, with the tenant's billing figures); backLink, backLinkText.
  The form posts its XML to billing/buynow, which asks the billing service; nothing is bought here.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="slPlan" select="''"/>
  <xsl:param name="slEnd" select="''"/>
  <xsl:param name="saaSBuyNowForm" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkText" select="''"/>

  <xsl:template name="page-title">Buy now</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="string($slPlan) != ''">
        <p id="plan">Your plan: <xsl:value-of select="$slPlan"/></p>
      </xsl:when>
      <xsl:when test="string($slEnd) != ''">
        <p id="plan">Your trial ends on <xsl:value-of select="$slEnd"/>.</p>
      </xsl:when>
      <xsl:otherwise>
        <p id="plan">This tenant has no hosted licence.</p>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:if test="string($saaSBuyNowForm) != ''">
      <script type="text/javascript" src="{$saaSBuyNowForm}"></script>
    </xsl:if>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="$backLinkText"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
