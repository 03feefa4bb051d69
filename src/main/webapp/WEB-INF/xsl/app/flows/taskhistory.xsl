<?xml version="1.0" encoding="UTF-8"?>
<!--
  The history of a task (TaskResource GET formId=): "task-list" is a TreeNode named by the form or
  flow whose data are the submissions of that task (@state, @submittedDate, @userIdentifier,
  @taskHistoryMsg, @taskDescription; a flow's
  @currentActivityId among its activities, in flow order: the step's number). "_backUrl" (phones and tablets) leads back to the list.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="task-list" select="()"/>
  <xsl:param name="_backUrl" select="''"/>

  <xsl:template name="page-title">Task history</xsl:template>

  <xsl:template name="page-content">
    <p><xsl:value-of select="$task-list/@name"/></p>
    <xsl:choose>
      <xsl:when test="empty($task-list/data)"><p>There is no history for this task.</p></xsl:when>
      <xsl:otherwise>
        <table id="task-history">
          <thead><tr><th>Date</th><th>State</th><th>By</th><th>Step</th></tr></thead>
          <tbody>
            <xsl:for-each select="$task-list/data">
              <tr>
                <td><xsl:value-of select="translate(substring(@submittedDate, 1, 16), 'T', ' ')"/></td>
                <td><xsl:value-of select="@state"/></td>
                <td><xsl:value-of select="@userIdentifier"/></td>
                <td><xsl:value-of select="if (normalize-space(@taskHistoryMsg) != '') then @taskHistoryMsg
                    else if (normalize-space(@taskDescription) != '') then @taskDescription
                    else for $n in index-of(activities/@activityId/string(), string(@currentActivityId))[1]
                         return concat('Step ', $n)"/></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:call-template name="continue">
      <xsl:with-param name="url" select="if (string($_backUrl) != '') then $_backUrl else '../tasks'"/>
      <xsl:with-param name="label" select="'Back to the tasks'"/>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
