<?xml version="1.0" encoding="UTF-8"?>
<!--
  A user's profile (SubjectProfileResource GET edit=true, /tn/{t}/subject/{s}/profile).
  Attributes: profileUserId and profileFormUrl (the full profile form, embedded product form);
  for a tenant admin also profileRoles (comma-separated, without the admin roles), profileEnabled
  and profileMaxAttachmentSize. The form here posts, like that form, an XML document as the first part of a
  multipart POST to the same URL (XMLContentHandler): UserName, FirstName, LastName, EmailAddress,
  P1 (a new password), and from a tenant admin Role (the roles; none left: no roles but the admin
  roles), Enabled and MaxAttachmentSize (none: the default); other empty fields keep their stored
  value. The resource answers with an
  empty page.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="profileUserId" select="''"/>
  <xsl:param name="profileFormUrl" select="''"/>
  <xsl:param name="profileRoles" select="''"/>
  <xsl:param name="profileEnabled" select="''"/>
  <xsl:param name="profileMaxAttachmentSize" select="''"/>

  <xsl:template name="page-title">Profile</xsl:template>

  <xsl:template name="page-content">
    <p>User: <b><xsl:value-of select="$profileUserId"/></b></p>
    <form method="post" action="profile" onsubmit="return postXml(this)">
      <input type="hidden" name="UserName" value="{$profileUserId}"/>
      <p>Fields left empty keep their current value.</p>
      <label for="FirstName">First name</label>
      <input type="text" id="FirstName" name="FirstName" value=""/>
      <label for="LastName">Last name</label>
      <input type="text" id="LastName" name="LastName" value=""/>
      <label for="EmailAddress">Email address</label>
      <input type="text" id="EmailAddress" name="EmailAddress" value=""/>
      <label for="P1">New password</label>
      <input type="password" id="P1" name="P1" value="" autocomplete="new-password"/>
      <xsl:if test="string($profileEnabled) != ''">
        <label for="Role">Roles (separated by commas)</label>
        <input type="text" id="Role" name="Role" value="{$profileRoles}"/>
        <label for="Enabled">Enabled</label>
        <select id="Enabled" name="Enabled">
          <option value="true">
            <xsl:if test="string($profileEnabled) = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:text>Yes</xsl:text>
          </option>
          <option value="false">
            <xsl:if test="string($profileEnabled) != 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:text>No</xsl:text>
          </option>
        </select>
        <label for="MaxAttachmentSize">Maximum attachment size (bytes; empty: the default)</label>
        <input type="text" id="MaxAttachmentSize" name="MaxAttachmentSize" value="{$profileMaxAttachmentSize}"/>
      </xsl:if>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="xml-post-script"/>
    <xsl:if test="string($profileFormUrl) != ''">
      <script type="text/javascript" src="{$profileFormUrl}"></script>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
