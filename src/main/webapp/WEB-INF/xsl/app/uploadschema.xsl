<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload an XML schema (SchemaFactoryResource / GlobalSchemaFactoryResource GET edit=true, and
  after a refused upload with messages-error, a sequence of messages). Posts multipart to
  schema?edit=true: schema-file (an .xsd or a zip of schemas), schema-name, schema-desc,
  schema-root (the root .xsd within a zip) and action=Upload.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="messages-error" select="()"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="global" select="false()"/>

  <xsl:template name="page-title">Upload a schema</xsl:template>

  <xsl:template name="page-content">
    <xsl:for-each select="$messages-error, $message-error">
      <xsl:call-template name="message">
        <xsl:with-param name="text" select="string(.)"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:if test="string($global) = 'true'">
      <p>The schema is added to the schemas of the tenant.</p>
    </xsl:if>
    <form method="post" action="schema?edit=true" enctype="multipart/form-data">
      <label for="schema-file">Schema file (.xsd or zip)</label>
      <input type="file" id="schema-file" name="schema-file"/>
      <label for="schema-name">Name</label>
      <input type="text" id="schema-name" name="schema-name" value=""/>
      <label for="schema-desc">Description</label>
      <input type="text" id="schema-desc" name="schema-desc" value=""/>
      <label for="schema-root">Root schema file within a zip (optional)</label>
      <input type="text" id="schema-root" name="schema-root" value=""/>
      <p class="buttons">
        <button type="submit" name="action" value="Upload">Upload</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
