<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of a control in the designer (ControlTypeEditorResource GET, .../form/{f}/control/{c}/editor): the
  source is the control element; changes are PUT to .../control/{c}/type.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Control properties</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="c" select="/*"/>
    <form method="post" action="type">
      <input type="hidden" name="_method" value="PUT"/>
      <p>Control <strong><xsl:value-of select="$c/@id"/></strong> (<xsl:value-of select="local-name($c)"/>)</p>
      <label for="label">Label</label>
      <input type="text" id="label" name="label" value="{$c/@label}"/>
      <label for="hint">Help</label>
      <input type="text" id="hint" name="hint" value="{$c/@hint}"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
