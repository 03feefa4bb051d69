<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shown after "New application" (ApplicationFactoryResource POST edit=true, {o}/app): the new
  application is the source document (SaxonServlet.SOURCE_ATTR), so /* is the Application
  element. The form names it through ApplicationResource PUT (action=Update) at {o}/app/{a},
  which goes on to the application's forms (dest=forms).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">New application</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="app" select="/*[1]"/>
    <p class="message-info">
      <xsl:text>The application "</xsl:text>
      <xsl:value-of select="$app/@name"/>
      <xsl:text>" was created.</xsl:text>
    </p>
    <form method="post" action="app/{encode-for-uri($app/@id)}">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="action" value="Update"/>
      <input type="hidden" name="dest" value="forms"/>
      <input type="hidden" name="colorScheme" value="{$app/@colorScheme}"/>
      <input type="hidden" name="formActionBaseURL" value="{$app/@formActionBaseURL}"/>
      <input type="hidden" name="docActionBaseURL" value="{$app/@docActionBaseURL}"/>
      <label for="name">Name</label>
      <input type="text" id="name" name="name" value="{$app/@name}"/>
      <label for="description">Description</label>
      <textarea id="description" name="description" rows="3"><xsl:value-of select="$app/@description"/></textarea>
      <p class="buttons">
        <button type="submit">Save and add forms</button>
        <xsl:text> </xsl:text>
        <a href="app">Back to the applications</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
