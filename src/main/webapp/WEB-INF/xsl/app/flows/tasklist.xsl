<?xml version="1.0" encoding="UTF-8"?>
<!--
  The task list of a subject (TaskListResource GET, /tn/{t}/subject/{s}/tasks). "task-list" is a
  TreeNode: one children node per form or flow (@name) whose data elements are its tasks
  (FormSubmission: @id, @formId, @state, @submittedDate, @taskDescription, @userIdentifier,
  @lockUserIdentifier, @lockDate, @taskPerformUrl). Links: task/{sid}/mobile
  opens the task, task/{sid}?formId= shows its history, searchUrl the task search form, tasks/lock and tasks/unlock (PUT state, a
  Rison object) lock or unlock it; all below /web/[tn/{t}/]subject/{s}/ (tenant.id, subject.id). The mobile task lists and taskone.xsl import this stylesheet.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="task-list" select="()"/>
  <xsl:param name="task-list-banner" select="''"/>
  <xsl:param name="no-tasks-message" select="''"/>
  <xsl:param name="message" select="''"/>
  <xsl:param name="message-error" select="''"/>
  <xsl:param name="submissionState" select="''"/>
  <xsl:param name="locale" select="''"/>
  <xsl:param name="tenant.id" select="''"/>
  <xsl:param name="subject.id" select="''"/>
  <xsl:param name="searchUrl" select="''"/>

  <!-- /web/[tn/{t}/]subject/{s}/: the list and its tasks hang below it -->
  <xsl:variable name="subject-url" select="concat($context-path, '/web',
      if (string($tenant.id) != '') then concat('/tn/', encode-for-uri($tenant.id)) else '',
      '/subject/', encode-for-uri($subject.id), '/')"/>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($task-list-banner) != '') then $task-list-banner else 'Tasks'"/>
  </xsl:template>

  <xsl:template name="page-content">
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message-error"/>
    </xsl:call-template>
    <xsl:call-template name="message">
      <xsl:with-param name="text" select="$message"/>
      <xsl:with-param name="class" select="'message-info'"/>
    </xsl:call-template>
    <p class="task-states">
      <xsl:text>Show: </xsl:text>
      <a href="{$subject-url}tasks?submissionState=PENDING">Pending</a>
      <xsl:text> | </xsl:text>
      <a href="{$subject-url}tasks?submissionState=SAVED">Saved</a>
      <xsl:text> | </xsl:text>
      <a href="{$subject-url}tasks/my">My tasks</a>
      <xsl:if test="string($searchUrl) != ''">
        <xsl:text> | </xsl:text>
        <a href="{$searchUrl}">Search</a>
      </xsl:if>
    </p>
    <xsl:if test="string($task-list/@name) != ''">
      <p>Tasks of <xsl:value-of select="$task-list/@name"/></p>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="empty($task-list/children/data)">
        <p class="no-tasks">
          <xsl:value-of select="if (string($no-tasks-message) != '') then $no-tasks-message else 'You have no tasks.'"/>
        </p>
      </xsl:when>
      <xsl:otherwise>
        <table id="tasks">
          <thead>
            <tr><th>Task</th><th>State</th><th>Date</th><th>By</th><th>Actions</th></tr>
          </thead>
          <xsl:for-each select="$task-list/children">
            <tbody>
              <tr class="task-type"><th colspan="5"><xsl:value-of select="@name"/></th></tr>
              <xsl:apply-templates select="data" mode="task">
                <xsl:with-param name="type-name" select="@name"/>
              </xsl:apply-templates>
            </tbody>
          </xsl:for-each>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- One task: a table row. -->
  <xsl:template match="*" mode="task">
    <!-- the form or flow of the task (a data element does not lead back to its children node) -->
    <xsl:param name="type-name" select="''"/>
    <xsl:variable name="sid" select="encode-for-uri(@id)"/>
    <xsl:variable name="lang" select="if (string($locale) != '') then concat('&amp;locale=', encode-for-uri($locale)) else ''"/>
    <tr class="task" id="task-{@id}">
      <td>
        <a href="{if (string(@taskPerformUrl) != '') then concat(@taskPerformUrl, if (contains(@taskPerformUrl, '?')) then '&amp;' else '?', '_submission=', $sid) else concat($subject-url, 'task/', $sid, '/mobile')}">
          <xsl:value-of select="if (normalize-space(@taskDescription) != '') then @taskDescription else $type-name"/>
        </a>
      </td>
      <td><xsl:value-of select="@state"/></td>
      <td><xsl:value-of select="translate(substring(@submittedDate, 1, 16), 'T', ' ')"/></td>
      <td><xsl:value-of select="@userIdentifier"/></td>
      <td>
        <a href="{$subject-url}task/{$sid}?formId={encode-for-uri(@formId)}{$lang}">History</a>
        <form method="post" action="{$subject-url}tasks/{if (string(@lockDate) != '') then 'unlock' else 'lock'}" style="display:inline">
          <input type="hidden" name="_method" value="PUT"/>
          <input type="hidden" name="state" value="(submissions:!({@id}))"/>
          <xsl:text> </xsl:text>
          <button type="submit"><xsl:value-of select="if (string(@lockDate) != '') then 'Unlock' else 'Lock'"/></button>
        </form>
        <xsl:if test="string(@lockUserIdentifier) != ''">
          <xsl:value-of select="concat(' Locked by ', @lockUserIdentifier)"/>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
