<?xml version="1.0" encoding="UTF-8"?>
<!--
  The space editor (SpaceResource GET ?edit=true, {o}/space/{s}?edit=true; the logo upload comes
  back to {o}/space/{s}/edit?edit=true). The editor works on a copy of the space held for the
  user until "Commit Changes" (POST actionType=Commit Changes on the space) stores it, or "Cancel
  Changes" drops it (both posted to {space}/edit?edit=true, then back to the space list). Attributes: com.galranex.forms.space.Space (@id, @name, @owner, @tenant,
  @width, @showLogin), space.left.block, space.bottom.block.
  The space's settings are a PUT of state={"name", "width", "height", "theme", "colorScheme" (the
  style chosen among the owner's, tenant admin's and global user's styles), "showLogin"} on one of its parts' editors ({space}/edit/menu?edit=true; SpaceEditResource),
  answered "x=" and the state; the parts (menu, left and bottom panels, home page, logo) have
  editors of their own at {space}/edit/{part}?edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.space.Space" select="()"/>
  <xsl:param name="space.left.block" select="false()"/>
  <xsl:param name="space.bottom.block" select="false()"/>
  <!-- the styles the space may take: the owner's, its tenant admin's and the global user's -->
  <xsl:param name="com.galranex.forms.user.User" select="()"/>
  <xsl:param name="tenantAdminUser" select="()"/>
  <xsl:param name="obvefenUser" select="()"/>

  <xsl:variable name="space" select="$com.galranex.forms.space.Space"/>
  <xsl:variable name="space-url" select="concat($context-path, '/web/tn/', encode-for-uri($space/@tenant),
      '/user/', encode-for-uri($space/@owner), '/space/', encode-for-uri($space/@id))"/>

  <xsl:template name="page-title">
    <xsl:value-of select="concat('Edit space ', $space/@name)"/>
  </xsl:template>

  <xsl:template name="page-content">
    <form id="space-settings" onsubmit="return obvefenSaveSpace(this);">
      <label for="space-name">Name</label>
      <input type="text" id="space-name" name="name" maxlength="50" value="{$space/@name}"/>
      <label for="space-width">Width</label>
      <input type="text" id="space-width" name="width" value="{$space/@width}"/>
      <label for="space-height">Height</label>
      <input type="text" id="space-height" name="height" value=""/>
      <label for="space-style">Style</label>
      <select id="space-style" name="colorScheme">
        <option value="">(none)</option>
        <xsl:for-each-group select="$com.galranex.forms.user.User/colorSchemes, $tenantAdminUser/colorSchemes,
            $obvefenUser/colorSchemes" group-by="@id">
          <option value="{@id}">
            <xsl:if test="string(@id) = string($space/style/@colorScheme)">
              <xsl:attribute name="selected">selected</xsl:attribute>
            </xsl:if>
            <xsl:value-of select="@name"/>
          </option>
        </xsl:for-each-group>
      </select>
      <label>
        <input type="checkbox" name="showLogin" value="true">
          <xsl:if test="string($space/@showLogin) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Show the sign-in entry</xsl:text>
      </label>
      <p class="buttons"><button type="submit">Save settings</button> <span id="space-status" role="status"></span></p>
    </form>
    <h2>Parts</h2>
    <ul id="space-parts">
      <li><a href="{$space-url}/edit/menu?edit=true">Menu</a></li>
      <li>
        <a href="{$space-url}/edit/left?edit=true">Left panel</a>
        <xsl:value-of select="if (string($space.left.block) = 'true') then ' (shown)' else ' (hidden)'"/>
      </li>
      <li>
        <a href="{$space-url}/edit/bottom?edit=true">Bottom panel</a>
        <xsl:value-of select="if (string($space.bottom.block) = 'true') then ' (shown)' else ' (hidden)'"/>
      </li>
      <li><a href="{$space-url}/edit/home?edit=true">Home page</a></li>
      <li><a href="{$space-url}/edit/logo?edit=true">Logo</a></li>
    </ul>
    <!-- posted below the space ({space}/edit), where the answer's "../../space" is the space list -->
    <form method="post" action="{$space-url}/edit?edit=true" class="buttons">
      <button type="submit" name="actionType" value="Commit Changes">Commit Changes</button>
      <xsl:text> </xsl:text>
      <button type="submit" name="actionType" value="Cancel Changes">Cancel Changes</button>
    </form>
    <script type="text/javascript">
      <xsl:text>var obvefenSpaceEditUrl = '</xsl:text>
      <xsl:value-of select="concat($space-url, '/edit/menu?edit=true')"/>
      <xsl:text>';</xsl:text>
      <xsl:text disable-output-escaping="yes"><![CDATA[
function obvefenSaveSpace(f) {
  var state = { name: f.name.value, showLogin: f.showLogin.checked ? 'true' : 'false',
      colorScheme: f.colorScheme.value };
  if (f.width.value) { state.width = f.width.value; }
  if (f.height.value) { state.height = f.height.value; }
  fetch(obvefenSpaceEditUrl, { method: 'POST', credentials: 'same-origin',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
      body: '_method=PUT&state=' + encodeURIComponent(JSON.stringify(state)) })
    .then(function (r) { return r.text(); })
    .then(function (t) {
      var s = JSON.parse(t.replace(/^x=/, ''));
      document.getElementById('space-status').textContent = s.editStatus === 4 ? 'The name is too long.' : 'Saved.';
    });
  return false;
}
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
