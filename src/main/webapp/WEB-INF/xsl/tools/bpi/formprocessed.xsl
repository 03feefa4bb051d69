<?xml version="1.0" encoding="UTF-8"?>
<!--
  The documents of a document set posted to the BPI acceptor (BPIServlet, /tools/bpi, a process
  other than p1, the request parameter process): documents, one string per posted document that
  is not empty (its text, e.g. the form's XML), shown as they came.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="documents" select="()"/>
  <xsl:param name="process" select="''"/>

  <xsl:template name="page-title">Form processed</xsl:template>

  <xsl:template name="page-content">
    <p id="process">Process: <xsl:value-of select="$process"/></p>
    <p id="count"><xsl:value-of select="count($documents)"/> document(s) received.</p>
    <xsl:for-each select="$documents">
      <pre class="document"><xsl:value-of select="."/></pre>
    </xsl:for-each>
    <p class="buttons"><a href="{$context-path}/tools/bpi">Post another</a></p>
  </xsl:template>

</xsl:stylesheet>
