<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared by the Atom API views (com.galranex.forms.api): a feed of the "entries" sequence, or
  one "entry", each entry an EMF object (an element named by its EClass). AtomResource sets
  "self" (request URI and query); AtomFeedResource sets "first", "previous", "next",
  "start-index" and "max-results"; AtomEntryResource's request carries "entryId".
  A view imports this file and calls "feed" or "entry" with its title and the entry path name
  (entries are addressed as {ctx}/web/api/{entryPath}/{id}).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/2005/Atom" xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel"
    exclude-result-prefixes="#all">

  <xsl:output method="xml" media-type="application/atom+xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="entries" select="()"/>
  <xsl:param name="entry" select="()"/>
  <xsl:param name="entryId" select="''"/>
  <!-- the owner a feed lists (ApplicationFeedResource sets it to the current user when absent) -->
  <xsl:param name="ownerId" select="''"/>
  <xsl:param name="self" select="''"/>
  <xsl:param name="first" select="''"/>
  <xsl:param name="previous" select="''"/>
  <xsl:param name="next" select="''"/>
  <xsl:param name="start-index" select="''"/>
  <xsl:param name="max-results" select="''"/>

  <!-- the request URI without its query -->
  <xsl:variable name="selfPath" select="tokenize(string($self), '\?')[1]"/>
  <xsl:variable name="now" select="string(current-dateTime())"/>

  <!-- {ctx}/web/api/ -->
  <xsl:variable name="apiBase" select="concat(substring-before($selfPath, '/api/'), '/api/')"/>

  <xsl:template name="feed">
    <xsl:param name="title" select="''"/>
    <xsl:param name="entryPath" select="''"/>
    <feed>
      <id><xsl:value-of select="$selfPath"/></id>
      <title><xsl:value-of select="$title"/></title>
      <updated><xsl:value-of select="$now"/></updated>
      <author><name>obvefen Forms</name></author>
      <link rel="self" href="{$self}"/>
      <xsl:if test="string($first) != ''"><link rel="first" href="{$first}"/></xsl:if>
      <xsl:if test="string($previous) != ''"><link rel="previous" href="{$previous}"/></xsl:if>
      <xsl:if test="string($next) != ''"><link rel="next" href="{$next}"/></xsl:if>
      <xsl:for-each select="$entries">
        <xsl:call-template name="entry-body">
          <xsl:with-param name="entryPath" select="$entryPath"/>
        </xsl:call-template>
      </xsl:for-each>
    </feed>
  </xsl:template>

  <xsl:template name="entry">
    <xsl:param name="entryPath" select="''"/>
    <xsl:for-each select="$entry[1]">
      <xsl:call-template name="entry-body">
        <xsl:with-param name="entryPath" select="$entryPath"/>
        <xsl:with-param name="entryId" select="string($entryId)"/>
      </xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <!-- context: the EMF element of one entry -->
  <xsl:template name="entry-body">
    <xsl:param name="entryPath" select="''"/>
    <!-- the id of the request, for an entry view -->
    <xsl:param name="entryId" select="''"/>
    <xsl:variable name="computedId">
      <xsl:apply-templates select="." mode="entry-id"/>
    </xsl:variable>
    <xsl:variable name="id" select="if ($entryId != '') then $entryId else string($computedId)"/>
    <xsl:variable name="href" select="concat($apiBase, $entryPath, '/', encode-for-uri(string($id)))"/>
    <entry>
      <id><xsl:value-of select="$href"/></id>
      <title><xsl:value-of select="(@name, @title, @label, metadata/@name, @id)[normalize-space(.) != ''][1]"/></title>
      <updated><xsl:value-of select="(@updated, @lastUpdated, @lastModified, @creationDate, $now)[normalize-space(string(.)) != ''][1]"/></updated>
      <xsl:if test="normalize-space(@description) != ''">
        <summary><xsl:value-of select="@description"/></summary>
      </xsl:if>
      <link rel="self" href="{$href}"/>
      <link rel="edit" href="{$href}"/>
      <category scheme="http://schemas.obvefen.com/fdata/2008#kind" term="{local-name()}"/>
      <content type="application/xml">
        <xsl:element name="{local-name()}" namespace="http://schemas.obvefen.com/fdata/2008">
          <xsl:attribute name="id" select="$id"/>
          <xsl:for-each select="@*[local-name() != 'id']">
            <xsl:attribute name="{local-name()}" select="."/>
          </xsl:for-each>
        </xsl:element>
      </content>
    </entry>
  </xsl:template>

  <!-- The id the entry resources look entries up by. -->
  <xsl:template match="*" mode="entry-id">
    <xsl:value-of select="@id"/>
  </xsl:template>
  <!-- application id!owner id; the owner is the feed's -->
  <xsl:template match="Application[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <!-- form or flow type id!application id; the application is the feed's -->
  <xsl:template match="FormType[string($ownerId) != ''] | FlowType[string($ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', $ownerId)"/>
  </xsl:template>
  <!-- without an owner: the type's own application and user -->
  <xsl:template match="FormType | FlowType" mode="entry-id">
    <xsl:value-of select="m:compositeId(.)"/>
  </xsl:template>
  <!-- a submission (a task: a flow's) is looked up by the id of its form or flow (latest
       submission of the form) -->
  <xsl:template match="FormSubmission[normalize-space(@formId) != ''] | FlowSubmission[normalize-space(@formId) != '']" mode="entry-id">
    <xsl:value-of select="@formId"/>
  </xsl:template>
  <xsl:template match="Locale[normalize-space(@ownerId) != '']" mode="entry-id">
    <xsl:value-of select="concat(@id, '!', @ownerId)"/>
  </xsl:template>

</xsl:stylesheet>
