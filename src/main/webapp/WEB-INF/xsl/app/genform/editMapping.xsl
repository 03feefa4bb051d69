<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-mapping: genFormFieldType, isMapped, mappedControlType; PUT action=put-mapping.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="genFormFieldType" select="''"/>
  <xsl:param name="isMapped" select="''"/>

  <xsl:template name="page-title">Field mapping</xsl:template>

  <xsl:template name="page-content">
    <p>Field type: <xsl:value-of select="$genFormFieldType"/>; mapped: <xsl:value-of select="if (string($isMapped) = 'true') then 'yes' else 'no'"/></p>
  </xsl:template>

</xsl:stylesheet>
