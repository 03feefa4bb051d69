<?xml version="1.0" encoding="UTF-8"?>
<!--
  A rule just made (RuleTypeFactoryResource POST, RuleTypesResource GET): the source is the rule type.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">New rule</xsl:template>

  <xsl:template name="page-content">
    <p>Rule <strong class="rule"><xsl:value-of select="if (/*/@name != '') then /*/@name else /*/@id"/></strong> was added.</p>
    <p class="buttons"><a href="{concat('rule/', /*/@id, '?edit=true')}">Edit the rule</a></p>
  </xsl:template>

</xsl:stylesheet>
