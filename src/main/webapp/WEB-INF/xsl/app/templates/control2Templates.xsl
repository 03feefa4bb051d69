<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant's control templates (Control2TemplatesResource GET, /tn/{t}/subject/{s}/control2Templates
  ?tag=|category=&open=&start=&limit=, and .../form/{f}/controltemplates for the designer's
  palette). Attribute: templates (ControlTemplate elements with @id, @name, @description,
  @displayType). A tenant admin (tenantAdmin, Scopes.adminRoles) may delete one (DELETE on
  control2Templates/{id}; back to this list). Links lead to the signed-in user's
  /tn/{t}/subject/{s}/... pages, wherever the page is shown.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="templates" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="tenantAdmin" select="false()"/>
  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>
  <xsl:param name="currentUser" select="()"/>

  <xsl:variable name="subject-url" select="concat($context-path, '/web/tn/',
      encode-for-uri($com.galranex.forms.user.Tenant/@id), '/subject/', encode-for-uri($currentUser/@id), '/')"/>

  <xsl:template name="page-title">Control templates</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p>
      <a href="{$subject-url}control2Templates">All</a>
      <xsl:text> | </xsl:text>
      <a href="{$subject-url}controlTemplateCategories">Categories</a>
      <xsl:text> | </xsl:text>
      <a href="{$subject-url}controlTemplateTags">Tags</a>
    </p>
    <xsl:choose>
      <xsl:when test="empty($templates)">
        <p id="no-templates">No control templates yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="templates">
          <thead>
            <tr><th>Template</th><th>Description</th><th>Control</th><th></th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$templates">
              <tr id="template-{@id}">
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@description"/></td>
                <td><xsl:value-of select="@displayType"/></td>
                <td>
                  <xsl:if test="string($tenantAdmin) = 'true'">
                    <form method="post" action="{$subject-url}control2Templates/{@id}">
                      <input type="hidden" name="_method" value="DELETE"/>
                      <button type="submit">Delete</button>
                    </form>
                  </xsl:if>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
