<?xml version="1.0" encoding="UTF-8"?>
<!--
  A signature control with its image (SignatureControlResource GET,
  .../form/{f}/control/{c}/signature): control (the control), signatureDataUri (a data: URI of the
  PNG drawn, none when the control holds no signature).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="control" select="()"/>
  <xsl:param name="signatureDataUri" select="''"/>

  <xsl:variable name="c" select="$control[. instance of node()]/descendant-or-self::*[1]"/>

  <xsl:template name="page-title">Signature</xsl:template>

  <xsl:template name="page-content">
    <div id="signature" data-control="{$c/@id}">
      <xsl:choose>
        <xsl:when test="string($signatureDataUri) != ''">
          <img id="signature-image" alt="Signature" src="{$signatureDataUri}"/>
        </xsl:when>
        <xsl:when test="string($c/@signUser) = ''">
          <p class="message-info">Not signed</p>
        </xsl:when>
      </xsl:choose>
      <xsl:if test="string($c/@signUser) != ''">
        <p class="signed-by">
          <xsl:value-of select="concat('Signed by ', if (string($c/@signUserFullName) != '') then $c/@signUserFullName else $c/@signUser)"/>
        </p>
      </xsl:if>
    </div>
  </xsl:template>

</xsl:stylesheet>
