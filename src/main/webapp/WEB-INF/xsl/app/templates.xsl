<?xml version="1.0" encoding="UTF-8"?>
<!--
  Application templates (ApplicationTemplatesResource GET, {o}/templates): templates.user is the
  templates user, whose applications are the templates. "Install" is ApplicationFactoryResource
  PUT edit=true&templateId= at {o}/app, which copies the template and opens its forms.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="templates.user" select="()"/>

  <xsl:template name="page-title">Application templates</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="empty($templates.user/applications)">
        <p>No application templates are available.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="templates">
          <thead><tr><th>Template</th><th>Description</th><th></th></tr></thead>
          <tbody>
            <xsl:for-each select="$templates.user/applications">
              <tr>
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@description"/></td>
                <td>
                  <form method="post" action="app">
                    <input type="hidden" name="_method" value="PUT"/>
                    <input type="hidden" name="edit" value="true"/>
                    <input type="hidden" name="templateId" value="{@id}"/>
                    <button type="submit">Install</button>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <p><a href="app">Back to the applications</a></p>
  </xsl:template>

</xsl:stylesheet>
