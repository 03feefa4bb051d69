<?xml version="1.0" encoding="UTF-8"?>
<!--
  The flow designer (FlowTypeEditorResource GET edit=true, .../flow/{f}?edit=true or
  .../flow/{f}/editor?edit=true). The source document is the designer's copy of the flow: its
  activities (@id, @type), in the order of the activity types of its flow type (the parameter
  com.galranex.forms.flow.type.FlowType; only a form step's type has @rejectable). Links go below
  .../flow/{f}/ (built from the ids of the path):
  activity/{a} (POST action=edit opens the step's form, action=download its zip, DELETE removes
  it, POST action=move with sourceId [and before] moves the step sourceId after [before] it, PUT
  edit=true state sets the step's properties), activity/{a}/escalation, activity/{a}/approvereject,
  escalation (the flow's escalations), acl (who may use the flow) and wizards/keyfields?edit=true
  (searchable, saved and summary fields). The flow URL itself takes POST edit=true: action=add with
  kind=form|summary adds a step, actionType=Commit Changes saves, Cancel Changes drops the copy;
  PUT edit=true state sets the flow type's properties (FlowTypeResource2).
  Delete, move and the properties answer no page (an empty or JSON answer): the page's script sends
  them and reloads the page. A properties PUT resets every property its state leaves out, so
  each form carries the step's or the flow's other properties along.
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
                  <xsl:if test="exists($type/@rejectable)">
                    <xsl:text> </xsl:text>
                    <a href="{$href}/approvereject">Approve and reject</a>
                  </xsl:if>
                  <xsl:if test="position() &gt; 1">
                    <form method="post" class="xhr" style="display:inline"
                          action="{concat($base, 'activity/', encode-for-uri(preceding-sibling::activities[1]/@id))}">
                      <input type="hidden" name="action" value="move"/>
                      <input type="hidden" name="sourceId" value="{@id}"/>
                      <input type="hidden" name="before" value="true"/>
                      <xsl:text> </xsl:text>
                      <button type="submit">Up</button>
                    </form>
                  </xsl:if>
                  <xsl:if test="position() &lt; last()">
                    <form method="post" class="xhr" style="display:inline"
                          action="{concat($base, 'activity/', encode-for-uri(following-sibling::activities[1]/@id))}">
                      <input type="hidden" name="action" value="move"/>
                      <input type="hidden" name="sourceId" value="{@id}"/>
                      <xsl:text> </xsl:text>
                      <button type="submit">Down</button>
                    </form>
                  </xsl:if>
                  <form method="post" action="{$href}" class="xhr" style="display:inline" data-confirm="Delete this step?">
                    <input type="hidden" name="_method" value="DELETE"/>
                    <xsl:text> </xsl:text>
                    <button type="submit">Delete</button>
                  </form>
                  <details>
                    <summary>Properties</summary>
                    <form method="post" action="{$href}" class="step-props">
                      <label>Name <input type="text" name="name" value="{$type/@name}"/></label>
                      <label>Assigned to the user <input type="text" name="e-user" value="{$type/@user}"/></label>
                      <label>or to the roles (separated by commas)
                        <input type="text" name="e-role" data-list="true" value="{string-join($type/role, ',')}"/></label>
                      <label>or to the roles named by (a template) <input type="text" name="e-dynamic-role" value="{$type/@dynamicRole}"/></label>
                      <label>Task description (a template) <input type="text" name="e-task-template" value="{$type/@taskTemplate}"/></label>
                      <label>History message <input type="text" name="e-history-message" value="{$type/@historyMessage}"/></label>
                      <label>Message when saved as a task <input type="text" name="e-display-message" value="{$type/@displayMessage}"/></label>
                      <label>Description <input type="text" name="description" value="{$type/@description}"/></label>
                      <label><input type="checkbox" name="saveToUser" value="yes">
                        <xsl:if test="$type/@saveToUser = 'true'"><xsl:attribute name="checked" select="'checked'"/></xsl:if>
                      </input> Save goes to the assigned user</label>
                      <label><input type="checkbox" name="saveToRole" value="yes">
                        <xsl:if test="$type/@saveToRole = 'true'"><xsl:attribute name="checked" select="'checked'"/></xsl:if>
                      </input> Save goes to the assigned roles</label>
                      <!-- the properties this form does not show, as they are -->
                      <input type="hidden" name="e-button-label" value="{$type/@buttonLabel}"/>
                      <input type="hidden" name="e-button-label-save" value="{$type/@buttonLabelSave}"/>
                      <input type="hidden" name="e-class" value="{$type/@cssClass}"/>
                      <input type="hidden" name="e-custom-decorator" value="{$type/@customDecorator}"/>
                      <input type="hidden" name="showPrint" value="{if ($type/@printable = 'false') then 'no' else 'yes'}"/>
                      <input type="hidden" name="fastForward" value="{if ($type/@fastForward = 'true') then 'yes' else ''}"/>
                      <input type="hidden" name="signaturePad" value="{if ($type/@signaturePad = 'true') then 'yes' else ''}"/>
                      <input type="hidden" name="showSaveSwitch" value="{if ($type/@showSaveSwitch = 'true') then 'yes' else ''}"/>
                      <p class="buttons"><button type="submit">Save the properties</button></p>
                    </form>
                  </details>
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
      <xsl:text> </xsl:text>
      <button type="submit" name="actionType" value="Cancel Changes">Cancel Changes</button>
    </form>
    <!-- the flow's properties (FlowTypeResource2): the form key, the flow type's attribute, the label -->
    <xsl:variable name="ft" select="$com.galranex.forms.flow.type.FlowType"/>
    <xsl:variable name="flags" select="('createTaskForFirstStep', 'createTaskForFirstActivity', 'Create a task for the first step',
        'saveOnNav', 'saveOnNavigation', 'Save at each step change', 'fastForward', 'fastForward', 'Fast forward',
        'showSaveSwitch', 'showSaveSwitch', 'Show the save switch', 'showPrint', 'printable', 'Show Print',
        'showLogo', 'showPoweredBy', 'Show the logo', 'showAuth', 'showAuth', 'Show sign-in',
        'showInTaskList', 'showInTaskList', 'Show in the task list', 'forceAuth', 'sso_prohibited', 'Force sign-in (no single sign-on)',
        'decorated', 'decorated', 'Decorated', 'enhancedAccessibility', 'enhancedAccessibility', 'Enhanced accessibility',
        'savePDF', 'savePdf', 'Save a PDF')"/>
    <xsl:if test="exists($ft)">
      <!-- .../flow/{f}/editor does not get the flow type: no form that would reset its properties -->
      <details>
        <summary>Properties of the flow</summary>
        <form method="post" action="{$app-url}flow/{encode-for-uri(string($flow.id))}" class="flow-props">
          <label>Name <input type="text" name="name" value="{$ft/@name}"/></label>
          <label>Description <input type="text" name="description" value="{$ft/@description}"/></label>
          <label>Name of its document's root element <input type="text" name="extId" value="{$ft/@extId}"/></label>
          <label>State <select name="e-deploy">
            <xsl:for-each select="'PRODUCTION', 'DEVELOPMENT'">
              <option><xsl:if test=". = $ft/@deployState"><xsl:attribute name="selected" select="'selected'"/></xsl:if><xsl:value-of select="."/></option>
            </xsl:for-each>
          </select></label>
          <label>Progress shown as <select name="e-navigation">
            <option value="FORWARD_IF_VALID">step n of m</option>
            <option value="PERCENT"><xsl:if test="$ft/@flowKind = 'PERCENT'"><xsl:attribute name="selected" select="'selected'"/></xsl:if>percent done</option>
          </select></label>
          <label>Task description (a template) <input type="text" name="e-task-template" value="{$ft/@taskTemplate}"/></label>
          <label>Message when saved as a task <input type="text" name="e-display-message" value="{$ft/@displayMessage}"/></label>
          <xsl:for-each select="0 to count($flags) idiv 3 - 1">
            <xsl:variable name="k" select=". * 3"/>
            <label><input type="checkbox" name="{$flags[$k + 1]}" value="yes">
              <xsl:if test="$ft/@*[name() = $flags[$k + 2]] = 'true'"><xsl:attribute name="checked" select="'checked'"/></xsl:if>
            </input><xsl:value-of select="' ', $flags[$k + 3]" separator=""/></label>
          </xsl:for-each>
          <label>Name of the PDF <input type="text" name="savePDF-name" value="{$ft/@savePdfName}"/></label>
          <!-- the properties this form does not show, as they are -->
          <input type="hidden" name="e-tracking-id" value="{$ft/@trackingId}"/>
          <input type="hidden" name="e-tracking-url" value="{$ft/@trackingUrl}"/>
          <input type="hidden" name="width" value="{$ft/@width}"/>
          <input type="hidden" name="customWidth" value="{$ft/style/@width}"/>
          <input type="hidden" name="theme" value="{$ft/@theme}"/>
          <input type="hidden" name="colorScheme" value="{$ft/style/@colorScheme}"/>
          <input type="hidden" name="printfont" value="{$ft/style/@printFont}"/>
          <input type="hidden" name="printorientation" value="{$ft/style/@printOrientation}"/>
          <input type="hidden" name="print-margin-top" value="{$ft/style/@printMarginTop}"/>
          <input type="hidden" name="print-margin-bottom" value="{$ft/style/@printMarginBottom}"/>
          <input type="hidden" name="print-margin-left" value="{$ft/style/@printMarginLeft}"/>
          <input type="hidden" name="print-margin-right" value="{$ft/style/@printMarginRight}"/>
          <input type="hidden" name="print-header-left" value="{$ft/style/@printHeaderLeft}"/>
          <input type="hidden" name="print-header-center" value="{$ft/style/@printHeaderCenter}"/>
          <input type="hidden" name="print-header-right" value="{$ft/style/@printHeaderRight}"/>
          <input type="hidden" name="print-footer-left" value="{$ft/style/@printFooterLeft}"/>
          <input type="hidden" name="print-footer-center" value="{$ft/style/@printFooterCenter}"/>
          <input type="hidden" name="print-footer-right" value="{$ft/style/@printFooterRight}"/>
          <p class="buttons"><button type="submit">Save the properties</button></p>
        </form>
      </details>
    </xsl:if>
    <p id="designer-msg" class="message-error" role="status"></p>
    <p>
      <a href="{$base}escalation">Escalations of the flow</a>
      <xsl:text> | </xsl:text>
      <a href="{$base}acl">Access control</a>
      <xsl:text> | </xsl:text>
      <a href="{$base}wizards/keyfields?edit=true">Searchable, saved and summary fields</a>
      <xsl:text> | </xsl:text>
      <a href="{$app-url}flowtype">Back to the flows</a>
    </p>
    <script type="text/javascript"><![CDATA[
(function () {
  var msg = document.getElementById('designer-msg');
  function send(form, body) {
    /* getAttribute: a field named "action" hides the form's action property */
    fetch(form.getAttribute('action'), { method: 'POST', credentials: 'same-origin', body: body,
        headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8' } })
      .then(function (r) {
        return r.text().then(function (t) {
          var j = null;
          try { j = /^x=/.test(t) ? JSON.parse(t.substring(2)) : null; } catch (e) { j = null; }
          if (!r.ok) { msg.textContent = 'The change failed (' + r.status + ').'; }
          else if (j && j.error) { msg.textContent = j.error; }
          else { location.reload(); }
        });
      }, function (e) { msg.textContent = 'The change failed: ' + e; });
  }
  Array.prototype.forEach.call(document.querySelectorAll('form.xhr'), function (form) {
    form.addEventListener('submit', function (e) {
      e.preventDefault();
      if (form.getAttribute('data-confirm') && !confirm(form.getAttribute('data-confirm'))) { return; }
      send(form, new URLSearchParams(new FormData(form)).toString());
    });
  });
  /* a step's or the flow's properties: one JSON state, a PUT (ActivityTypeResource, FlowTypeResource2) */
  Array.prototype.forEach.call(document.querySelectorAll('form.step-props, form.flow-props'), function (form) {
    form.addEventListener('submit', function (e) {
      e.preventDefault();
      var state = {};
      Array.prototype.forEach.call(form.elements, function (el) {
        if (!el.name || (el.type === 'checkbox' && !el.checked)) { return; }
        var v = el.value.trim();
        if (!v) { return; }
        state[el.name] = el.getAttribute('data-list') ?
          JSON.stringify(v.split(',').map(function (x) { return x.trim(); }).filter(Boolean)) : v;
      });
      send(form, new URLSearchParams({ _method: 'PUT', edit: 'true', state: JSON.stringify(state) }).toString());
    });
  });
})();
]]></script>
  </xsl:template>

</xsl:stylesheet>
