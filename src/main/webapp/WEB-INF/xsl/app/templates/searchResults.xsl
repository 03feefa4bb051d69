<?xml version="1.0" encoding="UTF-8"?>
<!--
  Control templates of the designer's palette (SearchControl2TemplatesResource,
  .../form/{f}/controltemplates/search).
  GET without action: the tag cloud of the control templates (tags, tagCount, tagBucket) and a
  search. (The user's palette, userPalette, comes as a Saxon ListIterator of plain strings, which
  Saxon 8.7 cannot read as items: it is not declared here, so it is left unread; the found
  templates below mark the palette's ones.)
  GET action=find&state={"taglist":...}: this stylesheet renders the found templates (templates:
  ControlTemplate elements, @id, @name, @description; controlIds: the palette; count; taglist)
  as a fragment the resource returns inside its JSON (controlXhtml).
  The palette changes are a POST of state={"controls":[ids added],"removed":[ids removed]}.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="action" select="''"/>
  <xsl:param name="templates" select="()"/>
  <xsl:param name="controlIds" select="()"/>
  <xsl:param name="count" select="0"/>
  <xsl:param name="taglist" select="''"/>
  <xsl:param name="tags" select="()"/>
  <xsl:param name="tagBucket" select="()"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="string($action) = 'find'">
        <xsl:call-template name="results"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-imports/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="page-title">Control templates</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="buckets" select="$tagBucket"/>
    <p id="tags">
      <xsl:for-each select="$tags">
        <xsl:variable name="i" select="position()"/>
        <a class="{$buckets[$i]}" href="search?action=find&amp;state={encode-for-uri(concat('{&quot;taglist&quot;:&quot;', ., '&quot;}'))}">
          <xsl:value-of select="."/>
        </a>
        <xsl:text> </xsl:text>
      </xsl:for-each>
    </p>
    <form method="get" action="search"
          onsubmit="this.state.value = JSON.stringify({{taglist: this.taglist.value}}); this.taglist.disabled = true;">
      <input type="hidden" name="action" value="find"/>
      <input type="hidden" name="state" value=""/>
      <label for="taglist">Tags</label>
      <input type="text" id="taglist" name="taglist" value=""/>
      <p class="buttons"><button type="submit">Find</button></p>
    </form>
  </xsl:template>

  <xsl:template name="results">
    <div id="control-templates">
      <p>
        <xsl:value-of select="$count"/>
        <xsl:text> templates tagged </xsl:text>
        <xsl:value-of select="$taglist"/>
      </p>
      <xsl:variable name="palette" select="for $c in $controlIds return string($c)"/>
      <xsl:for-each select="$templates">
        <div class="control-template" id="template-{@id}">
          <label>
            <input type="checkbox" name="palette" value="{@id}">
              <xsl:if test="@id = $palette"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:text> </xsl:text>
            <xsl:value-of select="@name"/>
          </label>
          <xsl:if test="string(@description) != ''">
            <p><xsl:value-of select="@description"/></p>
          </xsl:if>
        </div>
      </xsl:for-each>
    </div>
  </xsl:template>

</xsl:stylesheet>
