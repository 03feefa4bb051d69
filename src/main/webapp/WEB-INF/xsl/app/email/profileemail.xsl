<?xml version="1.0" encoding="UTF-8"?>
<!--
  The body of the mail sent when a user changes the profile
  (SubjectProfileResource.emailProfileMessage): an HTML fragment with actionDescription and user,
  the user as a document whose root element is the User.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no"/>

  <xsl:param name="actionDescription" select="''"/>
  <xsl:param name="user" select="()"/>

  <xsl:template match="/">
    <xsl:variable name="u" select="($user/descendant-or-self::*)[1]"/>
    <p><xsl:value-of select="$actionDescription"/></p>
    <table>
      <tr><td>User</td><td><xsl:value-of select="$u/@id"/></td></tr>
      <xsl:if test="string($u/@name) != ''">
        <tr><td>Name</td><td><xsl:value-of select="$u/@name"/></td></tr>
      </xsl:if>
      <xsl:if test="string($u/@edition) != ''">
        <tr><td>Edition</td><td><xsl:value-of select="$u/@edition"/></td></tr>
      </xsl:if>
      <tr><td>Applications</td><td><xsl:value-of select="count($u/applications)"/></td></tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
