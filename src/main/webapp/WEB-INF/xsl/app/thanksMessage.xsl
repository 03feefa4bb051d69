<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page a submitted form goes on to when its form action names no other
  (ActionTypeUtil: /tn/{t}/subject/{s}/thanksMessage?message=&title=, _themeId, _styleId,
  _frameless): the title and the message of the form type's form action.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="title" select="''"/>
  <xsl:param name="message" select="''"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($title) != '') then $title else 'Thank you'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <p id="thanks" class="message-info"><xsl:value-of select="$message"/></p>
  </xsl:template>

</xsl:stylesheet>
