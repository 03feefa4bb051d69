<?xml version="1.0" encoding="UTF-8"?>
<!-- One submission as a whole page (SubmissionResource GET fullPage=true); see submissionpanel.xsl.
     page.xsl is imported last so that its frame (match="/") wins. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="submissionpanel.xsl"/>
  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Submission</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="submission-panel"/>
  </xsl:template>

</xsl:stylesheet>
