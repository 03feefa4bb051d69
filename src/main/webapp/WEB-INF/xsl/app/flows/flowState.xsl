<?xml version="1.0" encoding="UTF-8"?>
<!--
  A flow whose current step is neither a form nor the summary, e.g. one waiting for a notification
  (FlowResource through FlowService.runFlow, .../flow/{f}). "flow" is the flow (@id,
  @currentState); the page is the flow's own address, so reloading it looks again.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="flow" select="()"/>

  <xsl:template name="page-title">Flow in progress</xsl:template>

  <xsl:template name="page-content">
    <p>
      <xsl:text>This flow is </xsl:text>
      <xsl:value-of select="if (string($flow/@currentState) != '') then lower-case($flow/@currentState) else 'running'"/>
      <xsl:text>. Its next step does not need you now.</xsl:text>
    </p>
    <p class="buttons"><a href="{encode-for-uri(string($flow/@id))}">Look again</a></p>
  </xsl:template>

</xsl:stylesheet>
