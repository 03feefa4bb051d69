<?xml version="1.0" encoding="UTF-8"?>
<!--
  The thumbnail picker of a form or flow type (ThumbnailResource GET edit=true): thumbnail is the
  current built-in one, asset is set when an own image is uploaded, obvefen.default.thumbnails the
  paths of the built-in ones. Both forms post to the same URL with edit=true (the upload in the
  query: a multipart body's fields are not request parameters): thumbnail=path chooses a built-in
  one, a multipart img-file sets an own image; either way the resource redirects back here, with
  message-error when the upload was refused. thumbnail/download shows the image.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="thumbnail" select="''"/>
  <xsl:param name="asset" select="''"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="obvefen.default.thumbnails" select="()"/>

  <xsl:template name="page-title">Thumbnail</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="url" select="string($javax.servlet.forward.request_uri)"/>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <p><img class="thumbnail" src="{$url}/download" alt="Thumbnail"/></p>
    <xsl:choose>
      <xsl:when test="string($asset) = 'true'"><p>Current thumbnail: <span class="current">your own image</span></p></xsl:when>
      <xsl:when test="string($thumbnail) != ''"><p>Current thumbnail: <span class="current"><xsl:value-of select="$thumbnail"/></span></p></xsl:when>
    </xsl:choose>
    <form method="post" action="{$url}">
      <input type="hidden" name="edit" value="true"/>
      <xsl:for-each select="$obvefen.default.thumbnails">
        <label><input type="radio" name="thumbnail" value="{.}"/><xsl:text> </xsl:text><xsl:value-of select="."/></label>
      </xsl:for-each>
      <p class="buttons"><button type="submit">Choose</button></p>
    </form>
    <form method="post" action="{$url}?edit=true" enctype="multipart/form-data">
      <label for="img-file">Upload your own image</label>
      <input type="file" id="img-file" name="img-file"/>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
