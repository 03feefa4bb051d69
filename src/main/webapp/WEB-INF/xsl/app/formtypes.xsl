<?xml version="1.0" encoding="UTF-8"?>
<!--
  The forms of an application (FormTypeFactoryResource GET, {o}/app/{a}/formtype). The
  application (com.galranex.forms.user.Application) holds one formTypes wrapper per form, whose
  formType child is the form type (@id, @name, @description, @deployState). Links are relative to
  the list: formtype/{ft} opens a new form, POST edit=true opens the designer (Access: its access
  control page), formtype/{ft}/copy copies it, formtype/{ft}?edit=true downloads the form zip,
  .../thumbnail is its thumbnail, and DELETE removes it; publish (as a template), share and locale
  (translations) are pages below it.
  "New form" posts edit=true without a file, which adds an empty form type; "New form from a
  template" is the new-form wizard (formtemplates).
  POST formorflowtype/{ft}/toggledeploy moves a form between development and production.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:param name="com.galranex.forms.user.Application" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="template-app-name" select="''"/>

  <xsl:template name="page-title">Forms</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="$com.galranex.forms.user.Application"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p>
      <xsl:text>Forms of the application </xsl:text>
      <xsl:value-of select="$app/@name"/>
      <xsl:if test="string($template-app-name) != ''"> (installed from a template)</xsl:if>
    </p>
    <xsl:variable name="types" select="$app/formTypes/formType"/>
    <xsl:choose>
      <xsl:when test="empty($types)"><p>There are no forms yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="formtypes">
          <thead><tr><th>Form</th><th>Description</th><th>State</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$types">
              <xsl:variable name="href" select="concat('formtype/', encode-for-uri(@id))"/>
              <tr>
                <td><a href="{$href}"><xsl:value-of select="@name"/></a></td>
                <td><xsl:value-of select="@description"/></td>
                <td>
                  <xsl:value-of select="@deployState"/>
                  <form method="post" action="formorflowtype/{encode-for-uri(@id)}/toggledeploy" style="display:inline"
                        onsubmit="return postXml(this, 'formtype')">
                    <xsl:text> </xsl:text>
                    <button type="submit">
                      <xsl:value-of select="if (@deployState = 'DEVELOPMENT') then 'To production' else 'To development'"/>
                    </button>
                  </form>
                </td>
                <td>
                  <form method="post" action="{$href}" style="display:inline">
                    <input type="hidden" name="edit" value="true"/>
                    <input type="hidden" name="showPalette" value="true"/>
                    <button type="submit">Design</button>
                    <xsl:text> </xsl:text>
                    <button type="submit" data-then="acl">Access</button>
                  </form>
                  <form method="post" action="{$href}/copy" style="display:inline">
                    <input type="hidden" name="edit" value="true"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Copy</button>
                  </form>
                  <xsl:text> </xsl:text>
                  <a href="{$href}?edit=true">Download</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/publish?edit=true">Publish</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/share">Share</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/locale?edit=true&amp;backlink=../../formtype">Translations</a>
                  <xsl:text> | </xsl:text>
                  <a href="{$href}/thumbnail?edit=true">Thumbnail</a>
                  <form method="post" action="{$href}" style="display:inline"
                        onsubmit="return confirm('Delete this form?')">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Delete</button>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:call-template name="xml-post-script"/>
    <script type="text/javascript">
      <!-- "Access": the access control of the designer's editing copy (FormTypeResource POST
           edit=true with responsetype=url answers the designer's URL) -->
      <xsl:text disable-output-escaping="yes"><![CDATA[
Array.prototype.forEach.call(document.querySelectorAll('button[data-then]'), function (b) {
  b.addEventListener('click', function (e) {
    e.preventDefault();
    fetch(b.form.getAttribute('action'), { method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams({ edit: 'true', responsetype: 'url' }) }).then(function (r) {
      return r.text().then(function (url) { location.href = url.split('?')[0] + '/' + b.getAttribute('data-then'); });
    });
  });
});
]]></xsl:text>
    </script>
    <form method="post" action="formtype" class="buttons">
      <input type="hidden" name="edit" value="true"/>
      <button type="submit">New form</button>
    </form>
    <p>
      <a href="formtype?edit=true">Upload a form</a>
      <xsl:text> | </xsl:text>
      <a href="flowtype">Flows</a>
      <xsl:text> | </xsl:text>
      <a href="formtemplates">New form from a template</a>
      <xsl:text> | </xsl:text>
      <a href="../{encode-for-uri($app/@id)}?edit=true">Application settings</a>
      <xsl:text> | </xsl:text>
      <a href="../../app">Back to the applications</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
