<?xml version="1.0" encoding="UTF-8"?>
<!-- The history of a task on a phone or tablet (TaskResource GET formId=): the desktop view in the mobile frame. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../app/flows/taskhistory.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

</xsl:stylesheet>
