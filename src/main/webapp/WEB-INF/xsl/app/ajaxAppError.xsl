<?xml version="1.0" encoding="UTF-8"?>
<!--
  The error of an ajax request (UiUtil.handleAjaxError on desktops, TaskQuickActionsResource):
  an HTML fragment, not a page, with "title" and "message" (falling back to the
  obvefen.app.error.* attributes of the full error page).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no"/>

  <xsl:param name="title" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="obvefen.app.error.title" select="''"/>
  <xsl:param name="obvefen.app.error.message" select="''"/>

  <xsl:template match="/">
    <div class="errorBox message-box">
      <h3>
        <xsl:value-of select="if (string($title) != '') then $title
            else if (string($obvefen.app.error.title) != '') then $obvefen.app.error.title else 'Error'"/>
      </h3>
      <p>
        <xsl:value-of select="if (string($message) != '') then $message
            else $obvefen.app.error.message"/>
      </p>
    </div>
  </xsl:template>

</xsl:stylesheet>
