<?xml version="1.0" encoding="UTF-8"?>
<!--
  The translations of a form type or flow type (FormTypeLocaleResource / FlowTypeLocaleResource
  GET edit=true, .../formtype/{ft}/locale?edit=true&backlink=, .../flowtype/{ft}/locale?...).
  Attributes: l_avail_codes, l_avail_names (the locales the type has, same order), l_codes,
  l_names (every locale the program knows, same order), the FormType or FlowType element (@name),
  backlink (parameter: where Cancel and Back go).
  Each locale downloads from locale/download?locale={code} and is removed by a POST of
  _method=DELETE, edit=true, locale to locale. A new translation is a multipart POST to
  locale?edit=true&backlink= with locale, lang-file (a .properties file), unicode (the file uses
  \u escapes) and action (Upload, or Cancel to go back).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="l_avail_codes" select="()"/>
  <xsl:param name="l_avail_names" select="()"/>
  <xsl:param name="l_codes" select="()"/>
  <xsl:param name="l_names" select="()"/>
  <xsl:param name="com.galranex.forms.form.type.FormType" select="()"/>
  <xsl:param name="com.galranex.forms.flow.type.FlowType" select="()"/>
  <xsl:param name="backlink" select="''"/>

  <xsl:variable name="type" select="($com.galranex.forms.form.type.FormType, $com.galranex.forms.flow.type.FlowType)[1]"/>
  <xsl:variable name="back" select="encode-for-uri(string($backlink))"/>

  <xsl:template name="page-title">Translations</xsl:template>

  <xsl:template name="page-content">
    <p>
      <xsl:text>Translations of </xsl:text>
      <xsl:value-of select="$type/@name"/>
    </p>
    <xsl:variable name="names" select="$l_avail_names"/>
    <xsl:choose>
      <xsl:when test="empty($l_avail_codes)">
        <p id="no-locales">There are no translations yet.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="locales">
          <thead>
            <tr><th>Language</th><th>Code</th><th>Actions</th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$l_avail_codes">
              <xsl:variable name="i" select="position()"/>
              <tr id="locale-{.}">
                <td><xsl:value-of select="$names[$i]"/></td>
                <td><xsl:value-of select="."/></td>
                <td>
                  <a href="locale/download?locale={encode-for-uri(.)}">Download</a>
                  <form method="post" action="locale" style="display:inline"
                        onsubmit="return confirm('Delete this translation?')">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <input type="hidden" name="edit" value="true"/>
                    <input type="hidden" name="locale" value="{.}"/>
                    <input type="hidden" name="backlink" value="{$backlink}"/>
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
    <p><a href="locale/download">Download the strings to translate</a></p>
    <form method="post" action="locale?edit=true&amp;backlink={$back}" enctype="multipart/form-data">
      <label for="locale">Language</label>
      <select id="locale" name="locale">
        <xsl:variable name="all-names" select="$l_names"/>
        <xsl:for-each select="$l_codes">
          <xsl:variable name="i" select="position()"/>
          <option value="{.}"><xsl:value-of select="$all-names[$i]"/></option>
        </xsl:for-each>
      </select>
      <label for="lang-file">Translated strings (.properties)</label>
      <input type="file" id="lang-file" name="lang-file"/>
      <label><input type="checkbox" name="unicode" value="true"/> The file uses \u escapes (not UTF-8)</label>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Back</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
