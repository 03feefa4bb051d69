<?xml version="1.0" encoding="UTF-8"?>
<!--
  Edit an application (ApplicationResource GET edit=true, {o}/app/{a}). Attributes:
  com.galranex.forms.user.Application.original (the application of the URL, the one updated),
  com.galranex.forms.user.User (owner) and obvefenUser (the global user, whose themes every
  application may use). The form is ApplicationResource PUT action=Update: name, description,
  theme (theme id), colorScheme (style id, empty for none), formActionBaseURL, docActionBaseURL
  and dest (where to go afterwards). Links are relative to {o}/app/{a}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Application.original" select="()"/>
  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="obvefenUser" select="()"/>

  <xsl:template name="page-title">Application</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="($com.galranex.forms.user.Application.original,
                                      $com.galranex.forms.user.Application)[1]"/>
    <xsl:variable name="user" select="$com.galranex.forms.user.User"/>
    <xsl:variable name="id" select="encode-for-uri($app/@id)"/>
    <xsl:variable name="themeId" select="string($app/theme/@id)"/>
    <form method="post" action="{$id}">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="action" value="Update"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="name" value="{$app/@name}"/>
      <label for="description">Description</label>
      <textarea id="description" name="description" rows="3"><xsl:value-of select="$app/@description"/></textarea>
      <label for="theme">Theme</label>
      <select id="theme" name="theme">
        <option value="">(unchanged)</option>
        <xsl:for-each select="$app/themes, $user/themes, $obvefenUser/themes">
          <option value="{@id}">
            <xsl:if test="string(@id) = $themeId"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="@name"/>
          </option>
        </xsl:for-each>
      </select>
      <label for="colorScheme">Style</label>
      <select id="colorScheme" name="colorScheme">
        <option value="">(none)</option>
        <xsl:for-each select="$app/colorSchemes, $user/colorSchemes">
          <option value="{@id}">
            <xsl:if test="string(@id) = string($app/@colorScheme)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="@name"/>
          </option>
        </xsl:for-each>
      </select>
      <label for="formActionBaseURL">Form action base URL</label>
      <input type="text" id="formActionBaseURL" name="formActionBaseURL" value="{$app/@formActionBaseURL}"/>
      <label for="docActionBaseURL">Document action base URL</label>
      <input type="text" id="docActionBaseURL" name="docActionBaseURL" value="{$app/@docActionBaseURL}"/>
      <label for="dest">Afterwards go to</label>
      <select id="dest" name="dest">
        <option value="">the applications</option>
        <option value="forms">the forms</option>
        <option value="flows">the flows</option>
        <option value="schemas">the schemas</option>
        <option value="themes">the themes</option>
      </select>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p>
      <a href="{$id}/formtype">Forms</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}/theme">Themes</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}/colorScheme">Styles</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}/schema">Schemas</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}/script?edit=true">Script</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}">Download</a>
      <xsl:text> | </xsl:text>
      <a href="../app">Back to the applications</a>
    </p>
    <form method="post" action="{$id}" onsubmit="return confirm('Delete this application and its forms?')">
      <input type="hidden" name="_method" value="DELETE"/>
      <button type="submit">Delete the application</button>
    </form>
  </xsl:template>

</xsl:stylesheet>
