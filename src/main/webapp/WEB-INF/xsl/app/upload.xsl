<?xml version="1.0" encoding="UTF-8"?>
<!--
  The upload dialog of an upload control (UploadResource GET, .../form/{f}/control/{c}/upload):
  files posted as multipart/form-data to the same URL. multiple: "true" when the control takes
  more than one file. control: the upload control.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="control" select="()"/>
  <xsl:param name="multiple" select="'false'"/>

  <xsl:template name="page-title">Upload</xsl:template>

  <xsl:template name="page-content">
    <form id="upload" method="post" action="" enctype="multipart/form-data">
      <label for="file">File</label>
      <input id="file" type="file" name="file">
        <xsl:if test="string($multiple) = 'true'">
          <xsl:attribute name="multiple" select="'multiple'"/>
        </xsl:if>
      </input>
      <p class="buttons">
        <button type="submit">Upload</button>
        <xsl:text> </xsl:text>
        <a href="../..">Back to the form</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
