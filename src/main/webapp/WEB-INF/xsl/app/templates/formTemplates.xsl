<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenant's form templates (FormTemplatesResource GET without a user,
  /tn/{t}/subject/{s}/formTemplates?tag=|category=&start=&limit=). Attribute: templates
  (FormTemplate elements with @id, @name, @description, @showInWizard). Each template is offered
  in the new-form wizard or not (PUT showInWizard=true|false on formTemplates/{id}) and can be
  deleted (DELETE on formTemplates/{id}); both come back to this page. Links are relative to
  .../subject/{s}/formTemplates.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="templates" select="()"/>
  <xsl:param name="tag" select="''"/>
  <xsl:param name="category" select="''"/>

  <xsl:template name="page-title">Form templates</xsl:template>

  <xsl:template name="page-content">
    <p>
      <a href="formTemplates">All</a>
      <xsl:text> | </xsl:text>
      <a href="formTemplateCategories">Categories</a>
      <xsl:text> | </xsl:text>
      <a href="formTemplateTags">Tags</a>
    </p>
    <xsl:choose>
      <xsl:when test="empty($templates)">
        <p id="no-templates">No form templates yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="templates">
          <thead>
            <tr><th>Template</th><th>Description</th><th>In the new-form wizard</th><th></th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$templates">
              <xsl:variable name="shown" select="string(@showInWizard) = 'true'"/>
              <tr id="template-{@id}">
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@description"/></td>
                <td>
                  <form method="post" action="formTemplates/{@id}">
                    <input type="hidden" name="_method" value="PUT"/>
                    <input type="hidden" name="showInWizard" value="{not($shown)}"/>
                    <xsl:call-template name="filters"/>
                    <xsl:value-of select="if ($shown) then 'Yes ' else 'No '"/>
                    <button type="submit"><xsl:value-of select="if ($shown) then 'Hide' else 'Show'"/></button>
                  </form>
                </td>
                <td>
                  <form method="post" action="formTemplates/{@id}">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <xsl:call-template name="filters"/>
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

  <!-- the list shown comes back after a change -->
  <xsl:template name="filters">
    <xsl:call-template name="hidden">
      <xsl:with-param name="name" select="'tag'"/>
      <xsl:with-param name="value" select="$tag"/>
    </xsl:call-template>
    <xsl:call-template name="hidden">
      <xsl:with-param name="name" select="'category'"/>
      <xsl:with-param name="value" select="$category"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
