<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom entry of one of Document types (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- document type id!form type id!application id!user id (DocumentTypeEntryResource); a POST
       names the form type as ownerId -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="entry">
      <xsl:with-param name="entryPath" select="'doctype'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
