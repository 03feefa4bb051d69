<?xml version="1.0" encoding="UTF-8"?>
<!--
  One rule in the designer (RuleTypeResource GET): the source is the rule type; PUT saves it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <xsl:template name="page-title">Rule</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="r" select="/*"/>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="edit" value="true"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="name" value="{$r/@name}"/>
      <label for="code">Rule</label>
      <textarea id="code" name="code" rows="12"><xsl:value-of select="$r/@code"/></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
