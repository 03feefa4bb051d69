<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant's control templates (Control2TemplatesResource GET, /tn/{t}/subject/{s}/control2Templates
  ?tag=|category=&open=&start=&limit=, and .../form/{f}/controltemplates for the designer's
  palette). Attribute: templates (ControlTemplate elements with @id, @name, @description,
  @displayType). A tenant admin may delete one (DELETE on control2Templates/{id}; back to this
  list). Links are relative to .../subject/{s}/control2Templates.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="templates" select="()"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Control templates</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p>
      <a href="control2Templates">All</a>
      <xsl:text> | </xsl:text>
      <a href="controlTemplateCategories">Categories</a>
      <xsl:text> | </xsl:text>
      <a href="controlTemplateTags">Tags</a>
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
                  <form method="post" action="control2Templates/{@id}">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <button type="submit">Delete</button>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
