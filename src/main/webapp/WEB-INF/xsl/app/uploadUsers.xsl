<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload users from a CSV file (com.galranex.forms.web.UsersResource GET action=upload-users,
  [/tn/{t}]/users/csv). The file (usersFile, columns as in the CSV download) is posted multipart to
  csv?action=validate-users (check only) or csv?action=load-users (load now), both answered by
  uploadUsersResponse.xsl, or to csv without an action, which loads in the background and mails
  notificationEmailAddress when done.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:template name="page-title">Upload users</xsl:template>

  <xsl:template name="page-content">
    <p>
      <xsl:text>The file has the columns of the </xsl:text>
      <a href="csv">users download</a>
      <xsl:text>: userId, tenant, password, firstName, lastName, email, enabled, reportsTo, roles (separated by |), transaction.</xsl:text>
    </p>
    <form method="post" action="csv?action=validate-users" enctype="multipart/form-data">
      <label for="usersFile">Users file (CSV)</label>
      <input type="file" id="usersFile" name="usersFile"/>
      <label for="notificationEmailAddress">Email address to notify (loading in the background only)</label>
      <input type="text" id="notificationEmailAddress" name="notificationEmailAddress" value=""/>
      <p class="buttons">
        <button type="submit" formaction="csv?action=validate-users">Validate</button>
        <xsl:text> </xsl:text>
        <button type="submit" formaction="csv?action=load-users">Load</button>
        <xsl:text> </xsl:text>
        <button type="submit" formaction="csv">Load in the background</button>
        <xsl:text> </xsl:text>
        <a href="../user?letter=a">Cancel</a>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
