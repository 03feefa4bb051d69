<?xml version="1.0" encoding="UTF-8"?>
<!--
  A user of a tenant (/tn/{t}/subject/{s}, SubjectResource; tenant admin). The subject arrives
  as com.obvefen.security.Subject (@id). Its pages are relative to subject/{s}; removing it is a
  POST of _method=DELETE and edit=true to subject/{s}, after which the resource shows the users.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.obvefen.security.Subject" select="()"/>
  <xsl:param name="subject.id" select="''"/>

  <xsl:template name="page-title">User</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="id" select="if (string($subject.id) != '') then string($subject.id)
        else string($com.obvefen.security.Subject/@id)"/>
    <xsl:variable name="href" select="concat('../subject/', encode-for-uri($id))"/>
    <p>
      <xsl:text>User </xsl:text>
      <xsl:value-of select="$id"/>
    </p>
    <p>
      <a href="{$href}/manage">Manage</a>
      <xsl:text> | </xsl:text>
      <a href="{$href}/profile?edit=true">Profile</a>
      <xsl:text> | </xsl:text>
      <a href="{$href}/security">Security</a>
      <xsl:text> | </xsl:text>
      <a href="{$href}/shared">Shared items</a>
    </p>
    <form method="post" action="{$href}" onsubmit="return confirm('Delete this user?')">
      <input type="hidden" name="_method" value="DELETE"/>
      <input type="hidden" name="edit" value="true"/>
      <p class="buttons"><button type="submit">Delete the user</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
