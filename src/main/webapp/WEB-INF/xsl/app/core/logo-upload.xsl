<?xml version="1.0" encoding="UTF-8"?>
<!--
  The logo of a space (SpaceEditResource GET, {o}/space/{s}/edit/logo?edit=true). Attributes:
  editable.item.name (logo), editable.action.name, editable.info.head, editable.info.desc. The
  upload is a multipart POST of the image to the page's own URL, which keeps it with the edited
  space and goes back to the space editor ({space}/edit?edit=true); DELETE drops it. The space
  editor's commit stores it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="editable.info.head" select="''"/>
  <xsl:param name="editable.info.desc" select="''"/>

  <xsl:template name="page-title">
    <xsl:value-of select="$editable.info.head"/>
  </xsl:template>

  <xsl:template name="page-content">
    <p><xsl:value-of select="$editable.info.desc"/></p>
    <form method="post" action="logo?edit=true" enctype="multipart/form-data">
      <label for="logo-file">Image</label>
      <input type="file" id="logo-file" name="file" accept="image/*"/>
      <p class="buttons"><button type="submit">Upload</button></p>
    </form>
    <form method="post" action="logo?edit=true" class="buttons">
      <input type="hidden" name="_method" value="DELETE"/>
      <button type="submit">Remove the logo</button>
    </form>
  </xsl:template>

</xsl:stylesheet>
