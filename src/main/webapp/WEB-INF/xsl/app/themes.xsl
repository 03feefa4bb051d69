<?xml version="1.0" encoding="UTF-8"?>
<!--
  Themes (ThemeFactoryResource GET, {o}/theme and {o}/app/{a}/theme). Attributes: the owner
  (com.galranex.forms.user.User), at application level the application
  (com.galranex.forms.user.Application) and obvefenUser (the global user: the system themes).
  Application themes are listed for an application, the user's themes otherwise. Each theme links
  to its edit page (theme/{id}?edit=true) and its download (theme/{id}: a zip of its files).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="obvefenUser" select="()"/>

  <xsl:template name="page-title">Themes</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="$com.galranex.forms.user.Application"/>
    <xsl:variable name="themes" select="if (exists($app)) then $app/themes else $com.galranex.forms.user.User/themes"/>
    <p>
      <xsl:value-of select="if (exists($app)) then concat('Themes of the application ', $app/@name) else 'My themes'"/>
    </p>
    <xsl:call-template name="theme-table">
      <xsl:with-param name="themes" select="$themes"/>
      <xsl:with-param name="id" select="'themes'"/>
      <xsl:with-param name="empty" select="'There are no themes yet.'"/>
    </xsl:call-template>
    <xsl:if test="exists($obvefenUser/themes)">
      <p>System themes</p>
      <xsl:call-template name="theme-table">
        <xsl:with-param name="themes" select="$obvefenUser/themes"/>
        <xsl:with-param name="id" select="'system-themes'"/>
      </xsl:call-template>
    </xsl:if>
    <p>
      <a href="theme?edit=true">Upload a theme</a>
      <xsl:text> | </xsl:text>
      <a href="{if (exists($app)) then '../../app' else 'app'}">Back to the applications</a>
    </p>
  </xsl:template>

  <xsl:template name="theme-table">
    <xsl:param name="themes"/>
    <xsl:param name="id"/>
    <xsl:param name="empty" select="''"/>
    <xsl:choose>
      <xsl:when test="empty($themes)"><p><xsl:value-of select="$empty"/></p></xsl:when>
      <xsl:otherwise>
        <table id="{$id}">
          <thead><tr><th>Theme</th><th>Description</th><th>Enabled</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$themes">
              <tr id="theme-{@id}">
                <td><a href="theme/{encode-for-uri(@id)}?edit=true"><xsl:value-of select="@name"/></a></td>
                <td><xsl:value-of select="@description"/></td>
                <td><xsl:value-of select="if (string(@enabled) = 'false') then 'No' else 'Yes'"/></td>
                <td><a href="theme/{encode-for-uri(@id)}">Download</a></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
