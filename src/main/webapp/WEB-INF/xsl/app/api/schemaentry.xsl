<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom entry of one of Schemas (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- schema id!application id (SchemaEntryResource); a POST names the application as ownerId -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <!-- the schema's own id with the application of the request's id: a PUT that replaces the
       schema answers the new one -->
  <xsl:template match="*[string($entryId) != '']" mode="entry-id" priority="1">
    <xsl:value-of select="concat(@id, '!', substring-after($entryId, '!'))"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:for-each select="$entry[1]">
      <xsl:call-template name="entry-body">
        <xsl:with-param name="entryPath" select="'schema'"/>
      </xsl:call-template>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
