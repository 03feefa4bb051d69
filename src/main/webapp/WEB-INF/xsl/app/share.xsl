<?xml version="1.0" encoding="UTF-8"?>
<!--
  The share dialog of a form or flow type (ShareFormOrFlowResource GET,
  {o}/app/{a}/formtype/{ft}/share and .../flowtype/{ft}/share). Attributes: share-all (no options
  configured: every way is offered), else one true attribute per option named in the setting
  obvefen.share.options (link, embed, email); obvefen.enable.google.gadget. The links are those of
  the type itself: its URL opens a new form or flow, .../embed?type=js gives the script that
  embeds it in another page.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="share-all" select="false()"/>
  <xsl:param name="link" select="false()"/>
  <xsl:param name="embed" select="false()"/>
  <xsl:param name="email" select="false()"/>
  <xsl:param name="com.obvefen.servlet.forward.scheme" select="'http'"/>
  <xsl:param name="com.obvefen.servlet.forward.server_name" select="''"/>
  <xsl:param name="com.obvefen.servlet.forward.server_port" select="''"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <xsl:variable name="all" select="string($share-all) = 'true'"/>
  <!-- the type's own path: the request's path less "/share" -->
  <xsl:variable name="type-path" select="replace(string($javax.servlet.forward.request_uri), '/share/?$', '')"/>
  <xsl:variable name="port" select="string($com.obvefen.servlet.forward.server_port)"/>
  <xsl:variable name="type-url" select="concat($com.obvefen.servlet.forward.scheme, '://',
      $com.obvefen.servlet.forward.server_name, if ($port = ('', '80', '443')) then '' else concat(':', $port),
      $type-path)"/>

  <xsl:template name="page-title">Share</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="$all or string($link) = 'true'">
      <label for="share-link">Link</label>
      <input type="text" id="share-link" readonly="readonly" value="{$type-url}"/>
    </xsl:if>
    <xsl:if test="$all or string($embed) = 'true'">
      <label for="share-embed">Embed in a web page</label>
      <textarea id="share-embed" rows="3" readonly="readonly">
        <xsl:value-of select="concat('&lt;script type=&quot;text/javascript&quot; src=&quot;', $type-url,
            '/embed?type=js&amp;container=true&quot;&gt;&lt;/script&gt;')"/>
      </textarea>
    </xsl:if>
    <xsl:if test="$all or string($email) = 'true'">
      <p><a id="share-email" href="mailto:?body={encode-for-uri($type-url)}">Send the link by email</a></p>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
