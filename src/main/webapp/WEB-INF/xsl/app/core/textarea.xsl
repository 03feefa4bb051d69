<?xml version="1.0" encoding="UTF-8"?>
<!--
  A text part of a space to edit (SpaceEditResource GET, {o}/space/{s}/edit/menu|left|bottom|home
  ?edit=true). Attributes: editable.content (the text), editable.item.name (menu, leftcontent,
  bottomcontent, homecontent), editable.action.name, editable.info.head, editable.info.desc.
  Saving is a PUT of state={"item": name, "content": text} (the panels add "visible":
  "true"|"false") on the page's own URL, answered "x=" and the state; the space editor then commits
  the space.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="editable.content" select="''"/>
  <xsl:param name="editable.item.name" select="''"/>
  <xsl:param name="editable.action.name" select="''"/>
  <xsl:param name="editable.info.head" select="''"/>
  <xsl:param name="editable.info.desc" select="''"/>

  <xsl:variable name="item" select="string($editable.item.name)"/>

  <xsl:template name="page-title">
    <xsl:value-of select="$editable.info.head"/>
  </xsl:template>

  <xsl:template name="page-content">
    <p><xsl:value-of select="$editable.info.desc"/></p>
    <form id="editable" data-item="{$item}" data-action="{$editable.action.name}"
          onsubmit="return obvefenSaveEditable(this);">
      <label for="editable-content">Content</label>
      <textarea id="editable-content" name="content" rows="12">
        <xsl:value-of select="$editable.content"/>
      </textarea>
      <xsl:if test="$item = ('leftcontent', 'bottomcontent')">
        <label><input type="checkbox" name="visible" value="true" checked="checked"/> Shown</label>
      </xsl:if>
      <p class="buttons"><button type="submit">Save</button> <span id="editable-status" role="status"></span></p>
    </form>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
function obvefenSaveEditable(f) {
  var state = { item: f.getAttribute('data-item'), content: f.content.value };
  if (f.visible) { state.visible = f.visible.checked ? 'true' : 'false'; }
  fetch(location.href, { method: 'POST', credentials: 'same-origin',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
      body: '_method=PUT&state=' + encodeURIComponent(JSON.stringify(state)) })
    .then(function (r) { document.getElementById('editable-status').textContent = r.ok ? 'Saved.' : 'Not saved.'; });
  return false;
}
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
