<?xml version="1.0" encoding="UTF-8"?>
<!--
  For pages whose resource reads an XML document from the first part of a multipart POST
  (XMLContentHandler: one element per value, e.g. <form><U>bob</U><Email>b@x.org</Email></form>;
  several values of one name are joined with commas by the resource).

  A page includes this stylesheet, calls the template "xml-post-script" once, and gives each such
  form onsubmit="return postXml(this)" (or postXml(this, 'next-url') to go to a page after a
  successful post). Every named field of the form with a value becomes one element (empty fields
  are left out: the resources keep the stored value for a missing one, and unchecked check boxes
  and radio buttons are left out as well), and the selected options of a multiple select are sent as one
  comma-separated value. The reply replaces the page when it is an HTML page, and is otherwise
  shown in the element with id "xml-post-result".
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template name="xml-post-script">
    <p id="xml-post-result" class="message-info"></p>
    <script type="text/javascript"><![CDATA[
function xmlEscape(s) {
  return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}
function postXml(form, next) {
  var xml = '<form>';
  for (var i = 0; i < form.elements.length; i++) {
    var el = form.elements[i];
    if (!el.name || el.disabled) continue;
    var type = (el.type || '').toLowerCase();
    if (type == 'submit' || type == 'button' || type == 'reset' || type == 'file') continue;
    if ((type == 'checkbox' || type == 'radio') && !el.checked) continue;
    var value = el.value;
    if (type == 'select-multiple') {
      var values = [];
      for (var j = 0; j < el.options.length; j++) {
        if (el.options[j].selected) values.push(el.options[j].value);
      }
      value = values.join(',');
    }
    if (value === '') continue;
    xml += '<' + el.name + '>' + xmlEscape(value) + '</' + el.name + '>';
  }
  xml += '</form>';
  var data = new FormData();
  data.append('xml', new Blob([xml], { type: 'text/xml' }), 'form.xml');
  var result = document.getElementById('xml-post-result');
  fetch(form.action, { method: 'POST', body: data, credentials: 'same-origin' }).then(function (r) {
    return r.text().then(function (text) {
      if (r.ok && next) {
        window.location.href = next;
      } else if (r.redirected) {
        window.location.href = r.url;
      } else if (/<html/i.test(text)) {
        document.open();
        document.write(text);
        document.close();
      } else {
        result.className = r.ok ? 'message-info' : 'message-error';
        result.textContent = text || (r.ok ? 'Saved.' : 'The request failed (' + r.status + ').');
      }
    });
  }, function (e) {
    result.className = 'message-error';
    result.textContent = 'The request failed: ' + e;
  });
  return false;
}
]]></script>
  </xsl:template>

</xsl:stylesheet>
