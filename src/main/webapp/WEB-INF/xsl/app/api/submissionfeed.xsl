<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom feed of Submissions (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <xsl:template match="/">
    <xsl:call-template name="feed">
      <xsl:with-param name="title" select="'Submissions'"/>
      <xsl:with-param name="entryPath" select="'submission'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
