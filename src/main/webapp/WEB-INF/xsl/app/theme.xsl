<?xml version="1.0" encoding="UTF-8"?>
<!--
  Edit a theme (ThemeResource GET edit=true, {o}[/app/{a}]/theme/{id}): the theme is
  com.galranex.forms.user.Theme. Posts multipart to {id}?edit=true: theme-name, theme-desc,
  theme-enabled (present = enabled), an optional new theme-file (zip) and action=Update (any other
  action goes back to the list). Delete is DELETE edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Theme" select="()"/>

  <xsl:template name="page-title">Theme</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="theme" select="$com.galranex.forms.user.Theme"/>
    <form method="post" action="{encode-for-uri($theme/@id)}?edit=true" enctype="multipart/form-data">
      <label for="theme-name">Name</label>
      <input type="text" id="theme-name" name="theme-name" value="{$theme/@name}"/>
      <label for="theme-desc">Description</label>
      <input type="text" id="theme-desc" name="theme-desc" value="{$theme/@description}"/>
      <label for="theme-enabled">Enabled</label>
      <input type="checkbox" id="theme-enabled" name="theme-enabled" value="true">
        <xsl:if test="string($theme/@enabled) != 'false'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input>
      <label for="theme-file">New theme file (zip)</label>
      <input type="file" id="theme-file" name="theme-file"/>
      <p class="buttons">
        <button type="submit" name="action" value="Update">Update</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
    <form method="post" action="{encode-for-uri($theme/@id)}?edit=true" class="buttons">
      <input type="hidden" name="_method" value="DELETE"/>
      <button type="submit">Delete</button>
    </form>
    <p><a href="../theme">Back to the themes</a></p>
  </xsl:template>

</xsl:stylesheet>
