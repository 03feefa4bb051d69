<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom feed of Schemas (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- schema id!application id (SchemaEntryResource) -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="feed">
      <xsl:with-param name="title" select="'Schemas'"/>
      <xsl:with-param name="entryPath" select="'schema'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
