<?xml version="1.0" encoding="UTF-8"?>
<!--
  The application error page (ApplicationContainer.sendError, UiUtil.handleError on desktops,
  LoadFormFilter, SubmissionResource): obvefen.app.error.title, obvefen.app.error.message and
  obvefen.app.error.message.detail. The status code and the obvefen.app.error.message header are
  set by the caller.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="obvefen.app.error.title" select="''"/>
  <xsl:param name="obvefen.app.error.message" select="''"/>
  <xsl:param name="obvefen.app.error.message.detail" select="''"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($obvefen.app.error.title) != '') then $obvefen.app.error.title
                          else 'Application Error'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="if (string($obvefen.app.error.message) != '')
          then $obvefen.app.error.message else 'The request could not be completed.'"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$obvefen.app.error.message.detail"/>
      <xsl:with-param name="class" select="'message-detail'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
