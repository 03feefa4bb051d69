<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page frame shared by the sign-in, message and configuration views. A view imports this
  stylesheet and overrides the named templates "page-title" and "page-content" (and, where needed,
  the variable "page-class"). SaxonServlet hands every request attribute, request parameter and
  context init parameter to the stylesheet as a parameter of the same name; attribute values come
  as raw objects (strings, booleans, numbers), so views compare them through string().
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no" doctype-system="about:legacy-compat"/>

  <!-- set by ApplicationContainer on every request; may be empty -->
  <xsl:param name="obvefen.product.name" select="''"/>
  <!-- the signed-in user (LoadCurrentUserFilter; an anonymous user when nobody is signed in), the
       tenant of the URL, and false where the sign-out is the single sign-on's (WebAppFilters) -->
  <xsl:param name="currentUser" select="()"/>
  <xsl:param name="tenant.id" select="''"/>
  <xsl:param name="showLogout" select="''"/>
  <!-- set by the servlet container when a resource forwards to the view -->
  <xsl:param name="javax.servlet.forward.context_path" select="''"/>

  <xsl:variable name="context-path" select="string($javax.servlet.forward.context_path)"/>
  <!-- ApplicationContainer.PRIVATE_RESOURCE_URL, relative to the context -->
  <xsl:variable name="login-url" select="concat($context-path, '/web/login')"/>
  <xsl:variable name="product-name" select="string($obvefen.product.name)"/>
  <!-- the class of the body; the mobile views set "mobile" -->
  <xsl:variable name="page-class" select="'webapp'"/>

  <xsl:template match="/">
    <html lang="en">
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <!-- the page's own title only: a form's page is titled by the form -->
        <title><xsl:call-template name="page-title"/></title>
        <style type="text/css">
          body { font-family: sans-serif; margin: 0; background: #f4f4f4; color: #222; }
          .page { max-width: 40em; margin: 3em auto; padding: 1.5em 2em; background: #fff; border: 1px solid #ccc; }
          .mobile .page { margin: 0; border: 0; max-width: none; }
          h1 { font-size: 1.4em; margin-top: 0; }
          label { display: block; margin-top: .8em; }
          input[type=text], input[type=password], textarea { width: 100%; box-sizing: border-box; padding: .4em; }
          .buttons { margin-top: 1.2em; }
          .message-error { color: #a00; }
          .message-info { color: #060; }
          table { border-collapse: collapse; width: 100%; }
          th, td { border: 1px solid #ccc; padding: .3em .5em; text-align: left; vertical-align: top; }
          .status-Error { color: #a00; } .status-Warning { color: #a60; } .status-Ok { color: #060; }
        </style>
        <script type="text/javascript">
          /* in the frame of another site's page (EmbedResource, its resize.js): the page tells
             its height, and submits its form when that page asks (extSubmit) */
          if (window.parent !== window) {
            window.addEventListener('load', function () {
              var tell = function () {
                var h = Math.ceil(document.documentElement.getBoundingClientRect().height);
                window.parent.postMessage({ obvefenHeight: h }, '*');
              };
              tell();
              if (window.ResizeObserver) { new ResizeObserver(tell).observe(document.body); }
            });
            window.addEventListener('message', function (e) {
              var b = e.data === 'obvefen.submit' ? document.querySelector('button[data-submit]') : null;
              if (b) { b.click(); }
            });
          }
        </script>
        <xsl:call-template name="page-head"/>
      </head>
      <body class="{$page-class}">
        <div class="page">
          <xsl:if test="exists($currentUser/@id) and string($currentUser/@anonymous) != 'true'
                        and string($showLogout) != 'false'">
            <p class="signout"><a href="{$context-path}/web{if (string($tenant.id) != '')
                then concat('/tn/', encode-for-uri($tenant.id)) else ''}/logout">Sign out</a></p>
          </xsl:if>
          <h1><xsl:call-template name="page-title"/></h1>
          <xsl:call-template name="page-content"/>
        </div>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="page-title">
    <xsl:value-of select="if ($product-name != '') then $product-name else 'Obvefen'"/>
  </xsl:template>

  <xsl:template name="page-content"/>

  <!-- More of the head (a view's own styles). -->
  <xsl:template name="page-head"/>

  <!-- A message paragraph; nothing when the text is empty. -->
  <xsl:template name="message">
    <xsl:param name="text" select="''"/>
    <xsl:param name="class" select="'message-error'"/>
    <xsl:if test="string($text) != ''">
      <p class="{$class}"><xsl:value-of select="$text"/></p>
    </xsl:if>
  </xsl:template>

  <!-- A hidden field that carries a value on; nothing when the value is empty. -->
  <xsl:template name="hidden">
    <xsl:param name="name"/>
    <xsl:param name="value" select="''"/>
    <xsl:if test="string($value) != ''">
      <input type="hidden" name="{$name}" value="{$value}"/>
    </xsl:if>
  </xsl:template>

  <!-- A link shown as the way on from a message page. -->
  <xsl:template name="continue">
    <xsl:param name="url" select="''"/>
    <xsl:param name="label" select="''"/>
    <xsl:if test="string($url) != ''">
      <p class="buttons">
        <a href="{$url}"><xsl:value-of select="if (string($label) != '') then $label else 'Continue'"/></a>
      </p>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
