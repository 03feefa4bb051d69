<?xml version="1.0" encoding="UTF-8"?>
<!--
  Link another user's application (ApplicationFactoryResource GET edit=true&link=true). Posts
  edit=true, link=true and state, a JSON object {"linkApp": path} read by parseLinkApp: the path
  names tenant, user and application as /tn/{t}/user/{u}/app/{a} (or /u/{uuid}).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="message-error" select="''"/>

  <xsl:template name="page-title">Link an application</xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <form method="post" action="app"
          onsubmit="this.elements['state'].value = JSON.stringify({{linkApp: document.getElementById('linkApp').value}}); return true;">
      <input type="hidden" name="edit" value="true"/>
      <input type="hidden" name="link" value="true"/>
      <input type="hidden" name="state" value=""/>
      <label for="linkApp">Application path (/tn/{tenant}/user/{user}/app/{application})</label>
      <input type="text" id="linkApp" value="" placeholder="/tn/acme/user/ann/app/_abc"/>
      <p class="buttons">
        <button type="submit">Link</button>
        <xsl:text> </xsl:text>
        <a href="app">Cancel</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
