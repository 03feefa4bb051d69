<?xml version="1.0" encoding="UTF-8"?>
<!--
  The rules of a form in the designer (RuleTypeFactoryResource GET, .../form/{f}/rule): the rule
  types of the editing copy (the "form" attribute's type), each linked to its page rule/{r}?edit=true;
  "New rule" posts edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel" exclude-result-prefixes="m">

  <xsl:import href="../core/page.xsl"/>
  <xsl:param name="form" select="()"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">Rules</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="f" select="$form[. instance of node()]/descendant-or-self::*[1]"/>
    <xsl:variable name="rules" select="if (exists($f)) then m:type($f)/ruleTypes else ()"/>
    <xsl:choose>
      <xsl:when test="empty($rules)"><p>There are no rules yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="rules">
          <tr><th>Rule</th><th>Enabled</th></tr>
          <xsl:for-each select="$rules">
            <tr>
              <td><a href="rule/{encode-for-uri(@id)}?edit=true"><xsl:value-of select="@name"/></a></td>
              <td><xsl:value-of select="if (@enabled = 'false') then 'no' else 'yes'"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <form method="post" action="rule">
      <input type="hidden" name="edit" value="true"/>
      <p class="buttons"><button type="submit">New rule</button></p>
    </form>
    <p><a href="../{encode-for-uri($form.id)}?edit=true">Back to the form</a></p>
  </xsl:template>

</xsl:stylesheet>
