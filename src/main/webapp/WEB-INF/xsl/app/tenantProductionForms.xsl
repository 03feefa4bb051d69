<?xml version="1.0" encoding="UTF-8"?>
<!--
  The forms and flows of a tenant in production (TenantProductionFormsResource GET,
  /tn/{t}/productionforms). Index-aligned sequences of strings, one per form:
  obvefen.productionforms.name, .link (the forms of its application; empty when the caller may not
  open it), .ulink (POST: back to development; the page is then shown again), .owner, .tenant, .updated; with
  obvefen.productionforms.count, .max and (standalone) .global.count, and backLink.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="obvefen.productionforms.name" select="()"/>
  <xsl:param name="obvefen.productionforms.link" select="()"/>
  <xsl:param name="obvefen.productionforms.ulink" select="()"/>
  <xsl:param name="obvefen.productionforms.owner" select="()"/>
  <xsl:param name="obvefen.productionforms.tenant" select="()"/>
  <xsl:param name="obvefen.productionforms.updated" select="()"/>
  <xsl:param name="obvefen.productionforms.count" select="''"/>
  <xsl:param name="obvefen.productionforms.max" select="''"/>
  <xsl:param name="obvefen.productionforms.global.count" select="''"/>
  <xsl:param name="backLink" select="''"/>

  <xsl:template name="page-title">Production forms</xsl:template>

  <xsl:template name="page-content">
    <p>
      <xsl:value-of select="concat('Forms and flows in production: ', $obvefen.productionforms.count,
                                   ' (at most ', $obvefen.productionforms.max, ')')"/>
      <xsl:if test="string($obvefen.productionforms.global.count) != ''">
        <xsl:value-of select="concat('; on the server: ', $obvefen.productionforms.global.count)"/>
      </xsl:if>
    </p>
    <xsl:if test="exists($obvefen.productionforms.name)">
      <table id="production-forms">
        <thead><tr><th>Name</th><th>Owner</th><th>Tenant</th><th>Updated</th><th></th></tr></thead>
        <tbody>
          <xsl:for-each select="$obvefen.productionforms.name">
            <xsl:variable name="i" select="position()"/>
            <xsl:variable name="link" select="string($obvefen.productionforms.link[$i])"/>
            <xsl:variable name="ulink" select="string($obvefen.productionforms.ulink[$i])"/>
            <tr>
              <td>
                <xsl:choose>
                  <xsl:when test="$link != ''"><a href="{$link}"><xsl:value-of select="."/></a></xsl:when>
                  <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="$obvefen.productionforms.owner[$i]"/></td>
              <td><xsl:value-of select="$obvefen.productionforms.tenant[$i]"/></td>
              <td><xsl:value-of select="$obvefen.productionforms.updated[$i]"/></td>
              <td>
                <xsl:if test="$ulink != ''">
                  <form method="post" action="{$ulink}" onsubmit="return postXml(this, 'productionforms')">
                    <button type="submit">Back to development</button>
                  </form>
                </xsl:if>
              </td>
            </tr>
          </xsl:for-each>
        </tbody>
      </table>
    </xsl:if>
    <xsl:call-template name="xml-post-script"/>
    <p><a href="manage">Manage tenant</a></p>
  </xsl:template>

</xsl:stylesheet>
