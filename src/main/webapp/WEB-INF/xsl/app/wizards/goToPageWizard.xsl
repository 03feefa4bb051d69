<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Go to a web page" wizard (BasicWizardsResource GoToPage, GoToErrorPage): GET with edit=true shows it; the form posts the new settings as the JSON
  parameter "state" back to the same URL: {"formactionaux": the page's URL, "formactionWin": the window}.
  Plain form: the settings are edited as JSON text, prefilled from the form (or, with errorMode,
  error) action of com.galranex.forms.action.type.ActionType (the edited form or flow type) when
  it is already of this kind.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="com.galranex.forms.action.type.ActionType" select="()"/>
  <xsl:param name="errorMode" select="''"/>

  <xsl:variable name="container" select="$com.galranex.forms.action.type.ActionType"/>
  <xsl:variable name="action" select="if (string($errorMode) = 'true') then $container/errorAction else $container/formAction"/>
  <xsl:variable name="state">
    <xsl:choose>
      <xsl:when test="$action/@action = 'getAction'">
        <xsl:value-of select="concat('{&quot;formactionaux&quot;:&quot;', replace(replace(string($action/@url), '\\', '\\\\'), '&quot;', '\\&quot;'),
            '&quot;,&quot;formactionWin&quot;:&quot;', $action/@window, '&quot;}')"/>
      </xsl:when>
      <xsl:otherwise>{}</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Go to a web page</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <input type="hidden" name="edit" value="true"/>
      <label for="state">Settings (JSON)</label>
      <textarea id="state" name="state" rows="12"><xsl:value-of select="$state"/></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
