<?xml version="1.0" encoding="UTF-8"?>
<!--
  Asks a phone or tablet for its time zone (TaskListResource): the browser requests original-url
  again with _formTz, its time zone id (GMT when the browser cannot tell).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../core/page.xsl"/>

  <xsl:param name="original-url" select="''"/>

  <xsl:variable name="page-class" select="'mobile'"/>

  <xsl:template name="page-title">Tasks</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="url" select="string($original-url)"/>
    <xsl:variable name="sep" select="if (contains($url, '?')) then '&amp;' else '?'"/>
    <p>Loading your tasks...</p>
    <script type="text/javascript">
      <xsl:text>location.replace('</xsl:text>
      <xsl:value-of select="replace(replace($url, '\\', '\\\\'), &quot;'&quot;, &quot;\\'&quot;)"/>
      <xsl:value-of select="$sep"/>
      <xsl:text>_formTz=' + encodeURIComponent((window.Intl &amp;&amp; Intl.DateTimeFormat().resolvedOptions().timeZone) || 'GMT'));</xsl:text>
    </script>
    <noscript>
      <p><a href="{$url}{$sep}_formTz=GMT">Show the tasks</a></p>
    </noscript>
  </xsl:template>

</xsl:stylesheet>
