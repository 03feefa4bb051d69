<?xml version="1.0" encoding="UTF-8"?>
<!--
  The flow designer (FlowTypeEditorResource GET edit=true, .../flow/{f}?edit=true or
  .../flow/{f}/editor?edit=true). The source document is the designer's copy of the flow: its
  activities (@id, @type), in the order of the activity types of its flow type (the parameter
  com.galranex.forms.flow.type.FlowType; only a form step's type has @rejectable). Links go below
  .../flow/{f}/ (built from the ids of the path):
  activity/{a} (POST action=edit opens the step's form, action=download its zip, DELETE removes
  it), activity/{a}/escalation, escalation (the flow's escalations). The flow URL itself takes
  POST edit=true: action=add with kind=form|summary adds a step, actionType=Commit Changes saves.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="tenant.id" select="''"/>
  <xsl:param name="user.id" select="''"/>
  <xsl:param name="user.uuid" select="''"/>
  <xsl:param name="app.id" select="''"/>
  <xsl:param name="flow.id" select="''"/>
  <xsl:param name="com.galranex.forms.flow.type.FlowType" select="()"/>

  <!-- /web/[tn/{t}/]{u/{uuid}|user/{u}}/app/{a}/ -->
  <xsl:variable name="app-url" select="concat($context-path, '/web',
      if (string($tenant.id) != '') then concat('/tn/', encode-for-uri($tenant.id)) else '',
      if (string($user.uuid) != '') then concat('/u/', encode-for-uri($user.uuid))
      else concat('/user/', encode-for-uri($user.id)), '/app/', encode-for-uri($app.id), '/')"/>

  <xsl:template name="page-title">Flow designer</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="flow" select="/*"/>
    <xsl:variable name="base" select="concat($app-url, 'flow/', encode-for-uri(string($flow.id)), '/')"/>
    <xsl:variable name="types" select="$com.galranex.forms.flow.type.FlowType/activityTypes"/>
    <xsl:choose>
      <xsl:when test="empty($flow/activities)"><p>The flow has no steps yet.</p></xsl:when>
      <xsl:otherwise>
        <table id="activities">
          <thead><tr><th>Step</th><th>Name</th><th>Kind</th><th>Actions</th></tr></thead>
          <tbody>
            <xsl:for-each select="$flow/activities">
              <xsl:variable name="href" select="concat($base, 'activity/', encode-for-uri(@id))"/>
              <xsl:variable name="type" select="$types[@id = current()/@type]"/>
              <tr>
                <td><xsl:value-of select="position()"/></td>
                <td><xsl:value-of select="$type/@name"/></td>
                <td><xsl:value-of select="if (exists($type/@rejectable)) then 'Form' else 'Other'"/></td>
                <td>
                  <xsl:if test="exists($type/@rejectable)">
                    <form method="post" action="{$href}?action=edit" style="display:inline">
                      <button type="submit">Edit the form</button>
                    </form>
                    <form method="post" action="{$href}?action=download" style="display:inline">
                      <xsl:text> </xsl:text>
                      <button type="submit">Download</button>
                    </form>
                  </xsl:if>
                  <xsl:text> </xsl:text>
                  <a href="{$href}/escalation">Escalations</a>
                  <form method="post" action="{$href}" style="display:inline"
                        onsubmit="return confirm('Delete this step?')">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Delete</button>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:variable name="self" select="concat($app-url, 'flow/', encode-for-uri(string($flow.id)),
        '?edit=true&amp;typeId=', encode-for-uri(string($flow/@type)))"/>
    <form method="post" action="{$self}" class="buttons">
      <input type="hidden" name="action" value="add"/>
      <button type="submit" name="kind" value="form">Add a form step</button>
      <xsl:text> </xsl:text>
      <button type="submit" name="kind" value="summary">Add a summary step</button>
    </form>
    <form method="post" action="{$self}" class="buttons">
      <button type="submit" name="actionType" value="Commit Changes">Commit Changes</button>
    </form>
    <p>
      <a href="{$base}escalation">Escalations of the flow</a>
      <xsl:text> | </xsl:text>
      <a href="{$app-url}flowtype">Back to the flows</a>
    </p>
  </xsl:template>

</xsl:stylesheet>
