<?xml version="1.0" encoding="UTF-8"?>
<!--
  A tenant schema (GlobalSchemaResource GET edit=true, {o}/schema/{s}). Tenant schemas cannot be
  changed here, so the page shows the schema (com.galranex.forms.storage.SchemaWrapper) with links
  to download and configure it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.storage.SchemaWrapper" select="()"/>

  <xsl:template name="page-title">Schema</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="sw" select="$com.galranex.forms.storage.SchemaWrapper"/>
    <xsl:variable name="id" select="encode-for-uri($sw/@id)"/>
    <table>
      <tr><th>Name</th><td><xsl:value-of select="$sw/metadata/@name"/></td></tr>
      <tr><th>Description</th><td><xsl:value-of select="$sw/metadata/@description"/></td></tr>
      <tr><th>File</th><td><xsl:value-of select="$sw/metadata/@fileName"/></td></tr>
    </table>
    <p>
      <a href="{$id}">Download</a>
      <xsl:text> | </xsl:text>
      <a href="{$id}/configure">Configure</a>
      <xsl:text> | </xsl:text>
      <a href="../schema">Back to the schemas</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
