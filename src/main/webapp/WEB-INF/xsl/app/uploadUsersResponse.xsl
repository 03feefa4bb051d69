<?xml version="1.0" encoding="UTF-8"?>
<!--
  The result of validating or loading a users file (com.galranex.forms.web.UsersResource POST
  action=validate-users|load-users): responseJson is "x=" followed by a JSON object with error,
  statusMsg and users (one object per row of the file, with its columns and messages).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="responseJson" select="''"/>

  <xsl:template name="page-title">Upload users</xsl:template>

  <xsl:template name="page-content">
    <p id="status"></p>
    <table id="users-result"></table>
    <p>
      <a href="csv?action=upload-users">Upload another file</a>
      <xsl:text> | </xsl:text>
      <a href="../user?letter=a">Users</a>
    </p>
    <script type="text/javascript">
      <xsl:text>var x; </xsl:text>
      <xsl:value-of select="replace(string($responseJson), '&lt;/', '&lt;\\/')" disable-output-escaping="yes"/>
      <xsl:text>;</xsl:text>
      <![CDATA[
(function () {
  var status = document.getElementById('status');
  if (!x) { status.textContent = 'No result.'; return; }
  status.className = x.error ? 'message-error' : 'message-info';
  status.textContent = x.statusMsg || '';
  var users = x.users || [];
  if (!users.length) return;
  var table = document.getElementById('users-result');
  var names = [];
  for (var i = 0; i < users.length; i++) {
    for (var k in users[i]) if (names.indexOf(k) < 0) names.push(k);
  }
  var head = table.insertRow();
  names.forEach(function (n) { var th = document.createElement('th'); th.textContent = n; head.appendChild(th); });
  users.forEach(function (u) {
    var row = table.insertRow();
    names.forEach(function (n) { row.insertCell().textContent = u[n] == null ? '' : String(u[n]); });
  });
})();
]]></script>
  </xsl:template>

</xsl:stylesheet>
