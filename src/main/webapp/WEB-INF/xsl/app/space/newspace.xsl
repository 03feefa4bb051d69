<?xml version="1.0" encoding="UTF-8"?>
<!--
  Create a space (SpaceFactoryResource GET edit=true, {o}/space?edit=true; shown again with
  message-error when the id is missing, not valid or taken). The POST to {o}/space carries
  edit=true, action=Create, space-id (a letter first, US ASCII letters and digits, at most 16) and
  space-name (at most 50; the id when empty); the resource then redirects to the space list.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>
  <xsl:param name="space-id" select="''"/>
  <xsl:param name="space-name" select="''"/>

  <xsl:template name="page-title">New space</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="space">
      <input type="hidden" name="edit" value="true"/>
      <input type="hidden" name="action" value="Create"/>
      <label for="space-id">Space id</label>
      <input type="text" id="space-id" name="space-id" maxlength="16" value="{$space-id}" required="required"/>
      <label for="space-name">Name</label>
      <input type="text" id="space-name" name="space-name" maxlength="50" value="{$space-name}"/>
      <p class="buttons">
        <button type="submit">Create</button>
        <xsl:text> </xsl:text>
        <a href="space">Cancel</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
