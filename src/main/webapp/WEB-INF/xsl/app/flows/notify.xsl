<?xml version="1.0" encoding="UTF-8"?>
<!--
  The notify URL of a waiting flow (FlowTypeNotifyResource POST _submission): "url" is the address a
  wait-notify step's caller posts to; the button posts to it now.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="url" select="''"/>

  <xsl:template name="page-title">Continue a waiting flow</xsl:template>

  <xsl:template name="page-content">
    <p>The flow is waiting. It continues when this address is posted to:</p>
    <p><code id="notify-url"><xsl:value-of select="$url"/></code></p>
    <form method="post" action="{$url}" class="buttons">
      <button type="submit">Continue the flow now</button>
    </form>
  </xsl:template>

</xsl:stylesheet>
