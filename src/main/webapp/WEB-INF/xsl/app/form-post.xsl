<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page after a form (or flow step) is submitted (ActionTypeUtil.renderPostSubmit, FlowService):
  url is where to go next (none: the window is closed), window names where to open it ("window",
  the current one; "top"; "parent"; any other name opens that window), message an optional text.
  Only http(s) and relative URLs are followed.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="url" select="''"/>
  <xsl:param name="window" select="''"/>
  <xsl:param name="message" select="''"/>

  <xsl:variable name="next" select="if (matches(string($url), '^\s*[a-zA-Z][a-zA-Z0-9+.\-]*:')
                                        and not(matches(string($url), '^\s*https?:', 'i')))
                                    then '' else normalize-space(string($url))"/>

  <xsl:template name="page-title">Form submitted</xsl:template>

  <xsl:template name="page-content">
    <div id="post" data-url="{$next}" data-window="{$window}">
      <xsl:call-template name="message">
        <xsl:with-param name="text" select="if (string($message) != '') then $message
                                            else 'Thank you, the form has been submitted.'"/>
        <xsl:with-param name="class" select="'message-info'"/>
      </xsl:call-template>
      <xsl:call-template name="continue">
        <xsl:with-param name="url" select="$next"/>
      </xsl:call-template>
    </div>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var d = document.getElementById('post');
  var url = d.getAttribute('data-url');
  var w = d.getAttribute('data-window') || 'window';
  if (!url) { try { window.close(); } catch (e) { /* not closable */ } return; }
  if (w === 'window' || w === 'self' || w === '_self') { window.location.replace(url); }
  else if (w === 'top' || w === '_top') { window.top.location.href = url; }
  else if (w === 'parent' || w === '_parent') { window.parent.location.href = url; }
  else { window.open(url, w); }
})();
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
