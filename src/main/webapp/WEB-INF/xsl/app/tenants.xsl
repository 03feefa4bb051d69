<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tenants (TenantFactoryResource GET, /tn; administrators). Attributes, index-aligned
  sequences of strings: com.galranex.forms.user.Tenants (ids), tenantNames and
  tenantSecurityManagers. Links are relative to /tn: tn/{t}/manage, tn/{t}?edit=true,
  tn/{t}/copy?edit=true; DELETE edit=true on tn/{t} removes a tenant; PUT on tn reloads the list.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.Tenants" select="()"/>
  <xsl:param name="tenantNames" select="()"/>
  <xsl:param name="tenantSecurityManagers" select="()"/>
  <xsl:param name="letter" select="''"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Tenants</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p id="letters">
      <xsl:for-each select="('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z')">
        <xsl:choose>
          <xsl:when test=". = lower-case(string($letter))"><b><xsl:value-of select="upper-case(.)"/></b></xsl:when>
          <xsl:otherwise><a href="tn?letter={.}"><xsl:value-of select="upper-case(.)"/></a></xsl:otherwise>
        </xsl:choose>
        <xsl:text> </xsl:text>
      </xsl:for-each>
      <a href="tn">All</a>
    </p>
    <xsl:choose>
      <xsl:when test="empty($com.galranex.forms.user.Tenants)"><p>No tenants found.</p></xsl:when>
      <xsl:otherwise>
        <table id="tenants">
          <thead><tr><th>Tenant</th><th>Name</th><th>Security manager</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$com.galranex.forms.user.Tenants">
              <xsl:variable name="i" select="position()"/>
              <xsl:variable name="href" select="concat('tn/', encode-for-uri(string(.)))"/>
              <tr>
                <td><a href="{$href}/manage"><xsl:value-of select="."/></a></td>
                <td><xsl:value-of select="$tenantNames[$i]"/></td>
                <td><xsl:value-of select="$tenantSecurityManagers[$i]"/></td>
                <td>
                  <a href="{$href}?edit=true">Edit</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/copy?edit=true">Copy</a>
                  <xsl:if test="string(.) != 'd'">
                    <form method="post" action="{$href}" style="display:inline"
                          onsubmit="return confirm('Delete this tenant with its users and forms?')">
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
    <p><a href="tn?edit=true">Add a tenant</a></p>
    <form method="post" action="tn">
      <input type="hidden" name="_method" value="PUT"/>
      <button type="submit">Reload the tenants</button>
    </form>
  </xsl:template>

</xsl:stylesheet>
