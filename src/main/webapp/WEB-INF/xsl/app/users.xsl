<?xml version="1.0" encoding="UTF-8"?>
<!--
  The users of a tenant (UserFactoryResource GET, [/tn/{t}]/user?letter=). Attributes:
  com.galranex.forms.user.Users (user ids, strings), obvefen.in.letter, tenant.admin.user (the
  tenant admin's id, who cannot be deleted here), and with the built-in user store
  obvefen.security.info.provider, obvefen.num.users, obvefen.max.users, obvefen.max.users.reached.
  message / message-error come back as parameters (UploadSignatureResource). A user's pages are
  below subject/{id}; deleting is DELETE edit=true on subject/{id}/.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Users" select="()"/>
  <xsl:param name="obvefen.in.letter" select="''"/>
  <xsl:param name="tenant.admin.user" select="''"/>
  <xsl:param name="obvefen.security.info.provider" select="false()"/>
  <xsl:param name="obvefen.num.users" select="''"/>
  <xsl:param name="obvefen.max.users" select="''"/>
  <xsl:param name="obvefen.max.users.reached" select="false()"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Users</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="builtIn" select="string($obvefen.security.info.provider) = 'true'"/>
    <xsl:variable name="full" select="string($obvefen.max.users.reached) = 'true'"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p id="letters">
      <xsl:for-each select="('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z')">
        <xsl:choose>
          <xsl:when test=". = lower-case(string($obvefen.in.letter))"><b><xsl:value-of select="upper-case(.)"/></b></xsl:when>
          <xsl:otherwise><a href="user?letter={.}"><xsl:value-of select="upper-case(.)"/></a></xsl:otherwise>
        </xsl:choose>
        <xsl:text> </xsl:text>
      </xsl:for-each>
      <a href="user">All</a>
    </p>
    <xsl:if test="$builtIn">
      <p>
        <xsl:value-of select="concat('Users: ', $obvefen.num.users)"/>
        <xsl:if test="string($obvefen.max.users) != '' and number($obvefen.max.users) gt 0">
          <xsl:value-of select="concat(' of at most ', $obvefen.max.users)"/>
        </xsl:if>
      </p>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="empty($com.galranex.forms.user.Users)"><p>No users found.</p></xsl:when>
      <xsl:otherwise>
        <table id="users">
          <thead><tr><th>User</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$com.galranex.forms.user.Users">
              <xsl:variable name="id" select="string(.)"/>
              <xsl:variable name="href" select="concat('subject/', encode-for-uri($id))"/>
              <tr>
                <td><a href="{$href}/manage"><xsl:value-of select="$id"/></a></td>
                <td>
                  <a href="{$href}/profile?edit=true">Profile</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/uploadsignature?edit=true">Signature</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/loginas">Log in as</a>
                  <xsl:if test="$id != string($tenant.admin.user)">
                    <form method="post" action="{$href}/" style="display:inline"
                          onsubmit="return confirm('Delete this user?')">
                      <input type="hidden" name="_method" value="DELETE"/>
                      <input type="hidden" name="edit" value="true"/>
                      <xsl:text> </xsl:text>
                      <button type="submit">Delete</button>
                    </form>
                  </xsl:if>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <p>
      <xsl:choose>
        <xsl:when test="$full">The maximum number of users has been reached.</xsl:when>
        <xsl:otherwise><a href="user?edit=true">Add a user</a></xsl:otherwise>
      </xsl:choose>
      <xsl:text> | </xsl:text>
      <a href="users/csv?action=upload-users">Upload users</a>
      <xsl:text> | </xsl:text>
      <a href="users/csv">Download users (CSV)</a>
      <xsl:text> | </xsl:text>
      <a href="role">Roles</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
