<?xml version="1.0" encoding="UTF-8"?>
<!--
  Application templates (ApplicationTemplatesResource GET, {o}/templates): templates.user is the
  templates user, whose applications are the templates. "Install" is ApplicationFactoryResource
  PUT edit=true&templateId= at {o}/app, which copies the template and opens its forms.

  The same view is the new-form wizard of an application (FormTemplatesResource GET,
  {o}/app/{a}/formtemplates, with the parameter "a", the application): obvefenTemplates are the
  tenant's form templates shown in the wizard (FormTemplate elements with @id, @name,
  @description). "Use" POSTs state={"templateId": id} to formtemplates, which makes a form type
  of the template and opens the designer on it; without a template id, a new empty form type.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="templates.user" select="()"/>
  <xsl:param name="obvefenTemplates" select="()"/>
  <xsl:param name="a" select="''"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($a) != '') then 'New form' else 'Application templates'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="string($a) != ''">
        <xsl:call-template name="form-wizard"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="application-templates"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="form-wizard">
    <table id="form-templates">
      <thead><tr><th>Template</th><th>Description</th><th></th></tr></thead>
      <tbody>
        <tr>
          <td>Blank form</td>
          <td></td>
          <td>
            <form method="post" action="formtemplates">
              <input type="hidden" name="state" value="{{}}"/>
              <button type="submit">Use</button>
            </form>
          </td>
        </tr>
        <xsl:for-each select="$obvefenTemplates">
          <tr id="template-{@id}">
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="@description"/></td>
            <td>
              <form method="post" action="formtemplates">
                <input type="hidden" name="state" value="{{&quot;templateId&quot;:&quot;{@id}&quot;}}"/>
                <button type="submit">Use</button>
              </form>
            </td>
          </tr>
        </xsl:for-each>
      </tbody>
    </table>
    <p><a href="formtype">Back to the forms</a></p>
  </xsl:template>

  <xsl:template name="application-templates">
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
