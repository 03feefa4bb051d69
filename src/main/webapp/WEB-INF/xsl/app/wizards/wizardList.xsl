<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared by the form actions and document actions pages (FormWizardsResource): a list of wizards
  named as in WizardConstants, each a link to its own page beside this one under .../wizards/
  (DesignRoutes), opened with edit=true; the wizards without settings (ClosePage, DoNothing,
  UnsetDocUris) act on a POST, so they are buttons. The including page imports core/state-form.xsl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- The wizard names and the path of each wizard's page below .../wizards/. -->
  <xsl:variable name="wizard-paths">
    <w name="closePage" path="ClosePage"/>
    <w name="displayMessage" path="DisplayAMessage"/>
    <w name="goToPage" path="GoToPage"/>
    <w name="goToPaypal" path="GoToPaypal"/>
    <w name="formPost" path="FormPost"/>
    <w name="createConfluencePage" path="CreateConfluencePage"/>
    <w name="displayErrorMessage" path="DisplayErrorMessage"/>
    <w name="goToErrorPage" path="GoToErrorPage"/>
    <w name="doNothing" path="DoNothing"/>
    <w name="emailDocumentDefault" path="EmailDocumentDefault"/>
    <w name="docPost" path="DocPost"/>
    <w name="saveToPaperVision" path="papervision/Show"/>
    <w name="saveToGoogleDocuments" path="googledocs/Upload"/>
    <w name="saveToFileSystem" path="filesystem"/>
    <w name="saveToBox" path="box/Upload"/>
    <w name="saveToSharePoint" path="sharepoint"/>
    <w name="unsetDocUris" path="UnsetDocUris"/>
    <w name="saveToGoogleSpreadsheets" path="googlesheets/Show"/>
    <w name="manualDocUris" path="ManualDocUris"/>
  </xsl:variable>

  <!-- The wizards that take no settings: a button that posts to the wizard's page. -->
  <xsl:variable name="no-settings" select="('closePage', 'doNothing', 'unsetDocUris')"/>

  <!-- A list of links, one per wizard of the sequence "wizards" (a button for one without
       settings); nothing when it is empty. -->
  <xsl:template name="wizard-list">
    <xsl:param name="id"/>
    <xsl:param name="title"/>
    <xsl:param name="current" select="''"/>
    <xsl:param name="wizards" select="()"/>
    <h2><xsl:value-of select="$title"/></h2>
    <xsl:if test="string($current) != ''">
      <p>Now: <strong class="{$id}-current"><xsl:value-of select="$current"/></strong></p>
    </xsl:if>
    <ul id="{$id}">
      <xsl:for-each select="$wizards[string(.) != '']">
        <xsl:variable name="name" select="normalize-space(string(.))"/>
        <xsl:variable name="path" select="$wizard-paths/w[@name = $name]/@path"/>
        <li>
          <xsl:choose>
            <xsl:when test="$path and $name = $no-settings">
              <form method="post" action="{$path}" data-state="state" data-reload="">
                <input type="hidden" name="edit" value="true"/>
                <button type="submit"><xsl:value-of select="$name"/></button>
              </form>
            </xsl:when>
            <xsl:when test="$path">
              <a href="{$path}?edit=true"><xsl:value-of select="$name"/></a>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
          </xsl:choose>
        </li>
      </xsl:for-each>
    </ul>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
