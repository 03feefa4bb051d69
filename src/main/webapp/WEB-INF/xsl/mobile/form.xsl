<?xml version="1.0" encoding="UTF-8"?>
<!--
  The form page on phones and tablets (FormResource: obvefen.phone / obvefen.tablet): the desktop
  page in the mobile frame. The submit is posted as multipart/form-data, which is what FormResource
  parses for phone and tablet forms (Utilities.parseRequest); formAction and cname also ride in the
  query string, where FormResource reads them.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../app/form.xsl"/>

  <xsl:variable name="mobile" select="true()"/>

</xsl:stylesheet>
