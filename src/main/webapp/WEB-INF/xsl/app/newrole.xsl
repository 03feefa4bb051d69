<?xml version="1.0" encoding="UTF-8"?>
<!--
  Add a role (RoleFactoryResource GET edit=true). The resource reads an XML document from the
  first part of a multipart POST to role?edit=true (XMLContentHandler): R, the role name. It
  answers with an empty page; the roles are shown afterwards.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>
  <xsl:include href="../core/xmlpost.xsl"/>

  <xsl:template name="page-title">Add a role</xsl:template>

  <xsl:template name="page-content">
    <form method="post" action="role?edit=true" onsubmit="return postXml(this, 'role')">
      <label for="R">Role name</label>
      <input type="text" id="R" name="R" value="" required="required"/>
      <p class="buttons">
        <button type="submit">Add</button>
        <xsl:text> </xsl:text>
        <a href="role">Cancel</a>
      </p>
    </form>
    <xsl:call-template name="xml-post-script"/>
  </xsl:template>

</xsl:stylesheet>
