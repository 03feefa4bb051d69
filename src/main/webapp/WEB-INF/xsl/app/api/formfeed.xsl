<?xml version="1.0" encoding="UTF-8"?>
<!-- Atom feed of Forms (see atom.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="atom.xsl"/>
  <!-- the application of the feed's form type: FormFeedResource sets it for EDIT, otherwise the
       rest of the form type id -->
  <xsl:param name="ownerAppId" select="''"/>
  <!-- form id!application id, as FormEntryResource looks forms up -->
  <xsl:template match="*[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', if (string($ownerAppId) != '') then $ownerAppId
        else substring-after($ownerId, '!'))"/>
  </xsl:template>
  <xsl:template match="/">
    <xsl:call-template name="feed">
      <xsl:with-param name="title" select="'Forms'"/>
      <xsl:with-param name="entryPath" select="'form'"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
