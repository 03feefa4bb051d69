<?xml version="1.0" encoding="UTF-8"?>
<!--
  The form page (FormResource GET, desktop; mobile/form.xsl imports it). The form instance is the
  request attribute "form" (an element, see core/form-controls.xsl); the
  controls are drawn from its rootControl as they are now (values, visibility, validity). A page
  served from the form type's cache (XHTMLCacheFilter) is drawn from the type's default form, so
  the script asks <form url>/state for the instance's state (FormStateResource) and applies it,
  after drawing the repeat items the cache lacks (<form url>/control/{item}?output.type=html).
  Outside edit mode the title and the controls' texts are shown in the form's language (mode
  "translate").

  The inline script keeps the server's form up to date while the user works, the way
  ControlResource expects, at <form url>/control/{control id} (the form url is the page's own
  path, .../form/{f} or .../flow/{f}/current):
    - a changed value: POST _method=PUT, _valueUpdate=true, state={"value": v} (v a string, an
      array for multiple selects and check boxes, null to clear);
    - a trigger: POST _method=PUT, state={"clicked":"true"}; a tab: state={"selected":"true"};
    - a repeat item: POST action=addItem | removeItem on the item.
  Each answer is "x=" and a JSON object; its control states ("controls", "accumulatedStates",
  "removedControls", "controlXhtml" of an added item) are applied to the page. Requests go one at
  a time, in order; the submit waits for them and then POSTs formAction=Submit and cname (the
  extId of the submit control pressed) to the page's own URL. In edit mode the page offers
  actionType=Commit Changes / Cancel Changes instead. A step of a flow (.../flow/{f}/current,
  flow_step_tot set; its progress is flow_step_pct " done" when given, else "Step k of n") moves
  the flow instead: its buttons (and submit controls) POST
  nextActivityTypeId=previous | save | next to the flow, .../flow/{f} (FlowResource).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:v="urn:obvefen:view" xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel"
    exclude-result-prefixes="v m">

  <xsl:import href="../core/page.xsl"/>
  <xsl:import href="core/form-controls.xsl"/>
  <xsl:import href="core/designer.xsl"/>

  <!-- the form instance (com.galranex.forms.form.instance.Form) -->
  <xsl:param name="form" select="()"/>
  <xsl:param name="use.warning" select="''"/>
  <xsl:param name="edit.warning" select="''"/>
  <xsl:param name="obvefen.back.url" select="''"/>
  <xsl:param name="obvefen.locale.direction" select="''"/>
  <xsl:param name="flow_step_cur" select="''"/>
  <xsl:param name="flow_step_tot" select="''"/>
  <xsl:param name="flow_step_pct" select="''"/>
  <xsl:param name="task.description" select="''"/>

  <!-- true on the phone and tablet page (mobile/form.xsl) -->
  <xsl:variable name="mobile" select="false()"/>
  <xsl:variable name="page-class" select="if ($mobile) then 'mobile' else 'webapp'"/>

  <!-- the form element (EMF parameters arrive as elements; a document is taken by its element) -->
  <xsl:variable name="f" select="$form[. instance of node()]/descendant-or-self::*[1]"/>
  <xsl:variable name="form-type" select="v:type($f)"/>
  <xsl:variable name="editing" select="string($edit) = 'true'"/>
  <xsl:variable name="flow-step" select="string($flow_step_tot) != '' and not($editing)"/>

  <!-- "true" when the PDF and snapshot renderers draw the page (SnapshotFactory): they parse it
       as XML, so it is written as XML then -->
  <xsl:param name="print" select="''"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="string($print) = 'true'">
        <xsl:result-document method="xml" omit-xml-declaration="yes" indent="no">
          <xsl:apply-imports/>
        </xsl:result-document>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-imports/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="page-title">
    <xsl:value-of select="if (string($form-type/@name) = '') then 'Form'
        else if ($editing) then $form-type/@name else m:text($f, $form-type/@name)"/>
  </xsl:template>

  <!-- The controls in the form's language (its type's language file, m:text): texts, titles
       (hints) and placeholders; values typed into a text area stay as they are. -->
  <xsl:template match="@*|node()" mode="translate">
    <xsl:copy><xsl:apply-templates select="@*|node()" mode="translate"/></xsl:copy>
  </xsl:template>
  <xsl:template match="text()[normalize-space(.) != ''][not(ancestor::textarea)]" mode="translate">
    <xsl:value-of select="m:text($f, .)"/>
  </xsl:template>
  <xsl:template match="@title|@placeholder" mode="translate">
    <xsl:attribute name="{name()}" select="m:text($f, .)"/>
  </xsl:template>

  <xsl:template name="page-content">
    <div id="f-form" class="f-form" data-form="{$f/@id}"
         data-readonly="{if ($readonly-form) then 'true' else 'false'}">
      <xsl:if test="$editing"><xsl:attribute name="data-editing" select="'true'"/></xsl:if>
      <xsl:if test="$flow-step"><xsl:attribute name="data-flow" select="'true'"/></xsl:if>
      <xsl:if test="string($obvefen.locale.direction) != ''">
        <xsl:attribute name="dir" select="$obvefen.locale.direction"/>
      </xsl:if>
      <xsl:call-template name="message">
        <xsl:with-param name="text" select="$use.warning"/>
      </xsl:call-template>
      <xsl:if test="string($task.description) != ''">
        <p class="f-task"><xsl:value-of select="$task.description"/></p>
      </xsl:if>
      <xsl:if test="string($flow_step_tot) != ''">
        <p class="f-step">
          <xsl:value-of select="if (string($flow_step_pct) != '') then concat($flow_step_pct, ' done')
              else concat('Step ', $flow_step_cur, ' of ', $flow_step_tot)"/>
        </p>
      </xsl:if>

      <xsl:choose>
        <xsl:when test="$editing"><xsl:apply-templates select="$f/rootControl" mode="control"/></xsl:when>
        <xsl:otherwise>
          <xsl:variable name="controls"><xsl:apply-templates select="$f/rootControl" mode="control"/></xsl:variable>
          <xsl:apply-templates select="$controls/node()" mode="translate"/>
        </xsl:otherwise>
      </xsl:choose>

      <!-- the form is submitted through this form, so no control widget is posted -->
      <form id="f-post" method="post" action="" class="f-post">
        <xsl:if test="$mobile">
          <xsl:attribute name="enctype">multipart/form-data</xsl:attribute>
        </xsl:if>
        <xsl:choose>
          <xsl:when test="$editing">
            <input type="hidden" name="actionType" value=""/>
            <p class="buttons">
              <button type="button" data-action="Commit Changes">Save</button>
              <xsl:text> </xsl:text>
              <button type="button" data-test="">Save and test</button>
              <xsl:text> </xsl:text>
              <button type="button" data-action="Cancel Changes">Cancel</button>
            </p>
          </xsl:when>
          <xsl:when test="$flow-step">
            <input type="hidden" name="nextActivityTypeId" value=""/>
            <p class="buttons">
              <xsl:if test="number($flow_step_cur) &gt; 1">
                <button type="button" data-step="previous">Previous</button>
                <xsl:text> </xsl:text>
              </xsl:if>
              <xsl:if test="not($readonly-form)">
                <button type="button" data-step="save">Save</button>
                <xsl:text> </xsl:text>
              </xsl:if>
              <xsl:if test="not($f/rootControl//*[v:kind(.) = 'SubmitControl']) or $readonly-form">
                <button type="button" class="f-submit" data-step="next">
                  <xsl:value-of select="if (number($flow_step_cur) &lt; number($flow_step_tot)) then 'Next' else 'Finish'"/>
                </button>
              </xsl:if>
            </p>
          </xsl:when>
          <xsl:otherwise>
            <input type="hidden" name="formAction" value="Submit"/>
            <input type="hidden" name="cname" value=""/>
            <!-- a form without a submit control can still be submitted; outside a flow a form
                 can be saved for later (.../save) -->
            <xsl:if test="not($readonly-form) and not($printing)">
              <p class="buttons">
                <xsl:if test="not($f/rootControl//*[v:kind(.) = 'SubmitControl'])">
                  <button type="button" class="f-submit" data-submit=""><xsl:value-of select="m:text($f, 'Submit')"/></button>
                  <xsl:text> </xsl:text>
                </xsl:if>
                <xsl:if test="string($flow_step_tot) = ''">
                  <button type="button" class="f-save" data-save="">Save</button>
                </xsl:if>
                <!-- a printable type's form: its PDF with the values (?format=pdf&print=true) -->
                <xsl:if test="$form-type/@printable = 'true'">
                  <xsl:text> </xsl:text>
                  <button type="button" class="f-print" data-print=""><xsl:value-of select="m:text($f, 'Print')"/></button>
                </xsl:if>
              </p>
            </xsl:if>
          </xsl:otherwise>
        </xsl:choose>
      </form>
      <p id="f-msg" class="f-msg" role="status"/>
      <xsl:if test="string($obvefen.back.url) != ''">
        <p class="buttons"><a href="{$obvefen.back.url}">Back</a></p>
      </xsl:if>
    </div>
    <xsl:if test="$editing and string($form.id) != '' and string($print) != 'true'">
      <xsl:call-template name="designer">
        <xsl:with-param name="f" select="$f"/>
        <xsl:with-param name="type" select="$form-type"/>
      </xsl:call-template>
    </xsl:if>
    <!-- no script in print: the renderers parse the page as XML and run no script -->
    <xsl:if test="string($print) != 'true'">
      <xsl:call-template name="form-script"/>
    </xsl:if>
  </xsl:template>

  <xsl:template name="page-head">
    <style type="text/css">
      .f-c { margin: .6em 0; }
      .f-c[hidden], .f-remove[hidden] { display: none; }
      .f-section { border: 1px solid #ccc; padding: .5em 1em; margin: .8em 0; }
      .f-label { display: block; margin: 0 0 .2em; font-weight: bold; }
      .f-required > .f-label::after, .f-required > fieldset > legend::after { content: " *"; color: #a00; }
      .f-c input:not([type=checkbox]):not([type=radio]), .f-c select, .f-c textarea { width: 100%; box-sizing: border-box; padding: .4em; }
      .f-option { display: block; margin: .2em 0; font-weight: normal; }
      .f-option input { margin-right: .4em; }
      .f-help { font-size: .85em; color: #555; }
      .f-status { display: none; color: #a00; font-size: .9em; }
      .f-invalid > .f-status, .f-invalid > fieldset > .f-status { display: block; }
      .f-invalid > input, .f-invalid > select, .f-invalid > textarea { border: 1px solid #a00; }
      .f-item { border-left: 3px solid #ddd; padding-left: .6em; }
      .f-item-buttons { display: block; text-align: right; }
      .f-tabs button[aria-selected=true] { font-weight: bold; }
      .f-submit { margin-top: 1em; padding: .5em 1.5em; }
      .f-msg { color: #a00; }
      .f-value { border-bottom: 1px solid #ccc; min-height: 1.2em; padding: .2em 0; }
    </style>
  </xsl:template>

  <xsl:template name="form-script">
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  'use strict';
  var root = document.getElementById('f-form');
  if (!root) { return; }
  var readonlyForm = root.getAttribute('data-readonly') === 'true';
  /* a form with an invalid control shown (a required field left empty, a bad value) is not
     submitted: its submit buttons are disabled */
  var formValid = true;
  var invalidText = 'Fill in the required fields and correct the values marked before submitting.';
  var base = location.pathname.replace(/\/+$/, '');
  var msg = document.getElementById('f-msg');
  var queue = Promise.resolve();

  function say(text) { msg.textContent = text || ''; }
  function list(x) { return x === undefined || x === null ? [] : (Array.isArray(x) ? x : [x]); }
  function isTrue(x) { return x === true || x === 'true'; }
  function isFalse(x) { return x === false || x === 'false'; }
  function esc(s) { return window.CSS && CSS.escape ? CSS.escape(String(s)) : String(s).replace(/["\\]/g, '\\$&'); }
  function find(attr, id) { return root.querySelector('[' + attr + '="' + esc(id) + '"]'); }
  function box(id) { return document.getElementById('c-' + id); }
  function widgets(id) {
    return Array.prototype.filter.call(root.querySelectorAll('[data-c="' + esc(id) + '"]'),
      function (w) { return w.tagName !== 'BUTTON'; });
  }
  function parse(text) {
    text = (text || '').trim();
    if (!text) { return null; }
    if (text.indexOf('x=') === 0) { text = text.substring(2); }
    return JSON.parse(text);
  }

  /* POST to the control resource; requests run one after the other. */
  function call(id, params, suffix) {
    var body = Object.keys(params).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
    }).join('&');
    var p = queue.then(function () {
      return fetch(base + '/control/' + encodeURIComponent(id) + (suffix || ''), {
        method: 'POST',
        credentials: 'same-origin',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8',
                   'X-Requested-With': 'XMLHttpRequest' },
        body: body
      }).then(function (r) {
        return r.text().then(function (t) {
          if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
          return parse(t);
        });
      });
    }).then(apply);
    queue = p.catch(function (e) { say('The form could not be updated: ' + e.message); });
    return p;
  }

  /* the value of a control as ControlResource takes it */
  function read(id) {
    var vals = [], multi = false;
    widgets(id).forEach(function (w) {
      if (w.type === 'checkbox') { multi = true; if (w.checked) { vals.push(w.value); } }
      else if (w.type === 'radio') { if (w.checked) { vals.push(w.value); } }
      else if (w.tagName === 'SELECT') {
        multi = w.multiple;
        Array.prototype.forEach.call(w.options, function (o) { if (o.selected) { vals.push(o.value); } });
      }
      else { vals.push(w.value); }
    });
    if (multi) { return vals.filter(function (x) { return x !== ''; }); }
    return vals.length && vals[0] !== '' ? vals[0] : null;
  }

  function setValues(id, vals) {
    vals = vals.map(function (x) { return x === null ? '' : String(x); });
    widgets(id).forEach(function (w) {
      if (w.type === 'checkbox' || w.type === 'radio') { w.checked = vals.indexOf(w.value) >= 0; }
      else if (w.tagName === 'SELECT') {
        Array.prototype.forEach.call(w.options, function (o) { o.selected = vals.indexOf(o.value) >= 0; });
      }
      else if (w.value !== (vals[0] || '')) { w.value = vals[0] || ''; }
    });
  }

  /* a data table's value is the JSON its readUrl answers ({"results":[{...}]}): shown as a table */
  function dataTable(b, id) {
    var w = widgets(id)[0], t = b.querySelector('table.f-data'), rows;
    try { rows = list((parse(w.value) || {}).results); } catch (e) { return; }
    if (!t) { t = document.createElement('table'); t.className = 'f-data'; w.parentNode.insertBefore(t, w.nextSibling); }
    w.hidden = true;
    t.innerHTML = '';
    var keys = rows.length ? Object.keys(rows[0]) : [], head = t.insertRow();
    keys.forEach(function (k) { var th = document.createElement('th'); th.textContent = k; head.appendChild(th); });
    rows.forEach(function (r) {
      var row = t.insertRow();
      keys.forEach(function (k) { row.insertCell().textContent = r[k] == null ? '' : r[k]; });
    });
    if (!rows.length) { head.insertCell().textContent = 'No data'; }
  }

  function setItems(id, values, labels) {
    var current = list(read(id));
    widgets(id).forEach(function (w) {
      if (w.tagName !== 'SELECT') { return; }
      w.textContent = '';
      if (values.indexOf('') < 0) { w.appendChild(new Option('', '')); }
      values.forEach(function (v, i) { w.appendChild(new Option(labels[i] == null ? v : labels[i], v)); });
    });
    var c = find('data-items', id);
    if (c) {
      var first = c.querySelector('input');
      var disabled = first ? first.disabled : readonlyForm;
      c.textContent = '';
      values.forEach(function (v, i) {
        if (v === '' || v === null) { return; }
        var l = document.createElement('label');
        var input = document.createElement('input');
        l.className = 'f-option';
        input.type = c.getAttribute('data-input');
        input.name = 'r-' + id;
        input.value = v;
        input.disabled = disabled;
        input.setAttribute('data-c', id);
        l.appendChild(input);
        l.appendChild(document.createTextNode(labels[i] == null ? v : labels[i]));
        c.appendChild(l);
      });
    }
    setValues(id, current);
  }

  function submits() {
    formValid = !Array.prototype.some.call(root.querySelectorAll('.f-invalid'), function (c) {
      return !/^(GroupControl|SectionControl|PanelControl|RepeatControl|TableControl|SwitchControl|SwitchCase)$/
        .test(c.getAttribute('data-kind')) && c.offsetParent !== null;
    });
    Array.prototype.forEach.call(root.querySelectorAll('button[data-submit]'), function (b) {
      b.disabled = readonlyForm || !formValid || b.getAttribute('data-enabled') === 'false';
    });
  }

  function showCase(caseBox, selected) {
    caseBox.setAttribute('data-selected', selected ? 'true' : 'false');
    caseBox.hidden = !selected || caseBox.getAttribute('data-visible') === 'false';
    var tab = find('data-case', caseBox.id.substring(2));
    if (tab) { tab.setAttribute('aria-selected', selected ? 'true' : 'false'); }
  }

  /* one control state (ControlStateGeneratorUseMode / ControlStateGenerator) */
  function applyOne(s) {
    if (!s || s.id === undefined) { return; }
    var b = box(s.id);
    if (!b) { return; }
    var ws = widgets(s.id);
    var isCase = b.getAttribute('data-kind') === 'SwitchCase';
    if ('visible' in s) {
      b.setAttribute('data-visible', isFalse(s.visible) ? 'false' : 'true');
      b.hidden = isFalse(s.visible) || (isCase && b.getAttribute('data-selected') === 'false');
    }
    if ('selected' in s && isCase) { showCase(b, isTrue(s.selected)); }
    if ('enabled' in s) {
      ws.forEach(function (w) { w.disabled = readonlyForm || isFalse(s.enabled); });
      Array.prototype.forEach.call(b.querySelectorAll('button[data-c="' + esc(s.id) + '"]'),
        function (w) { w.setAttribute('data-enabled', isFalse(s.enabled) ? 'false' : 'true');
                       w.disabled = readonlyForm || isFalse(s.enabled); });
    }
    if ('readOnly' in s) { ws.forEach(function (w) { w.readOnly = isTrue(s.readOnly); }); }
    if ('required' in s) { b.classList.toggle('f-required', isTrue(s.required)); }
    if ('valid' in s) { b.classList.toggle('f-invalid', isFalse(s.valid)); }
    if ('label' in s) { var l = find('data-label', s.id); if (l) { l.textContent = s.label || ''; } }
    if ('hint' in s) { ws.forEach(function (w) { w.title = s.hint || ''; }); }
    if ('status' in s || 'valid' in s) {
      var st = find('data-status', s.id);
      if (st) { st.textContent = s.status ? s.status : (b.classList.contains('f-invalid') ? 'Invalid value' : ''); }
    }
    if ('deletable' in s) { var r = find('data-remove', s.id); if (r) { r.hidden = !isTrue(s.deletable); } }
    if (s.itemValues) { setItems(s.id, list(s.itemValues), list(s.itemLabels || s.itemValues)); }
    if ('values' in s) { setValues(s.id, list(s.values)); }
    else if ('value' in s) { setValues(s.id, list(s.value)); }
    if (b.getAttribute('data-kind') === 'DataTableControl') { dataTable(b, s.id); }
    if ('signed' in s) {
      var sg = find('data-sign', s.id), so = find('data-signed', s.id);
      if (sg) { sg.textContent = isTrue(s.signed) ? 'Unsign' : 'Sign'; }
      if (so) { so.textContent = isTrue(s.signed) ? 'Signed' + (s.signUserFullName || s.signUser ? ' by ' + (s.signUserFullName || s.signUser) : '') : 'Not signed'; }
      ws.forEach(function (w) { w.readOnly = isTrue(s.signed) || w.getAttribute('aria-readonly') === 'true'; });
    }
    if (s.attachments) {
      var ul = find('data-out', s.id);
      if (ul) {
        ul.textContent = '';
        list(s.attachments).forEach(function (a) {
          var li = document.createElement('li');
          li.textContent = a.fullname || a.name || a.id;
          ul.appendChild(li);
        });
      }
    }
    if ('outputValue' in s) {
      var o = find('data-out', s.id);
      if (o) { o.textContent = s.outputValue === null ? '' : s.outputValue; }
    }
  }

  function apply(j) {
    if (!j) { return j; }
    list(j.controls).forEach(applyOne);
    list(j.removedControls).forEach(function (id) {
      var b = box(id);
      if (b) { b.parentNode.removeChild(b); }
    });
    if (j.accumulatedStates) { apply(j.accumulatedStates); }
    submits();
    say(formValid ? '' : invalidText);
    return j;
  }

  function send(id) {
    call(id, { _method: 'PUT', _valueUpdate: 'true', state: JSON.stringify({ value: read(id) }) }).then(function () {
      /* in a frame of a page of the program (the submissions filter page): its values changed */
      if (window.parent !== window) { window.parent.postMessage('obvefen.changed', location.origin); }
    });
  }

  function addItem(id) {
    var item = box(id);
    var p = call(id, { action: 'addItem' });
    /* the new item goes right after the one pressed, as ControlResource inserts it */
    queue = p.then(function (j) {
      if (j && j.controlXhtml && j.controlAdded !== false && item) {
        item.insertAdjacentHTML('afterend', j.controlXhtml);
        apply(j);
      }
    }).catch(function (e) { say('The item could not be added: ' + e.message); });
  }

  function removeItem(id) {
    var p = call(id, { action: 'removeItem' });
    queue = p.then(function (j) {
      var b = j ? box(j.itemId || id) : null;
      if (b) { b.parentNode.removeChild(b); }
      apply(j);
    }).catch(function (e) { say('The item could not be removed: ' + e.message); });
  }

  /* the repeat items of the state (rcid, rIndex) that the cached page lacks, drawn by the
     program (.../control/{item}?output.type=html) and put in their places */
  function items(j) {
    return list(j && j.controls).reduce(function (p, s) {
      if (s.rcid === undefined || box(s.id)) { return p; }
      return p.then(function () {
        return fetch(base + '/control/' + encodeURIComponent(s.id) + '?output.type=html',
                     { credentials: 'same-origin' }).then(function (r) { return r.text(); }).then(function (t) {
          var c = find('data-repeat', s.rcid), x = parse(t);
          if (!c || !x || !x.controlXhtml) { return; }
          var at = c.children[Number(s.rIndex)];
          if (at) { at.insertAdjacentHTML('beforebegin', x.controlXhtml); }
          else { c.insertAdjacentHTML('beforeend', x.controlXhtml); }
        });
      });
    }, Promise.resolve()).then(function () { return j; });
  }

  function post(fields) {
    var f = document.getElementById('f-post');
    var flow = root.hasAttribute('data-flow');
    if (flow && fields.formAction) {
      /* a submit control of a flow's step moves the flow on */
      fields = { nextActivityTypeId: 'next' };
    }
    Array.prototype.forEach.call(root.querySelectorAll('button[data-submit], button[data-action]'),
      function (b) { b.disabled = true; });
    queue.then(function () {
      var q = location.search.replace(/^\?/, '').split('&').filter(function (p) {
        return p && !/^(formAction|cname|actionType|_method|nextActivityTypeId|_cur_activity_id)=/.test(p);
      });
      Object.keys(fields).forEach(function (k) {
        if (f.elements[k]) { f.elements[k].value = fields[k]; }
        if (fields[k]) { q.push(encodeURIComponent(k) + '=' + encodeURIComponent(fields[k])); }
      });
      /* a flow's step (.../flow/{f}/current) is moved on by the flow itself */
      var target = flow ? location.pathname.replace(/\/current\/*$/, '') : location.pathname;
      f.action = target + (q.length ? '?' + q.join('&') : '');
      f.submit();
    });
  }

  submits();

  /* the page may be the form type's cached page (XHTMLCacheFilter): the instance's own state
     (.../form/{f}/state, FormStateResource) is applied to it */
  if (!root.hasAttribute('data-editing')) {
    queue = queue.then(function () {
      return fetch(base + '/state', { credentials: 'same-origin' }).then(function (r) {
        return r.ok ? r.text().then(function (t) { return items(parse(t)); }).then(apply) : null;
      });
    }).catch(function () {});
  }

  root.addEventListener('change', function (e) {
    var id = e.target.getAttribute && e.target.getAttribute('data-c');
    if (id && e.target.tagName !== 'BUTTON') { send(id); }
  });

  root.addEventListener('click', function (e) {
    var t = e.target.closest ? e.target.closest('button') : null;
    if (!t || !root.contains(t)) { return; }
    if (t.hasAttribute('data-submit')) {
      say('Submitting...');
      post({ formAction: 'Submit', cname: t.getAttribute('data-submit') });
    } else if (t.hasAttribute('data-step')) {
      post({ nextActivityTypeId: t.getAttribute('data-step') });
    } else if (t.hasAttribute('data-action')) {
      post({ actionType: t.getAttribute('data-action') });
    } else if (t.hasAttribute('data-trigger')) {
      call(t.getAttribute('data-trigger'), { _method: 'PUT', state: JSON.stringify({ clicked: 'true' }) });
    } else if (t.hasAttribute('data-case')) {
      var caseBox = box(t.getAttribute('data-case'));
      if (caseBox) {
        Array.prototype.forEach.call(caseBox.parentNode.children, function (c) {
          if (c.getAttribute('data-kind') === 'SwitchCase') { showCase(c, c === caseBox); }
        });
      }
      call(t.getAttribute('data-case'), { _method: 'PUT', state: JSON.stringify({ selected: 'true' }) });
    } else if (t.hasAttribute('data-add')) {
      addItem(t.getAttribute('data-add'));
    } else if (t.hasAttribute('data-remove')) {
      removeItem(t.getAttribute('data-remove'));
    } else if (t.hasAttribute('data-sign')) {
      call(t.getAttribute('data-sign'), { _method: 'PUT' }, '/sign').then(function (j) {
        if (j && j.errMsg) { say(j.errMsg); }
      });
    } else if (t.hasAttribute('data-save')) {
      say('Saving...');
      queue = queue.then(function () {
        return fetch(base + '/save', { method: 'POST', credentials: 'same-origin',
                                       headers: { 'X-Requested-With': 'XMLHttpRequest' } });
      }).then(function (r) {
        return r.text().then(function (t) {
          var j = r.ok ? parse(t) : null;
          say(j && j.submissionId ? 'The form has been saved; it is among your saved tasks.'
                                  : 'The form could not be saved' + (r.ok ? '.' : ': ' + r.status));
        });
      }).catch(function (e) { say('The form could not be saved: ' + e.message); });
    } else if (t.hasAttribute('data-print')) {
      queue.then(function () { window.open(base + '?format=pdf&print=true'); });
    } else if (t.hasAttribute('data-upload')) {
      location.href = base + '/control/' + encodeURIComponent(t.getAttribute('data-upload')) + '/upload';
    }
  });
})();
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
