<?xml version="1.0" encoding="UTF-8"?>
<!--
  Quick approve or reject of a task (TaskQuickActionsResource GET, .../task/{sid}/quick/view):
  task.id, task.description, task.summary (the task's quick data). Approve and Abort send a
  multipart PUT with action (approve | abort) and comment; Reject asks for the reject form
  (reject=true), keeping _device, _styleId and locale. quickViewPhone.xsl imports this view.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="task.id" select="''"/>
  <xsl:param name="task.description" select="''"/>
  <xsl:param name="task.summary" select="''"/>
  <xsl:param name="obvefen.back.url" select="''"/>
  <xsl:param name="locale" select="''"/>
  <xsl:param name="_device" select="''"/>
  <xsl:param name="_styleId" select="''"/>

  <xsl:template name="page-title">Approve or reject</xsl:template>

  <xsl:template name="page-content">
    <p class="task-description"><xsl:value-of select="$task.description"/></p>
    <xsl:if test="string($task.summary) != ''">
      <p class="task-summary"><xsl:value-of select="$task.summary"/></p>
    </xsl:if>
    <!-- the answer follows the device the view was asked for (a phone's is a page, the desktop's JSON) -->
    <form method="post" enctype="multipart/form-data" action="?_method=PUT{
        if (string($_device) != '') then concat('&amp;_device=', encode-for-uri($_device)) else ''}{
        if (string($_styleId) != '') then concat('&amp;_styleId=', encode-for-uri($_styleId)) else ''}{
        if (string($locale) != '') then concat('&amp;locale=', encode-for-uri($locale)) else ''}">
      <label for="comment">Comment</label>
      <textarea id="comment" name="comment" rows="3"></textarea>
      <p class="buttons">
        <button type="submit" name="action" value="approve">Approve</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="abort">Abort</button>
      </p>
    </form>
    <p>
      <a href="?reject=true{if (string($locale) != '') then concat('&amp;locale=', encode-for-uri($locale)) else ''}{
          if (string($_device) != '') then concat('&amp;_device=', encode-for-uri($_device)) else ''}{
          if (string($_styleId) != '') then concat('&amp;_styleId=', encode-for-uri($_styleId)) else ''}">Reject</a>
    </p>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$obvefen.back.url"/>
      <xsl:with-param name="label" select="'Back to the tasks'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
