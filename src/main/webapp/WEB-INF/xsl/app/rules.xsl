<?xml version="1.0" encoding="UTF-8"?>
<!--
  The rules of a form in the designer (RuleTypeFactoryResource GET, .../form/{f}/rule).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Rules</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="rule">
      <input type="hidden" name="edit" value="true"/>
      <p class="buttons"><button type="submit">New rule</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
