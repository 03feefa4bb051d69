<?xml version="1.0" encoding="UTF-8"?>
<!--
  The wizards offered to a user (SubjectWizardsResource GET edit=true,
  /tn/{t}/subject/{s}/wizards; administrators only). Attributes: profileUserId and profileFormUrl
  (the embedded product form). The form here posts an XML document as the first part of a
  multipart POST to the same URL (XMLContentHandler): fa, ea, da, ua (form, error and document
  action and document URI wizards; ffa, efa, dfa, ufa the same for flows), each a space-separated list of wizard names; a list left empty is not
  customised.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="profileUserId" select="''"/>
  <xsl:param name="profileFormUrl" select="''"/>

  <xsl:template name="page-title">Wizards</xsl:template>

  <xsl:template name="page-content">
    <p>User: <b><xsl:value-of select="$profileUserId"/></b></p>
    <form method="post" action="wizards" onsubmit="return postXml(this)">
      <p>Wizard names separated by spaces; an empty list keeps the defaults.</p>
      <xsl:variable name="labels" select="('Form actions', 'Error actions', 'Document actions',
          'Document URIs', 'Flow form actions', 'Flow error actions', 'Flow document actions',
          'Flow document URIs')"/>
      <xsl:for-each select="('fa', 'ea', 'da', 'ua', 'ffa', 'efa', 'dfa', 'ufa')">
        <xsl:variable name="i" select="position()"/>
        <label for="{.}"><xsl:value-of select="$labels[$i]"/></label>
        <input type="text" id="{.}" name="{.}" value=""/>
      </xsl:for-each>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <xsl:call-template name="xml-post-script"/>
    <xsl:if test="string($profileFormUrl) != ''">
      <script type="text/javascript" src="{$profileFormUrl}"></script>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
