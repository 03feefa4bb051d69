<?xml version="1.0" encoding="UTF-8"?>
<!--
  The answer to a quick action on the desktop (TaskQuickActionsResource PUT/POST): the text of
  quickResponseJson ("y=" and a JSON object with taskId, taskAction, taskMessage).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="utf-8" media-type="text/plain"/>

  <xsl:param name="quickResponseJson" select="''"/>

  <xsl:template match="/">
    <xsl:value-of select="$quickResponseJson"/>
  </xsl:template>

</xsl:stylesheet>
