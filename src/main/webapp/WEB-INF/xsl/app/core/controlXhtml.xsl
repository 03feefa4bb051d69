<?xml version="1.0" encoding="UTF-8"?>
<!--
  The markup of a changed control for the editor's state answers (Utilities.generateXHTML via
  ControlTypeResource): the source document is the control itself; edit and form are passed as
  parameters.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="form-controls.xsl"/>

  <xsl:output method="html" encoding="utf-8" indent="no" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:apply-templates select="/*" mode="control"/>
  </xsl:template>

</xsl:stylesheet>
