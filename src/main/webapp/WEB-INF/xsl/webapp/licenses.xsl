<?xml version="1.0" encoding="UTF-8"?>
<!--
  A customer's licences (UserResource GET, /tn/{t}/user/{u}/licenses/{CF|SAAS|DL}); the page only
  shows what the licence records hold, it grants nothing.
  DL and CF: licenseForWhat, licenseDescription, licenses (one string per licence: id, customer,
  licence version, edition, max users, max forms, end date, pinging, licence key, trial, valid,
  custom data, separated by commas), obvefen.LicenseAdmin (may request licences: the forms at
  peInhouseLicUrl, peInhouseV413LicUrl, peInhouseV412LicUrl), licenseFormURL;
  the request parameter form (request, 4.1.3, 4.1.2, licence) includes that form's embed script.
  SAAS: saaSBuyNowForm, slPlan, slEdition, slMaxUsers, slMaxNamedUsers, slMaxForms,
  slMaxSubmissions, slEnd and the billing figures (s1, s2c, a1, a2c, minAmount, gDiscount, ...).
  Both: backLink, backLinkText.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="licenseForWhat" select="''"/>
  <xsl:param name="licenseDescription" select="''"/>
  <xsl:param name="licenses" select="()"/>
  <xsl:param name="obvefen.LicenseAdmin" select="false()"/>
  <xsl:param name="peInhouseLicUrl" select="''"/>
  <xsl:param name="peInhouseV413LicUrl" select="''"/>
  <xsl:param name="peInhouseV412LicUrl" select="''"/>
  <xsl:param name="licenseFormURL" select="''"/>
  <xsl:param name="saaSBuyNowForm" select="''"/>
  <xsl:param name="slPlan" select="''"/>
  <xsl:param name="slEdition" select="''"/>
  <xsl:param name="slMaxUsers" select="''"/>
  <xsl:param name="slMaxNamedUsers" select="''"/>
  <xsl:param name="slMaxForms" select="''"/>
  <xsl:param name="slMaxSubmissions" select="''"/>
  <xsl:param name="slEnd" select="''"/>
  <xsl:param name="s1" select="''"/>
  <xsl:param name="s2c" select="''"/>
  <xsl:param name="a1" select="''"/>
  <xsl:param name="a2c" select="''"/>
  <xsl:param name="minAmount" select="''"/>
  <xsl:param name="gDiscount" select="''"/>
  <xsl:param name="backLink" select="''"/>
  <xsl:param name="backLinkText" select="''"/>
  <xsl:param name="form" select="''"/>

  <xsl:template name="page-title">Licences</xsl:template>

  <xsl:template name="page-content">
    <xsl:choose>
      <xsl:when test="string($licenseForWhat) != ''">
        <p><xsl:value-of select="$licenseDescription"/></p>
        <xsl:call-template name="licence-table">
          <xsl:with-param name="licenses" select="$licenses"/>
        </xsl:call-template>
        <xsl:if test="string($obvefen.LicenseAdmin) = 'true'">
          <p>
            <a href="?form=request">Request a licence</a>
            <xsl:text> | </xsl:text>
            <a href="?form=4.1.3">Version 4.1.3</a>
            <xsl:text> | </xsl:text>
            <a href="?form=4.1.2">Version 4.1.2</a>
            <xsl:if test="string($licenseFormURL) != ''">
              <xsl:text> | </xsl:text>
              <a href="?form=licence">Licence form</a>
            </xsl:if>
          </p>
          <!-- the form chosen above: its embed script writes the form's frame here -->
          <xsl:variable name="src" select="if ($form = 'request') then $peInhouseLicUrl else if ($form = '4.1.3')
              then $peInhouseV413LicUrl else if ($form = '4.1.2') then $peInhouseV412LicUrl else if ($form = 'licence')
              then $licenseFormURL else ''"/>
          <xsl:if test="string($src) != ''">
            <script type="text/javascript" src="{$src}"></script>
          </xsl:if>
        </xsl:if>
      </xsl:when>
      <xsl:otherwise>
        <table id="saas-licence">
          <tr><th>Plan</th><td><xsl:value-of select="$slPlan"/></td></tr>
          <tr><th>Edition</th><td><xsl:value-of select="$slEdition"/></td></tr>
          <tr><th>Users</th><td><xsl:value-of select="$slMaxUsers"/></td></tr>
          <tr><th>Named users</th><td><xsl:value-of select="$slMaxNamedUsers"/></td></tr>
          <tr><th>Forms</th><td><xsl:value-of select="$slMaxForms"/></td></tr>
          <tr><th>Submissions</th><td><xsl:value-of select="$slMaxSubmissions"/></td></tr>
          <tr><th>Ends</th><td><xsl:value-of select="$slEnd"/></td></tr>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Users paid'"/><xsl:with-param name="td" select="$s1"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Price per user'"/><xsl:with-param name="td" select="$s2c"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Annual users'"/><xsl:with-param name="td" select="$a1"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Annual price per user'"/><xsl:with-param name="td" select="$a2c"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Minimum'"/><xsl:with-param name="td" select="$minAmount"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="th" select="'Discount'"/><xsl:with-param name="td" select="$gDiscount"/></xsl:call-template>
        </table>
        <xsl:if test="string($saaSBuyNowForm) != ''">
          <script type="text/javascript" src="{$saaSBuyNowForm}"></script>
        </xsl:if>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="$backLink"/>
      <xsl:with-param name="label" select="$backLinkText"/>
    </xsl:call-template>
  </xsl:template>

  <!-- A row of the billing figures; nothing when the figure is not set. -->
  <xsl:template name="row">
    <xsl:param name="th"/>
    <xsl:param name="td"/>
    <xsl:if test="string($td) != ''">
      <tr><th><xsl:value-of select="$th"/></th><td><xsl:value-of select="$td"/></td></tr>
    </xsl:if>
  </xsl:template>

  <!-- The licences, one comma-separated string each (DownloadPageResource.setLicensesRequestAttribute). -->
  <xsl:template name="licence-table">
    <xsl:param name="licenses"/>
    <xsl:choose>
      <xsl:when test="empty($licenses)">
        <p id="no-licenses">There are no licences.</p>
      </xsl:when>
      <xsl:otherwise>
        <table id="licenses">
          <thead>
            <tr><th>Licence</th><th>Customer</th><th>Version</th><th>Edition</th><th>Users</th><th>Forms</th>
              <th>Ends</th><th>Trial</th><th>Valid</th><th>Key</th></tr>
          </thead>
          <tbody>
            <xsl:for-each select="$licenses">
              <xsl:variable name="f" select="tokenize(string(.), ',')"/>
              <tr>
                <td><xsl:value-of select="$f[1]"/></td>
                <td><xsl:value-of select="$f[2]"/></td>
                <td><xsl:value-of select="$f[3]"/></td>
                <td><xsl:value-of select="$f[4]"/></td>
                <td><xsl:value-of select="$f[5]"/></td>
                <td><xsl:value-of select="$f[6]"/></td>
                <td><xsl:value-of select="$f[7]"/></td>
                <td><xsl:value-of select="$f[10]"/></td>
                <td><xsl:value-of select="$f[11]"/></td>
                <td><textarea readonly="readonly" rows="2"><xsl:value-of select="$f[9]"/></textarea></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
