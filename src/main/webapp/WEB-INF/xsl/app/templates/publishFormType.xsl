<?xml version="1.0" encoding="UTF-8"?>
<!--
  Publish a form type as a template (FormTypeTemplateResource GET, .../formtype/{ft}/publish).
  Attribute: templateName (the form type's name). The multipart POST to publish carries
  TemplateName, Description (at most 255), TagsCommaSeparated, Categories and Features
  (TemplatesUtil), and Tenant, the tenant whose gallery lists the template (the tenant of the
  page); the resource then goes back to the form types. Page and POST carry edit=true: the form
  type's guard then asks for EDIT, which a publisher of the tenant has (SecuredUtil).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="templateName" select="''"/>
  <xsl:param name="com.galranex.forms.user.Tenant" select="()"/>

  <xsl:template name="page-title">Publish as a template</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="publish?edit=true" enctype="multipart/form-data">
      <xsl:call-template name="template-fields"/>
      <p class="buttons">
        <button type="submit">Publish</button>
        <xsl:text> </xsl:text>
        <a href="../../formtype">Cancel</a>
      </p>
    </form>
  </xsl:template>

  <xsl:template name="template-fields">
    <input type="hidden" name="Tenant" value="{$com.galranex.forms.user.Tenant/@id}"/>
    <label for="TemplateName">Template name</label>
    <input type="text" id="TemplateName" name="TemplateName" value="{$templateName}" required="required"/>
    <label for="Description">Description</label>
    <textarea id="Description" name="Description" rows="3" maxlength="255"></textarea>
    <label for="TagsCommaSeparated">Tags (separated by commas)</label>
    <input type="text" id="TagsCommaSeparated" name="TagsCommaSeparated" value=""/>
    <label for="Categories">Categories (separated by commas)</label>
    <input type="text" id="Categories" name="Categories" value=""/>
    <label for="Features">Features (separated by commas)</label>
    <input type="text" id="Features" name="Features" value=""/>
  </xsl:template>

</xsl:stylesheet>
