<?xml version="1.0" encoding="UTF-8"?>
<!--
  The page a GET of a form type shows (FormTypeResource GET, ApplicationContainer.NEW_FORM_RESOURCE_URL):
  it POSTs at once to formTypeUrl (the form type URL with _method=POST and the request's
  parameters), which makes a new form instance and redirects to .../form/{f}. Without formTypeUrl
  (FormFactoryResource GET .../app/{a}/form) it points to the form list.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="formTypeUrl" select="''"/>

  <xsl:template name="page-title">Opening the form</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="string($formTypeUrl) != ''">
        <form id="newform" method="post" action="{$formTypeUrl}">
          <p>The form is being opened.</p>
          <p class="buttons"><button type="submit">Open the form</button></p>
        </form>
        <script type="text/javascript">document.getElementById('newform').submit();</script>
      </xsl:when>
      <xsl:otherwise>
        <!-- FormFactoryResource (.../app/{a}/form) names no form type -->
        <p>Open a form from the form list of the application.</p>
        <p class="buttons"><a href="formtype">Forms</a></p>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
