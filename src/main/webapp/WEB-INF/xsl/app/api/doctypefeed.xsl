<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom feed of Document types (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- document type id!form or flow type id!application id!user id (DocumentTypeEntryResource) -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <!-- an element of a schema: the composite id the feed gave it (element name!schema type
       id!schema id!application id!user id) -->
  <xsl:template match="XSDElementDeclaration" mode="entry-id" priority="1"
      xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel">
    <xsl:value-of select="m:compositeId(.)"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="feed">
      <xsl:with-param name="title" select="'Document types'"/>
      <xsl:with-param name="entryPath" select="'doctype'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
