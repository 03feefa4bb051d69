<?xml version="1.0" encoding="UTF-8"?>
<!--
  Manage one user of a tenant (ManageSubjectResource GET, /tn/{t}/subject/{s}/manage).
  Attributes: subject.id, user.or.subject ("user" when the account is activated below
  /user/{id}, "subject" when below /subject/{id}), activationId (set while the account waits for
  activation) and enabledHasActivationId; the wizards are for administrators (obvefenAdmin) when
  not obvefen.standalone. Links are relative to /tn/{t}/subject/{s}/.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="subject.id" select="''"/>
  <xsl:param name="user.or.subject" select="'subject'"/>
  <xsl:param name="activationId" select="''"/>
  <xsl:param name="enabledHasActivationId" select="false()"/>
  <xsl:param name="obvefenAdmin" select="false()"/>
  <xsl:param name="obvefen.standalone" select="true()"/>

  <xsl:template name="page-title">Manage user</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="id" select="encode-for-uri(string($subject.id))"/>
    <p>User: <b><xsl:value-of select="$subject.id"/></b></p>
    <xsl:if test="string($activationId) != ''">
      <p id="activation">
        <xsl:value-of select="if (string($enabledHasActivationId) = 'true')
            then 'The account is enabled but has not been activated yet.'
            else 'The account has not been activated yet.'"/>
        <xsl:text> </xsl:text>
        <a href="{if (string($user.or.subject) = 'user') then concat('../../user/', $id, '/') else ''}activate/{encode-for-uri(string($activationId))}">Activate the account</a>
      </p>
    </xsl:if>
    <ul>
      <li><a href="profile?edit=true">Profile</a></li>
      <li><a href="uploadsignature?edit=true">Signature</a></li>
      <xsl:if test="string($obvefenAdmin) = 'true' and string($obvefen.standalone) = 'false'">
        <li><a href="wizards?edit=true">Wizards</a></li>
      </xsl:if>
      <li><a href="loginas">Log in as this user</a></li>
    </ul>
    <form method="post" action="./" onsubmit="return confirm('Delete this user?')">
      <input type="hidden" name="_method" value="DELETE"/>
      <input type="hidden" name="edit" value="true"/>
      <button type="submit">Delete the user</button>
    </form>
    <p><a href="../../user?letter=a">Back to the users</a></p>
  </xsl:template>

</xsl:stylesheet>
