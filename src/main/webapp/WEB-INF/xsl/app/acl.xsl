<?xml version="1.0" encoding="UTF-8"?>
<!--
  The access control page of a form or flow (SecuredOperationResource GET): acltype is "form" or "flow";
  aclDescription, backLink and backLinkTxt may be set. The settings are those of the type of the
  "form" (or "flow") attribute, also given with ?view=json; saved with PUT state {"secured": {each
  operation: {"permissionScope", "roles", "users"}}} (the resource needs every operation).
  USE takes its scope from the type's public/scope/privateScope, AUDIT_VIEW of a flow from
  privateAuditLog, the others are CUSTOM.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel" exclude-result-prefixes="m">

  <xsl:import href="../core/page.xsl"/>
  <xsl:import href="core/state-form.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="acltype" select="'form'"/>
  <xsl:param name="aclDescription" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkTxt" select="''"/>
  <xsl:param name="form" select="()"/>
  <xsl:param name="flow" select="()"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">Access control</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="i" select="(if (string($acltype) = 'flow') then $flow else $form)[. instance of node()]/descendant-or-self::*[1]"/>
    <xsl:variable name="t" select="if (exists($i)) then m:type($i) else ()"/>
    <xsl:if test="string($aclDescription) != ''"><p><xsl:value-of select="$aclDescription"/></p></xsl:if>
    <form method="post" action="{$javax.servlet.forward.request_uri}" data-state="state">
      <input type="hidden" name="_method" value="PUT"/>
      <p>Who may use this <xsl:value-of select="if (string($acltype) = 'flow') then 'flow' else 'form'"/>, view and edit its
        submissions (users and roles separated by commas): <a href="?view=json">current settings (JSON)</a>.</p>
      <xsl:for-each select="$t/operations">
        <xsl:variable name="op" select="string(@operation)"/>
        <xsl:variable name="scope" select="if ($op = 'USE') then (if ($t/@public = 'true') then (if ($t/@scope = 'GLOBAL')
            then 'PUBLIC' else 'PUBLICINTENANT') else if ($t/@privateScope = 'OWNER') then 'PRIVATE' else 'CUSTOM')
            else if ($op = 'AUDIT_VIEW' and string($acltype) = 'flow') then (if ($t/@privateAuditLog = 'true') then 'CUSTOM'
            else 'PUBLICINTENANT') else 'CUSTOM'"/>
        <fieldset id="op-{$op}">
          <legend><xsl:value-of select="$op"/></legend>
          <xsl:choose>
            <xsl:when test="$op = ('USE', 'AUDIT_VIEW')">
              <label for="scope-{$op}">Who</label>
              <select id="scope-{$op}" data-key="secured.{$op}.permissionScope">
                <xsl:for-each select="if ($op = 'USE') then ('PRIVATE', 'PUBLICINTENANT', 'PUBLIC', 'CUSTOM') else ('PUBLICINTENANT', 'CUSTOM')">
                  <option value="{.}">
                    <xsl:if test=". = $scope"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                    <xsl:value-of select="if (. = 'PRIVATE') then 'only the owner' else if (. = 'PUBLICINTENANT')
                        then 'everyone of the tenant' else if (. = 'PUBLIC') then 'everyone' else 'the users and roles below'"/>
                  </option>
                </xsl:for-each>
              </select>
            </xsl:when>
            <xsl:otherwise>
              <input type="hidden" data-key="secured.{$op}.permissionScope" value="{$scope}"/>
            </xsl:otherwise>
          </xsl:choose>
          <label for="users-{$op}">Users</label>
          <input type="text" id="users-{$op}" data-key="secured.{$op}.users" data-split="" value="{string-join(users, ', ')}"/>
          <label for="roles-{$op}">Roles</label>
          <input type="text" id="roles-{$op}" data-key="secured.{$op}.roles" data-split="" value="{string-join(roles, ', ')}"/>
        </fieldset>
      </xsl:for-each>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="if (string($backLink) != '') then $backLink else concat('../', encode-for-uri($form.id), '?edit=true')"/>
      <xsl:with-param name="label" select="if (string($backLink) != '') then $backLinkTxt else 'Back to the form'"/>
    </xsl:call-template>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
