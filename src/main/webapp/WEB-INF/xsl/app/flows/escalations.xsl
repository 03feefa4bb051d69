<?xml version="1.0" encoding="UTF-8"?>
<!--
  Escalations of a flow or of one of its steps (EscalationTypeResource GET, .../flow/{f}/escalation
  or .../activity/{a}/escalation). "?view=xml" shows the current escalations as XML; posting that
  XML (one file) replaces them; only escalations with a condition are kept.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:template name="page-title">Escalations</xsl:template>

  <xsl:template name="page-content">
    <p><a href="escalation?view=xml">The current escalations (XML)</a></p>
    <form method="post" action="escalation" enctype="multipart/form-data">
      <label for="escalations">Escalations file (XML)</label>
      <input type="file" id="escalations" name="escalations"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p><a href="escalation?action=finish">Done</a></p>
  </xsl:template>

</xsl:stylesheet>
