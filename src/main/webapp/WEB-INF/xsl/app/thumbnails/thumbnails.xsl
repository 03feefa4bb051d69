<?xml version="1.0" encoding="UTF-8"?>
<!--
  The thumbnail picker of a form or flow type (ThumbnailResource GET edit=true): thumbnail is the current one,
  obvefen.default.thumbnails the names of the built-in ones; POST thumbnail=name chooses one, a file upload sets
  an own image.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>
  <xsl:param name="thumbnail" select="''"/>
  <xsl:param name="obvefen.default.thumbnails" select="()"/>

  <xsl:template name="page-title">Thumbnail</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="string($thumbnail) != ''"><p>Current thumbnail: <span class="current"><xsl:value-of select="$thumbnail"/></span></p></xsl:if>
    <form method="post" action="{$javax.servlet.forward.request_uri}">
      <xsl:for-each select="$obvefen.default.thumbnails">
        <label><input type="radio" name="thumbnail" value="{.}"/><xsl:text> </xsl:text><xsl:value-of select="."/></label>
      </xsl:for-each>
      <p class="buttons"><button type="submit">Choose</button></p>
    </form>
    <form method="post" action="{$javax.servlet.forward.request_uri}" enctype="multipart/form-data">
      <label for="file">Upload your own image</label>
      <input type="file" id="file" name="file"/>
      <p class="buttons"><button type="submit">Upload</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
