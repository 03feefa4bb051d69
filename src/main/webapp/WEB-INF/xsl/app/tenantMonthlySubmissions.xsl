<?xml version="1.0" encoding="UTF-8"?>
<!--
  Submissions per month of a tenant (TenantSubmissionsResource GET, /tn/{t}/submissions, monthly
  plans). Index-aligned sequences of strings, one per month: obvefen.submissions.count (all),
  .countProd (production forms), .month and .year; backLink.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="obvefen.submissions.count" select="()"/>
  <xsl:param name="obvefen.submissions.countProd" select="()"/>
  <xsl:param name="obvefen.submissions.month" select="()"/>
  <xsl:param name="obvefen.submissions.year" select="()"/>
  <xsl:param name="backLink" select="''"/>

  <xsl:template name="page-title">Submissions per month</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="empty($obvefen.submissions.month)"><p>There are no submissions yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="submissions">
          <thead><tr><th>Month</th><th>Submissions</th><th>Of production forms</th></tr></thead>
          <tbody>
            <xsl:for-each select="$obvefen.submissions.month">
              <xsl:variable name="i" select="position()"/>
              <tr>
                <td><xsl:value-of select="concat($obvefen.submissions.year[$i], '-', .)"/></td>
                <td><xsl:value-of select="$obvefen.submissions.count[$i]"/></td>
                <td><xsl:value-of select="$obvefen.submissions.countProd[$i]"/></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <p><a href="manage">Manage tenant</a></p>
  </xsl:template>

</xsl:stylesheet>
