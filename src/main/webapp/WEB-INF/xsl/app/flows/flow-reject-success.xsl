<?xml version="1.0" encoding="UTF-8"?>
<!-- Where the reject form ends (/web/flow-reject-success; cancel=true when it was cancelled). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="cancel" select="''"/>

  <xsl:template name="page-title">Reject</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">
      <xsl:value-of select="if (string($cancel) = 'true') then 'The task was not rejected.' else 'The task was rejected.'"/>
    </p>
  </xsl:template>

</xsl:stylesheet>
