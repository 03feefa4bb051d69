<?xml version="1.0" encoding="UTF-8"?>
<!--
  The applications of a user (ApplicationFactoryResource GET, {o}/app; also after a failed link
  with message-error). The user (owner) arrives as a User element: its "applications" children
  are the applications (@id, @name, @description, @virtual). Links are relative to {o}/app.
  "New" posts edit=true to {o}/app, which creates an application and shows newapplication.xsl.
  Further links: the owner's spaces ({o}/space), the tenant's gallery, and the signed-in user's
  (currentUser) form and control templates, shared items and, for a publisher, the designers.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="currentUser" select="()"/>
  <xsl:param name="obvefenPublisher" select="false()"/>

  <xsl:template name="page-title">Applications</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="user" select="$com.galranex.forms.user.User"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p>
      <xsl:text>Applications of </xsl:text>
      <xsl:value-of select="if (string($user/@name) != '') then $user/@name else $user/@id"/>
    </p>
    <xsl:choose>
      <xsl:when test="empty($user/applications)">
        <p id="no-applications">There are no applications yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="applications">
          <thead>
            <tr><th>Application</th><th>Description</th><th>Actions</th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$user/applications">
              <xsl:variable name="href" select="concat('app/', encode-for-uri(@id))"/>
              <tr id="app-{@id}">
                <td>
                  <a href="{$href}/formtype"><xsl:value-of select="@name"/></a>
                  <xsl:if test="string(@virtual) = 'true'"> (linked)</xsl:if>
                </td>
                <td><xsl:value-of select="@description"/></td>
                <td>
                  <a href="{$href}?edit=true">Edit</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}">Download</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/theme">Themes</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/colorScheme">Styles</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/schema">Schemas</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/script?edit=true">Script</a>
                  <form method="post" action="{$href}" style="display:inline"
                        onsubmit="return confirm('Delete this application and its forms?')">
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
    <form method="post" action="app" class="buttons">
      <input type="hidden" name="edit" value="true"/>
      <button type="submit" name="new" value="true">New application</button>
    </form>
    <p>
      <a href="app?edit=true">Upload an application</a>
      <xsl:text> | </xsl:text>
      <a href="app?edit=true&amp;link=true">Link an application</a>
      <xsl:text> | </xsl:text>
      <a href="templates">Application templates</a>
    </p>
    <p>
      <a href="theme">My themes</a>
      <xsl:text> | </xsl:text>
      <a href="colorScheme">My styles</a>
      <xsl:text> | </xsl:text>
      <a href="schema">Tenant schemas</a>
    </p>
    <!-- the signed-in user's own pages below /tn/{t}/subject/{s} -->
    <xsl:variable name="subject" select="concat('../../subject/', encode-for-uri($currentUser/@id), '/')"/>
    <p id="more-links">
      <a href="space">Spaces</a>
      <xsl:text> | </xsl:text>
      <a href="../../gallery">Template gallery</a>
      <xsl:if test="exists($currentUser)">
        <xsl:text> | </xsl:text>
        <a href="{$subject}formTemplates">Form templates</a>
        <xsl:text> | </xsl:text>
        <a href="{$subject}control2Templates">Control templates</a>
        <xsl:text> | </xsl:text>
        <a href="{$subject}shared">Shared items</a>
        <xsl:if test="string($obvefenPublisher) = 'true'">
          <xsl:text> | </xsl:text>
          <a href="{$subject}publisher">Designers (publish their forms)</a>
        </xsl:if>
      </xsl:if>
    </p>
  </xsl:template>

</xsl:stylesheet>
