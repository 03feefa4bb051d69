<?xml version="1.0" encoding="UTF-8"?>
<!--
  Update an application schema (SchemaWrapperResource GET edit=true, {o}/app/{a}/schema/{s};
  again after a refused update with messages-error). The schema is the attribute
  com.galranex.forms.storage.SchemaWrapper (metadata/@name, @description, @fileName); rootXSDFile
  is its root file. Posts multipart to {s}?edit=true: schema-file (optional: without it only name
  and description change), schema-name, schema-desc, schema-root and action=Update or Cancel.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="com.galranex.forms.storage.SchemaWrapper" select="()"/>
  <xsl:param name="rootXSDFile" select="''"/>
  <xsl:param name="messages-error" select="()"/>

  <xsl:template name="page-title">Update a schema</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="sw" select="$com.galranex.forms.storage.SchemaWrapper"/>
    <xsl:for-each select="$messages-error">
      <xsl:call-template name="message">
        <xsl:with-param name="text" select="string(.)"/>
      </xsl:call-template>
    </xsl:for-each>
    <form method="post" action="{encode-for-uri($sw/@id)}?edit=true" enctype="multipart/form-data">
      <label for="schema-name">Name</label>
      <input type="text" id="schema-name" name="schema-name" value="{$sw/metadata/@name}"/>
      <label for="schema-desc">Description</label>
      <input type="text" id="schema-desc" name="schema-desc" value="{$sw/metadata/@description}"/>
      <label for="schema-file">New schema file (optional; now: <xsl:value-of select="$sw/metadata/@fileName"/>)</label>
      <input type="file" id="schema-file" name="schema-file"/>
      <label for="schema-root">Root schema file within a zip</label>
      <input type="text" id="schema-root" name="schema-root" value="{$rootXSDFile}"/>
      <p class="buttons">
        <button type="submit" name="action" value="Update">Update</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
    <xsl:if test="$sw/schemaType">
      <h2>Schema files</h2>
      <p>A form binds an element of a file under .../form/{f}/schema/{schema}/{file}/element/{element}.</p>
      <table id="schema-files">
        <tr><th>File</th><th>Id</th></tr>
        <xsl:for-each select="$sw/schemaType">
          <tr><td><xsl:value-of select="if (@origFileName != '') then @origFileName else @name"/></td><td><code><xsl:value-of select="@id"/></code></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <p><a href="../schema">Back to the schemas</a></p>
  </xsl:template>

</xsl:stylesheet>
