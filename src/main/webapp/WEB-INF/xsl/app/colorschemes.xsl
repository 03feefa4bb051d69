<?xml version="1.0" encoding="UTF-8"?>
<!--
  Styles (ColorSchemeFactoryResource GET, {o}/colorScheme and {o}/app/{a}/colorScheme): the
  styles of the application (com.galranex.forms.user.Application) when there is one, else of the
  user (com.galranex.forms.user.User). Each style links to its edit page (colorScheme/{id}?edit=true)
  and its download (colorScheme/{id}: a .style file). "New style" posts edit=true (no file), which
  creates a style with the default colours.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Styles</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="$com.galranex.forms.user.Application"/>
    <xsl:variable name="styles"
      select="if (exists($app)) then $app/colorSchemes else $com.galranex.forms.user.User/colorSchemes"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p>
      <xsl:value-of select="if (exists($app)) then concat('Styles of the application ', $app/@name) else 'My styles'"/>
    </p>
    <xsl:choose>
      <xsl:when test="empty($styles)"><p>There are no styles yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="styles">
          <thead><tr><th>Style</th><th>Description</th><th>Public</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$styles">
              <tr>
                <td><a href="colorScheme/{encode-for-uri(@id)}?edit=true"><xsl:value-of select="@name"/></a></td>
                <td><xsl:value-of select="@description"/></td>
                <td><xsl:value-of select="if (string(@public) = 'true') then 'Yes' else 'No'"/></td>
                <td><a href="colorScheme/{encode-for-uri(@id)}">Download</a></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <form method="post" action="colorScheme" class="buttons">
      <input type="hidden" name="edit" value="true"/>
      <button type="submit">New style</button>
    </form>
    <p>
      <a href="colorScheme?edit=true">Upload a style</a>
      <xsl:text> | </xsl:text>
      <a href="{if (exists($app)) then '../../app' else 'app'}">Back to the applications</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
