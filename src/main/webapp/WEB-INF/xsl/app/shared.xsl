<?xml version="1.0" encoding="UTF-8"?>
<!--
  The forms and flows shared with a user (SharedItemsResource GET, /tn/{t}/subject/{s}/shared).
  Attributes: formACLEntries and formACLTypes (one entry and its form type per shared form, same
  order), flowACLEntries and flowACLTypes (the same for flows). An entry (ACLEntry) has
  @resourceURL (the form or flow type) and aclPermissions children (@permission: SUBMISSION_VIEW,
  FORM_EDIT); a type has @name and @description.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="formACLEntries" select="()"/>
  <xsl:param name="formACLTypes" select="()"/>
  <xsl:param name="flowACLEntries" select="()"/>
  <xsl:param name="flowACLTypes" select="()"/>

  <xsl:template name="page-title">Shared items</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="items">
      <xsl:with-param name="title" select="'Forms'"/>
      <xsl:with-param name="id" select="'shared-forms'"/>
      <xsl:with-param name="entries" select="$formACLEntries"/>
      <xsl:with-param name="types" select="$formACLTypes"/>
    </xsl:call-template>
    <xsl:call-template name="items">
      <xsl:with-param name="title" select="'Flows'"/>
      <xsl:with-param name="id" select="'shared-flows'"/>
      <xsl:with-param name="entries" select="$flowACLEntries"/>
      <xsl:with-param name="types" select="$flowACLTypes"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="items">
    <xsl:param name="title"/>
    <xsl:param name="id"/>
    <xsl:param name="entries"/>
    <xsl:param name="types"/>
    <h2><xsl:value-of select="$title"/></h2>
    <xsl:choose>
      <xsl:when test="empty($entries)">
        <p id="no-{$id}">Nothing is shared.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="{$id}">
          <thead><tr><th>Name</th><th>Description</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$entries">
              <xsl:variable name="i" select="position()"/>
              <xsl:variable name="type" select="$types[$i]"/>
              <xsl:variable name="perms" select="aclPermissions/@permission/string()"/>
              <tr>
                <td><a href="{@resourceURL}"><xsl:value-of select="$type/@name"/></a></td>
                <td><xsl:value-of select="$type/@description"/></td>
                <td>
                  <a href="{@resourceURL}">Use</a>
                  <xsl:if test="$perms = 'FORM_EDIT'">
                    <xsl:text> | </xsl:text>
                    <form method="post" action="{@resourceURL}" style="display:inline">
                      <input type="hidden" name="edit" value="true"/>
                      <input type="hidden" name="showPalette" value="true"/>
                      <button type="submit">Edit</button>
                    </form>
                  </xsl:if>
                  <xsl:if test="$perms = 'SUBMISSION_VIEW'">
                    <xsl:text> | </xsl:text>
                    <a href="{@resourceURL}/submission">Submissions</a>
                  </xsl:if>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
