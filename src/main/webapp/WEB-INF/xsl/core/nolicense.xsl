<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shown by LicenseFilter when the server is not licensed (or its license monitor is not running)
  and by LicensedFeatureFilter for an unlicensed feature (errorTitle, errorMsg). The form posts a
  license key back to the same URL as "License", which LicenseFilter hands to the license monitor
  to check.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="page.xsl"/>

  <xsl:param name="errorTitle" select="''"/>
  <xsl:param name="errorMsg" select="''"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($errorTitle) != '') then $errorTitle else 'No valid license'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="if (string($errorMsg) != '') then $errorMsg
        else 'This server does not have a valid license, or the license could not be verified.'"/>
    </xsl:call-template>
    <xsl:if test="string($errorTitle) = ''">
      <form method="post" id="license-form">
        <label for="License">License key</label>
        <textarea id="License" name="License" rows="6" cols="60"></textarea>
        <p class="buttons"><button type="submit">Apply license</button></p>
      </form>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
