<?xml version="1.0" encoding="UTF-8"?>
<!--
  The activity list of a subject (ActivityQueryResource GET, /tn/{t}/subject/{s}/activityQuery): the
  subject's activity view shown read-only. Its form URL is loaded as JSON from the activity view
  (activityView?outputType=json&readonly=true); "Choose what to show" opens the view for editing.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Activity</xsl:template>

  <xsl:template name="page-content">
    <p>Your recent activity: forms and flows you submitted or worked on.</p>
    <p id="activity-status">Opening your activity view.</p>
    <iframe id="activity-view" data-src="activityView?outputType=json&amp;readonly=true" title="Activity"
            style="width:100%;height:40em;border:0;display:none"></iframe>
    <p class="buttons"><a href="activityView">Choose what to show</a></p>
    <script type="text/javascript"><![CDATA[
(function () {
  var frame = document.getElementById('activity-view');
  var status = document.getElementById('activity-status');
  fetch(frame.getAttribute('data-src'), { credentials: 'same-origin' }).then(function (r) {
    if (!r.ok || !/json/.test(r.headers.get('Content-Type') || '')) {
      throw new Error();
    }
    return r.json();
  }).then(function (json) {
    frame.src = json.formUrl;
    frame.style.display = '';
    status.textContent = '';
  }).catch(function () {
    status.className = 'message-error';
    status.textContent = 'The activity view could not be opened.';
  });
})();
]]></script>
  </xsl:template>

</xsl:stylesheet>
