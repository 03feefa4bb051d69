<?xml version="1.0" encoding="UTF-8"?>
<!--
  The template categories of a tenant (TenantCategoriesResource GET, [/tn/{t}]/categories?categoryType=).
  Attribute: formURL, the embedded categories form of tenant d (its submission posts the
  categories back to this resource as XML: Tenant, CategoryType, Category).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="formURL" select="''"/>

  <xsl:template name="page-title">Categories</xsl:template>

  <xsl:template name="page-content">
    <iframe id="categories-form" src="{$formURL}" style="width:100%; height:30em; border:0"/>
  </xsl:template>

</xsl:stylesheet>
