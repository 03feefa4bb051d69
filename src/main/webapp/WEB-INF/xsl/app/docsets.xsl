<?xml version="1.0" encoding="UTF-8"?>
<!--
  The document sets stored with a form type (DocumentSetResource2 GET
  .../formtype/{ft}/docset; the form service of its forms keeps each set it posts): the documents
  of the form type's wrapper, each a link to docset/{id}?output.type=html.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.form.type.FormType" select="()"/>
  <xsl:param name="com.galranex.forms.user.Application" select="()"/>

  <xsl:variable name="ft" select="$com.galranex.forms.form.type.FormType[. instance of node()]/descendant-or-self::*[1]"/>
  <xsl:variable name="app" select="$com.galranex.forms.user.Application[. instance of node()]/descendant-or-self::*[1]"/>
  <!-- the form type is the root of its own element, its wrapper is one of the application's -->
  <xsl:variable name="sets" select="$app/formTypes[formType/@id = $ft/@id]/documents"/>

  <xsl:template name="page-title">
    <xsl:value-of select="concat('Document sets of ', $ft/@name)"/>
  </xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="empty($sets)">
        <p id="no-docsets">The form type has no document sets.</p>
      </xsl:when>
      <xsl:otherwise>
        <ul id="docsets">
          <xsl:for-each select="$sets">
            <li><a href="docset/{@id}?output.type=html"><xsl:value-of select="@id"/></a></li>
          </xsl:for-each>
        </ul>
      </xsl:otherwise>
    </xsl:choose>
    <p class="buttons"><a href="../../formtype">Form types</a></p>
  </xsl:template>

</xsl:stylesheet>
