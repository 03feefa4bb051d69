<?xml version="1.0" encoding="UTF-8"?>
<!--
  The roles of a tenant (RoleFactoryResource GET, [/tn/{t}]/role): com.galranex.forms.user.Roles
  (role names, strings; the administrator roles are left out). A role is deleted with DELETE
  edit=true on role/{r}; new roles come from role?edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Roles" select="()"/>
  <xsl:param name="obvefen.security.info.provider" select="false()"/>

  <xsl:template name="page-title">Roles</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="editable" select="string($obvefen.security.info.provider) = 'true'"/>
    <xsl:choose>
      <xsl:when test="empty($com.galranex.forms.user.Roles)"><p>There are no roles.</p></xsl:when>
      <xsl:otherwise>
        <table id="roles">
          <thead><tr><th>Role</th><th></th></tr></thead>
          <tbody>
            <xsl:for-each select="$com.galranex.forms.user.Roles">
              <tr>
                <td><xsl:value-of select="."/></td>
                <td>
                  <xsl:if test="$editable">
                    <form method="post" action="role/{encode-for-uri(string(.))}"
                          onsubmit="return confirm('Delete this role?')">
                      <input type="hidden" name="_method" value="DELETE"/>
                      <input type="hidden" name="edit" value="true"/>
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
      <xsl:if test="$editable">
        <a href="role?edit=true">Add a role</a>
        <xsl:text> | </xsl:text>
      </xsl:if>
      <a href="user?letter=a">Users</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
