<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page before a form is opened with documents from the browser (FormTypeResource GET with
  _browserdocs=true): formType is the form type, formTypeUrl the URL that makes the new instance
  (POST; the query keeps _browserdocs=true). With _browserdocs=true MultipartDocumentSet reads every
  part, text field or file, as an XML document of the form type, so the page offers one of each
  per document type; empty parts are skipped.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
>

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="formType" select="()"/>
  <xsl:param name="formTypeUrl" select="''"/>

  <!-- the form type object arrives as its element (EcoreConfiguration) -->
  <xsl:variable name="ft" select="$formType[. instance of node()]/descendant-or-self::*[1]"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($ft/@name) != '') then $ft/@name else 'New form'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="{$formTypeUrl}" enctype="multipart/form-data">
      <p>Start the form from XML documents (optional).</p>
      <xsl:for-each select="$ft/documentTypeSet/documentTypes">
        <xsl:variable name="name" select="if (string(@name) != '') then string(@name) else concat('document', position())"/>
        <fieldset>
          <legend><xsl:value-of select="$name"/></legend>
          <label for="doc-{position()}">XML text</label>
          <textarea id="doc-{position()}" name="{$name}" rows="6"/>
          <label for="file-{position()}">or an XML file</label>
          <input id="file-{position()}" type="file" name="{$name}" accept=".xml,text/xml,application/xml"/>
        </fieldset>
      </xsl:for-each>
      <p class="buttons"><button type="submit">Open the form</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
