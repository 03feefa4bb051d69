<?xml version="1.0" encoding="UTF-8"?>
<!--
  A document set posted to the program (DocumentSetPostResource POST /tn/{t}/docset, multipart):
  docset, the text of its parts one after the other.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="docset" select="''"/>

  <xsl:template name="page-title">Document set</xsl:template>

  <xsl:template name="page-content">
    <pre id="docset"><xsl:value-of select="$docset"/></pre>
  </xsl:template>

</xsl:stylesheet>
