<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom entry of one of Styles (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- style id!owner id (StylesEntryResource); a POST names the owner as ownerId -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="entry">
      <xsl:with-param name="entryPath" select="'style'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
