<?xml version="1.0" encoding="UTF-8"?>
<!--
  The configuration check (ConfigurationResource GET): titles, descrs, status and help are
  index-aligned sequences of strings, one row per check; configStatus is the overall status
  (Ok, Warning, Error or Skipped). With no rows (CheckConfigController) the table is empty.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="titles" select="()"/>
  <xsl:param name="descrs" select="()"/>
  <xsl:param name="status" select="()"/>
  <xsl:param name="help" select="()"/>
  <xsl:param name="configStatus" select="''"/>

  <xsl:template name="page-title">Configuration check</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="overall" select="string($configStatus)"/>
    <p id="config-status">
      <xsl:if test="$overall != ''">
        <xsl:attribute name="class" select="concat('status-', $overall)"/>
      </xsl:if>
      <xsl:text>Configuration status: </xsl:text>
      <xsl:value-of select="if ($overall != '') then $overall else 'Unknown'"/>
    </p>
    <table id="config-checks">
      <thead>
        <tr><th>Check</th><th>Status</th><th>Details</th><th>Help</th></tr>
      </thead>
      <tbody>
        <xsl:for-each select="$titles">
          <xsl:variable name="i" select="position()"/>
          <xsl:variable name="s" select="string($status[$i])"/>
          <tr class="status-{$s}">
            <td><xsl:value-of select="."/></td>
            <td><xsl:value-of select="$s"/></td>
            <td><xsl:value-of select="$descrs[$i]"/></td>
            <td>
              <xsl:if test="string($help[$i]) != ''">
                <a href="{$help[$i]}">Help</a>
              </xsl:if>
            </td>
          </tr>
        </xsl:for-each>
      </tbody>
    </table>
  </xsl:template>

</xsl:stylesheet>
