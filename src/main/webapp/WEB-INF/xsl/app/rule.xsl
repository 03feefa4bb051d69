<?xml version="1.0" encoding="UTF-8"?>
<!--
  One rule in the designer (RuleTypeResource GET edit=true, .../form/{f}/rule/{r}): the source is
  the rule type (@name, @description, @rule, @enabled). Saved by PUT edit=true state {name,
  description, rule, enabled} (a new rule object replaces the old one, so every key is sent); the
  answer is JSHint's validation of the rule. DELETE edit=true removes it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:import href="core/state-form.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <xsl:template name="page-title">Rule</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="r" select="/*"/>
    <form method="post" action="{$javax.servlet.forward.request_uri}" data-state="state">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="edit" value="true"/>
      <label for="name">Name</label>
      <input type="text" id="name" data-key="name" data-keep="" value="{$r/@name}"/>
      <label for="description">Description</label>
      <input type="text" id="description" data-key="description" data-keep="" value="{$r/@description}"/>
      <label for="rule">Rule (JavaScript; controls by their names, e.g. <code>second.value = first.value;</code>)</label>
      <textarea id="rule" data-key="rule" data-keep="" rows="12"><xsl:value-of select="$r/@rule"/></textarea>
      <label>
        <input type="checkbox" data-key="enabled" value="true" data-off="false">
          <xsl:if test="not($r/@enabled = 'false')"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Enabled</xsl:text>
      </label>
      <xsl:if test="$r/@codeEditMode = 'true'"><input type="hidden" data-key="codeEditMode" value="true"/></xsl:if>
      <xsl:if test="string($r/@priority) != ''"><input type="hidden" data-key="priority" value="{$r/@priority}"/></xsl:if>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <form method="post" action="{$javax.servlet.forward.request_uri}" data-state="" data-next="../rule">
      <input type="hidden" name="_method" value="DELETE"/>
      <input type="hidden" name="edit" value="true"/>
      <p class="buttons"><button type="submit">Delete the rule</button></p>
    </form>
    <p><a href="../rule">Back to the rules</a></p>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
