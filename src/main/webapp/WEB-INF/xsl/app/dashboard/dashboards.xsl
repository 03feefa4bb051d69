<?xml version="1.0" encoding="UTF-8"?>
<!--
  The dashboard menu (DashboardResource GET): dashboard.menu is a TreeNode element (name = application name) whose
  children are the dashboards (name, description = URL of the embedded dashboard form).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="dashboard.menu" select="()"/>

  <xsl:template name="page-title">Dashboards</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="menu" select="$dashboard.menu"/>
    <xsl:if test="exists($menu)"><p><xsl:value-of select="$menu/@name"/></p></xsl:if>
    <xsl:choose>
      <xsl:when test="empty($menu/children)"><p>There are no dashboards.</p></xsl:when>
      <xsl:otherwise>
        <ul class="dashboards">
          <xsl:for-each select="$menu/children">
            <li><a href="{@description}" target="dashboard"><xsl:value-of select="@name"/></a></li>
          </xsl:for-each>
        </ul>
        <iframe name="dashboard" style="width:100%;height:40em;border:0" title="Dashboard"></iframe>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
