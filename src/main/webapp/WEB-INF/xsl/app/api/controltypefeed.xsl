<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom feed of Control types (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- control type id!form type id (ControlTypeEntryResource) -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="feed">
      <xsl:with-param name="title" select="'Control types'"/>
      <xsl:with-param name="entryPath" select="'controltype'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
