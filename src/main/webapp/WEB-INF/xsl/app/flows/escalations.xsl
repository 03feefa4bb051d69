<?xml version="1.0" encoding="UTF-8"?>
<!--
  Escalations of a flow or of one of its steps (EscalationTypeResource GET, .../flow/{f}/escalation
  or .../activity/{a}/escalation). "?view=xml" shows the current escalations as XML; posting that
  XML (one file) replaces them; only escalations with a condition are kept. The resource answers
  the post with no page: the script sends it and then shows the end page (?action=finish).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Escalations</xsl:template>

  <xsl:template name="page-content">
    <p><a href="escalation?view=xml">The current escalations (XML)</a></p>
    <form method="post" action="escalation" enctype="multipart/form-data" onsubmit="return postFile(this)">
      <label for="escalations">Escalations file (XML)</label>
      <input type="file" id="escalations" name="escalations"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p id="post-result" class="message-error"></p>
    <p><a href="escalation?action=finish">Done</a></p>
    <script type="text/javascript"><![CDATA[
function postFile(form) {
  fetch(form.action, { method: 'POST', credentials: 'same-origin', body: new FormData(form) }).then(function (r) {
    if (r.ok) { location.href = 'escalation?action=finish'; }
    else { document.getElementById('post-result').textContent = 'The escalations were not saved (' + r.status + ').'; }
  });
  return false;
}
]]></script>
  </xsl:template>

</xsl:stylesheet>
