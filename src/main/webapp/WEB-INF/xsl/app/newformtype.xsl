<?xml version="1.0" encoding="UTF-8"?>
<!--
  A new form type in an application ({o}/app/{a}/formtype): a POST of edit=true to formtype
  (FormTypeFactoryResource) creates one and goes back to the form types.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">New form</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="formtype">
      <input type="hidden" name="edit" value="true"/>
      <p class="buttons">
        <button type="submit">Create a form</button>
        <xsl:text> </xsl:text>
        <a href="formtype">Cancel</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
