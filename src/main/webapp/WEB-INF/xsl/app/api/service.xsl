<?xml version="1.0" encoding="UTF-8"?>
<!--
  The Atom service document (FormsServiceResource, GET {ctx}/web/api): one collection per feed.
  "self" is the request URI set by AtomResource.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/2007/app" xmlns:atom="http://www.w3.org/2005/Atom"
    exclude-result-prefixes="#all">

  <xsl:output method="xml" media-type="application/atomsvc+xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="self" select="''"/>

  <!-- {ctx}/web/api/ -->
  <xsl:variable name="path" select="tokenize(string($self), '\?')[1]"/>
  <xsl:variable name="apiBase" select="concat(replace($path, '/api(/.*)?$', ''), '/api/')"/>

  <xsl:template match="/">
    <service>
      <workspace>
        <atom:title>obvefen Forms</atom:title>
      <collection href="{concat($apiBase, 'apps')}">
        <atom:title>Applications</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>application/zip</accept>
      </collection>
      <collection href="{concat($apiBase, 'formtypes')}">
        <atom:title>Form and flow types</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>application/zip</accept>
      </collection>
      <collection href="{concat($apiBase, 'forms')}">
        <atom:title>Forms</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'controls')}">
        <atom:title>Controls</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'controltypes')}">
        <atom:title>Control types</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'doctypes')}">
        <atom:title>Document types</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'schemas')}">
        <atom:title>Schemas</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>application/xml</accept>
      </collection>
      <collection href="{concat($apiBase, 'styles')}">
        <atom:title>Styles</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>text/plain</accept>
      </collection>
      <collection href="{concat($apiBase, 'locales')}">
        <atom:title>Locales</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>text/plain</accept>
      </collection>
      <collection href="{concat($apiBase, 'submissions')}">
        <atom:title>Submissions</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'tasks')}">
        <atom:title>Tasks</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'templates')}">
        <atom:title>Form templates</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'formtypetemplates')}">
        <atom:title>Form type templates</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      <collection href="{concat($apiBase, 'tns')}">
        <atom:title>Tenants</atom:title>
        <accept>application/atom+xml;type=entry</accept>
        <accept>application/zip</accept>
      </collection>
      <collection href="{concat($apiBase, 'users')}">
        <atom:title>Users</atom:title>
        <accept>application/atom+xml;type=entry</accept>
      </collection>
      </workspace>
    </service>
  </xsl:template>

</xsl:stylesheet>
