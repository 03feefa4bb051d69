<?xml version="1.0" encoding="UTF-8"?>
<!--
  Quick approve or reject of a task (TaskQuickActionsResource GET, .../task/{sid}/quick/view):
  task.id, task.description, task.summary (the task's quick data). Approve and Abort send a
  multipart PUT with action (approve | abort) and comment; Reject asks for the reject form
  (reject=true), keeping _device, _styleId and locale; on the desktop a script sends them and
  shows the answer's message. quickViewPhone.xsl imports this view.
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
    <form id="quick-form" method="post" enctype="multipart/form-data" action="?_method=PUT{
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
    <xsl:if test="string($_device) = ''">
      <!-- the desktop's answer is "y=" and JSON: sent from here, its taskMessage shown -->
      <p id="quick-message" class="message-info"></p>
      <script type="text/javascript">
        document.getElementById('quick-form').addEventListener('submit', function (e) {
          e.preventDefault();
          var form = e.target, data = new FormData(form);
          data.append('action', e.submitter ? e.submitter.value : 'approve');
          fetch(form.getAttribute('action'), { method: 'POST', body: data, credentials: 'same-origin' }).then(function (r) {
            return r.text();
          }).then(function (text) {
            if (text.indexOf('y=') != 0) { // an error page
              document.open(); document.write(text); document.close(); return;
            }
            document.getElementById('quick-message').textContent = JSON.parse(text.replace(/^y=/, '')).taskMessage;
            form.style.display = 'none';
          });
        });
      </script>
    </xsl:if>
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
