<?xml version="1.0" encoding="UTF-8"?>
<!--
  One submission (SubmissionResource GET): the request attribute "submission" is the FormSubmission
  element; its controls and documents are child elements. obvefen.submission.edit.link is false when
  the caller may not edit it. The panel is a fragment for the submissions page; submissionpanel_page.xsl
  (fullPage=true) wraps it in the page frame.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="utf-8" indent="no"/>

  <xsl:param name="submission"/>
  <xsl:param name="obvefen.submission.edit.link" select="true()"/>
  <xsl:param name="javax.servlet.forward.request_uri" select="''"/>

  <!-- .../formtype/{ft}/submission/{sid} -> .../formtype/{ft}/document/ (flowtype for a flow) -->
  <xsl:variable name="doc-base" select="replace(string($javax.servlet.forward.request_uri),
      '/submission/[^/]+/?$', '/document/')"/>

  <xsl:template match="/">
    <xsl:call-template name="submission-panel"/>
  </xsl:template>

  <xsl:template name="submission-panel">
    <xsl:variable name="s" select="$submission"/>
    <div class="submission" id="submission-{$s/@id}">
      <table class="submission-properties">
        <tr><th>Submission</th><td><xsl:value-of select="$s/@id"/></td></tr>
        <tr><th>State</th><td class="state"><xsl:value-of select="$s/@state"/></td></tr>
        <tr><th>Submitted</th><td><xsl:value-of select="$s/@submittedDate"/></td></tr>
        <xsl:if test="string($s/@userInfo) != '' or string($s/@submitterInfo) != ''">
          <tr><th>Submitted by</th><td><xsl:value-of select="if (string($s/@userInfo) != '') then $s/@userInfo else $s/@submitterInfo"/></td></tr>
        </xsl:if>
        <xsl:if test="string($s/@description) != ''">
          <tr><th>Description</th><td><xsl:value-of select="$s/@description"/></td></tr>
        </xsl:if>
        <xsl:if test="string($s/@error) = 'true'">
          <tr><th>Error</th><td class="message-error"><xsl:value-of select="$s/@errorDescription"/></td></tr>
        </xsl:if>
      </table>
      <xsl:if test="$s/controls">
        <h2>Fields</h2>
        <table class="submission-fields">
          <tr><th>Field</th><th>Value</th></tr>
          <xsl:for-each select="$s/controls">
            <tr>
              <td><xsl:value-of select="if (controlType/@label != '') then controlType/@label
                                        else if (controlType/@name != '') then controlType/@name else @id"/></td>
              <td class="value"><xsl:value-of select="@value"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:if test="$s/documents">
        <h2>Documents</h2>
        <ul class="submission-documents">
          <xsl:for-each select="$s/documents">
            <li>
              <a href="{concat($doc-base, @id)}" data-doc="{@id}">
                <xsl:value-of select="if (string(@name) != '') then @name else @id"/>
              </a>
              <xsl:if test="string(@contentType) != ''">
                <xsl:value-of select="concat(' (', @contentType, ')')"/>
              </xsl:if>
            </li>
          </xsl:for-each>
        </ul>
      </xsl:if>
      <!-- a flow's (.../flowtype/{ft}/submission/{sid}) is not edited: the edit opens form types only -->
      <xsl:if test="string($obvefen.submission.edit.link) != 'false'
                    and not(contains(string($javax.servlet.forward.request_uri), '/flowtype/'))">
        <form method="post" action="{$javax.servlet.forward.request_uri}">
          <input type="hidden" name="edit" value="true"/>
          <p class="buttons"><button type="submit">Edit this submission</button></p>
        </form>
      </xsl:if>
    </div>
  </xsl:template>

</xsl:stylesheet>
