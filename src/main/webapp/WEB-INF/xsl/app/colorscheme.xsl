<?xml version="1.0" encoding="UTF-8"?>
<!--
  Edit a style (ColorSchemeResource GET edit=true, {o}[/app/{a}]/colorScheme/{id}): the style is
  com.galranex.forms.user.ColorScheme, each of its properties (propsJSON) is also a parameter of
  its own name. Posts multipart to {id}?edit=true (newcs=true for a style just made):
  colorScheme-name, colorScheme-desc, one field per property and action=Update (any other action
  drops a new style). Delete is DELETE edit=true.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.user.ColorScheme" select="()"/>
  <xsl:param name="newcs" select="''"/>

  <xsl:template name="page-title">Style</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="cs" select="$com.galranex.forms.user.ColorScheme"/>
    <xsl:variable name="action" select="concat(encode-for-uri($cs/@id), '?edit=true',
      if ($newcs = 'true') then '&amp;newcs=true' else '')"/>
    <form method="post" action="{$action}" enctype="multipart/form-data">
      <label for="colorScheme-name">Name</label>
      <input type="text" id="colorScheme-name" name="colorScheme-name" value="{$cs/@name}"/>
      <label for="colorScheme-desc">Description</label>
      <input type="text" id="colorScheme-desc" name="colorScheme-desc" value="{$cs/@description}"/>
      <table id="style-properties">
        <tbody>
          <xsl:analyze-string select="string($cs/@propsJSON)" regex="&quot;([^&quot;]+)&quot;:&quot;([^&quot;]*)&quot;">
            <xsl:matching-substring>
              <tr>
                <td><label for="{regex-group(1)}"><xsl:value-of select="regex-group(1)"/></label></td>
                <td><input type="text" id="{regex-group(1)}" name="{regex-group(1)}" value="{regex-group(2)}"/></td>
              </tr>
            </xsl:matching-substring>
          </xsl:analyze-string>
        </tbody>
      </table>
      <p class="buttons">
        <button type="submit" name="action" value="Update">Update</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
    <form method="post" action="{encode-for-uri($cs/@id)}?edit=true" class="buttons">
      <input type="hidden" name="_method" value="DELETE"/>
      <button type="submit">Delete</button>
    </form>
    <p><a href="../colorScheme">Back to the styles</a></p>
  </xsl:template>

</xsl:stylesheet>
