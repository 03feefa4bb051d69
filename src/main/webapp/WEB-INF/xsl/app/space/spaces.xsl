<?xml version="1.0" encoding="UTF-8"?>
<!--
  The spaces (portals) of a user (SpaceFactoryResource GET, {o}/space). The owner arrives as the
  User element: its "spaces" children are the spaces (@id, @name). Links are relative to
  {o}/space: space/{s} opens a space (SpaceResource GET), space/{s}?edit=true edits it, a POST of
  _method=DELETE to space/{s} removes it; "New space" is space?edit=true (newspace.xsl).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Spaces</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="user" select="$com.galranex.forms.user.User"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:choose>
      <xsl:when test="empty($user/spaces)">
        <p id="no-spaces">There are no spaces yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="spaces">
          <thead>
            <tr><th>Space</th><th>Id</th><th>Actions</th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$user/spaces">
              <xsl:variable name="href" select="concat('space/', encode-for-uri(@id))"/>
              <tr id="space-{@id}">
                <td><a href="{$href}"><xsl:value-of select="if (string(@name) != '') then @name else @id"/></a></td>
                <td><xsl:value-of select="@id"/></td>
                <td>
                  <a href="{$href}?edit=true">Edit</a>
                  <form method="post" action="{$href}" style="display:inline"
                        onsubmit="return confirm('Delete this space?')">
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
    <p class="buttons">
      <a href="space?edit=true">New space</a>
      <xsl:text> | </xsl:text>
      <a href="app">Applications</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
