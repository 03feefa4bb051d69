<?xml version="1.0" encoding="UTF-8"?>
<!-- The task list on a phone (TaskListResource): the desktop list in the mobile frame. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../app/flows/tasklist.xsl"/>

  <xsl:variable name="page-class" select="'mobile'"/>

</xsl:stylesheet>
