<?xml version="1.0" encoding="UTF-8"?>
<!-- The end of the escalations set-up (EscalationTypeResource GET action=finish). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <xsl:template name="page-title">Escalations</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">The escalations are set. Save the flow to keep them.</p>
    <!-- the designer of the flow: .../flow/{f}?edit=true -->
    <p><a href="{replace(string($javax.servlet.forward.request_uri), '(/flow/[^/]+)/.*$', '$1')}?edit=true">Back to the flow designer</a></p>
  </xsl:template>

</xsl:stylesheet>
