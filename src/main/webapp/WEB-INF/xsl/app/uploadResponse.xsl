<?xml version="1.0" encoding="UTF-8"?>
<!--
  The answer to an upload (UploadResource POST): status (4 stored; 64 too large, 512 too many
  files, 1024 type not allowed), message, controlId, totalAttachments (of the form's document
  set), attachmentFilesJson ("y=" and a JSON array: fileName, fullName, attachmentFileName,
  fileId, size, type of each file stored) and json ("x=" and the changed control states).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="status" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="controlId" select="''"/>
  <xsl:param name="totalAttachments" select="''"/>
  <xsl:param name="attachmentFilesJson" select="''"/>
  <xsl:param name="json" select="''"/>

  <xsl:template name="page-title">Upload</xsl:template>

  <xsl:template name="page-content">
    <p id="upload-status" data-status="{$status}" data-control="{$controlId}"
       data-attachments="{$totalAttachments}"
       class="{if (string($status) = '4' and contains(string($attachmentFilesJson), 'fileId')) then 'message-info' else 'message-error'}">
      <xsl:value-of select="if (string($status) != '4') then $message
                            else if (contains(string($attachmentFilesJson), 'fileId')) then 'The file has been attached.'
                            else 'No file was chosen.'"/>
    </p>
    <ul id="files"></ul>
    <p class="buttons"><a href="../..">Back to the form</a></p>
    <script type="text/javascript">
      <xsl:text>var x, y; </xsl:text>
      <xsl:value-of select="replace(string($attachmentFilesJson), '&lt;/', '&lt;\\/')" disable-output-escaping="yes"/>
      <xsl:text>; </xsl:text>
      <xsl:value-of select="replace(string($json), '&lt;/', '&lt;\\/')" disable-output-escaping="yes"/>
      <xsl:text>;</xsl:text>
      <![CDATA[
(function () {
  var ul = document.getElementById('files');
  (y || []).forEach(function (f) {
    var li = document.createElement('li'), a = document.createElement('a');
    a.href = '../../attachment/' + encodeURIComponent(f.fileId);
    a.textContent = f.fullName;
    li.appendChild(a);
    ul.appendChild(li);
  });
})();
]]></script>
  </xsl:template>

</xsl:stylesheet>
