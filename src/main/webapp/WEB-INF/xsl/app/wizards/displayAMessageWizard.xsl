<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "Display a message" wizard (BasicWizardsResource DisplayAMessage, DisplayErrorMessage): GET with edit=true shows it; the form posts the new settings as the JSON
  parameter "state" back to the same URL. Plain form: the settings are edited as JSON text.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="state" select="'{}'"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">Display a message</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
    </xsl:call-template>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <input type="hidden" name="edit" value="true"/>
      <label for="state">Settings (JSON)</label>
      <textarea id="state" name="state" rows="12"><xsl:value-of select="$state"/></textarea>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
