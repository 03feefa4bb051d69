<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-precondition; the source
  is the mapping (its precondition rule's @rule). PUT action=edit-precondition saves state
  {"e-precondition": the condition (JavaScript), "e-preconditionCodeEditMode": "true"}; an empty
  condition with "e-precondition-del" removes it. The answer carries its validation.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="../core/state-form.xsl"/>

  <xsl:template name="page-title">PDF form condition</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="?edit=true&amp;action=edit-precondition" data-state="state">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" data-key="e-preconditionCodeEditMode" value="true"/>
      <input type="hidden" data-key="e-precondition-del" value="true"/>
      <label for="precondition">Generate the PDF only when (a JavaScript condition on the controls, e.g. <code>total.value &gt; 0</code>; empty: always)</label>
      <input type="text" id="precondition" data-key="e-precondition" value="{/*/precondition/@rule}"/>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p><a href="?edit=true&amp;action=edit-gen-form">Back to the PDF form</a></p>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
