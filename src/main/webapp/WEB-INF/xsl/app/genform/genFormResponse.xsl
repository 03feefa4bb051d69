<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): the answer of a change: status (0 ok) and
  message; genFormId names the PDF form a PUT on .../genform made.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="status" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="genFormId" select="''"/>

  <xsl:template name="page-title">PDF form</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="if (string($status) = '0') then 'message-info' else 'message-error'"/>
    </xsl:call-template>
    <xsl:if test="string($message) = '' and string($status) = '0'"><p class="message-info">Saved.</p></xsl:if>
    <p>
      <xsl:choose>
        <xsl:when test="string($genFormId) != ''">
          <a href="genform/{encode-for-uri($genFormId)}?edit=true&amp;action=upload-template">Upload its PDF template</a>
        </xsl:when>
        <xsl:otherwise>
          <a href="?edit=true&amp;action=edit-gen-form">Back to the PDF form</a>
        </xsl:otherwise>
      </xsl:choose>
    </p>
  </xsl:template>

</xsl:stylesheet>
