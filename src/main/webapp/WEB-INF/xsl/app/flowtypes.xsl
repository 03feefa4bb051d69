<?xml version="1.0" encoding="UTF-8"?>
<!--
  The flows of an application (FlowTypeFactoryResource GET, {o}/app/{a}/flowtype). The
  application (com.galranex.forms.user.Application) holds one flowTypes wrapper per flow, whose
  flowType child is the flow type (@id, @name, @description, @deployState). Links are relative to
  the list: flowtype/{ft} (POST) starts a new flow, flowtype/{ft}?edit=true downloads the flow zip, and
  DELETE removes it; share, locale (translations) and thumbnail are pages below it. "New flow" posts edit=true without a file, which adds an empty flow type and opens it in the designer.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="template-app-name" select="''"/>

  <xsl:template name="page-title">Flows</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="$com.galranex.forms.user.Application"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p>
      <xsl:text>Flows of the application </xsl:text>
      <xsl:value-of select="$app/@name"/>
      <xsl:if test="string($template-app-name) != ''"> (installed from a template)</xsl:if>
    </p>
    <xsl:variable name="types" select="$app/flowTypes/flowType"/>
    <xsl:choose>
      <xsl:when test="empty($types)"><p>There are no flows yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="flowtypes">
          <thead><tr><th>Flow</th><th>Description</th><th>State</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$types">
              <xsl:variable name="href" select="concat('flowtype/', encode-for-uri(@id))"/>
              <tr>
                <td>
                  <form method="post" action="{$href}" style="display:inline">
                    <button type="submit"><xsl:value-of select="@name"/></button>
                  </form>
                </td>
                <td><xsl:value-of select="@description"/></td>
                <td><xsl:value-of select="@deployState"/></td>
                <td>
                  <form method="post" action="{$href}" style="display:inline">
                    <input type="hidden" name="edit" value="true"/>
                    <button type="submit">Edit</button>
                  </form>
                  <xsl:text> </xsl:text>
                  <a href="{$href}?edit=true">Download</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/share">Share</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/locale?edit=true&amp;backlink=../../flowtype">Translations</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/thumbnail?edit=true">Thumbnail</a>
                  <form method="post" action="{$href}/copy" style="display:inline">
                    <input type="hidden" name="edit" value="true"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Copy</button>
                  </form>
                  <form method="post" action="{$href}" style="display:inline"
                        onsubmit="return confirm('Delete this flow?')">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Delete</button>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <form method="post" action="flowtype" class="buttons">
      <input type="hidden" name="edit" value="true"/>
      <button type="submit">New flow</button>
    </form>
    <p>
      <a href="flowtype?edit=true">Upload a flow</a>
      <xsl:text> | </xsl:text>
      <a href="formtype">Forms</a>
      <xsl:text> | </xsl:text>
      <a href="../{encode-for-uri($app/@id)}?edit=true">Application settings</a>
      <xsl:text> | </xsl:text>
      <a href="../../app">Back to the applications</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
