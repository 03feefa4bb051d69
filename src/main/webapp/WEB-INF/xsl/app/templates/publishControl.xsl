<?xml version="1.0" encoding="UTF-8"?>
<!--
  Publish a control as a template (ControlTypeTemplateResource GET,
  .../form/{f}/control/{c}/publish). Attributes: templateName (from the control's label),
  forceReadOnly (the template is always read-only), rules.available (the form's rules the control
  uses, as "id=name" in quotes, separated by commas). The multipart POST to publish (?palette=true
  also adds it to the user's palette) carries the fields of publishFormType.xsl, ReadOnly (Yes)
  and Rules (rule ids); errors come back as reportError.xsl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="publishFormType.xsl"/>

  <xsl:param name="forceReadOnly" select="false()"/>
  <xsl:param name="rules.available" select="''"/>

  <xsl:template name="page-title">Publish a control as a template</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="publish?palette=true" enctype="multipart/form-data">
      <xsl:call-template name="template-fields"/>
      <xsl:choose>
        <xsl:when test="string($forceReadOnly) = 'true'">
          <input type="hidden" name="ReadOnly" value="Yes"/>
        </xsl:when>
        <xsl:otherwise>
          <label><input type="checkbox" name="ReadOnly" value="Yes"/> Read-only</label>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:for-each select="tokenize(string($rules.available), '&quot;\s*,\s*&quot;')">
        <xsl:variable name="rule" select="replace(., '&quot;', '')"/>
        <label>
          <input type="checkbox" name="Rules" value="{substring-before($rule, '=')}"/>
          <xsl:text> Include rule </xsl:text>
          <xsl:value-of select="substring-after($rule, '=')"/>
        </label>
      </xsl:for-each>
      <p class="buttons">
        <button type="submit">Publish</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
