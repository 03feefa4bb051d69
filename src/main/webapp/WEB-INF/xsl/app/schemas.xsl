<?xml version="1.0" encoding="UTF-8"?>
<!--
  XML schemas: of an application (SchemaFactoryResource GET, {o}/app/{a}/schema: sc-name, sc-id
  and the application com.galranex.forms.user.Application) or of the tenant
  (GlobalSchemaFactoryResource GET, {o}/schema: sc-name, sc-user = the tenant admin user holding
  the tenant's schemas, global=true). A schema is a SchemaWrapper element: @id and
  metadata/@name, @description, @fileName. Links are relative to the list.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="sc-name" select="''"/>
  <xsl:param name="sc-user" select="()"/>
  <xsl:param name="global" select="false()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Schemas</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="isGlobal" select="string($global) = 'true'"/>
    <xsl:variable name="schemas"
      select="if ($isGlobal) then $sc-user/schemas else $com.galranex.forms.user.Application/schemas"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p>Schemas of <xsl:value-of select="$sc-name"/></p>
    <xsl:choose>
      <xsl:when test="empty($schemas)"><p>There are no schemas yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="schemas">
          <thead><tr><th>Schema</th><th>Description</th><th>File</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$schemas">
              <xsl:variable name="href" select="concat('schema/', encode-for-uri(@id))"/>
              <tr>
                <td><a href="{$href}?edit=true"><xsl:value-of select="metadata/@name"/></a></td>
                <td><xsl:value-of select="metadata/@description"/></td>
                <td><xsl:value-of select="metadata/@fileName"/></td>
                <td>
                  <a href="{$href}">Download</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/configure">Configure</a>
                  <xsl:if test="not($isGlobal)">
                    <form method="post" action="{$href}" style="display:inline"
                          onsubmit="return confirm('Delete this schema?')">
                      <input type="hidden" name="_method" value="DELETE"/>
                      <xsl:text> </xsl:text>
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
    <p>
      <a href="schema?edit=true">Upload a schema</a>
      <xsl:text> | </xsl:text>
      <a href="{if ($isGlobal) then 'app' else '../../app'}">Back to the applications</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
