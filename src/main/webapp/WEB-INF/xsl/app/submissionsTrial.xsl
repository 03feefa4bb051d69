<?xml version="1.0" encoding="UTF-8"?>
<!-- Shown instead of the submissions of an application to trial users (SubmissionsResource,
     SubmissionsResource2): trial accounts cannot browse submissions. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Submissions</xsl:template>

  <xsl:template name="page-content">
    <p class="message-info">Submissions are not available with a trial account. Purchase a licence to
      browse, query and export the submissions of your forms.</p>
  </xsl:template>

</xsl:stylesheet>
