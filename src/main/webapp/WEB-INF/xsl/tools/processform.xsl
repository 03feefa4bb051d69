<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page of a document set acceptor (com.obvefen.tools.ProcessDocsetServlet GET: /tools/bpi,
  /tools/gallery). A form's document action posts its document set here as a multipart POST; by
  hand, choose the documents (the form's XML, ...). The form posts to the page's own URL: the BPI
  acceptor reads the process name from its query, e.g. /tools/bpi?process=p2 (p1 redirects to
  redirectURI or /tools/bpi/home; any other shows the documents).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Post a document set</xsl:template>

  <xsl:template name="page-content">
    <form method="post" enctype="multipart/form-data" id="docset-form">
      <label for="documents">Documents</label>
      <input type="file" id="documents" name="documents" multiple="multiple"/>
      <p class="buttons"><button type="submit">Post</button></p>
    </form>
  </xsl:template>

</xsl:stylesheet>
