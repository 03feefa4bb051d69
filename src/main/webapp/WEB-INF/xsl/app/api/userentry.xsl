<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom entry of one of Users (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <xsl:template match="/">
    <xsl:call-template name="entry">
      <xsl:with-param name="entryPath" select="'user'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
