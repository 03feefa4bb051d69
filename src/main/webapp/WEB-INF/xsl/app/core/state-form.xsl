<?xml version="1.0" encoding="UTF-8"?>
<!--
  The script of the designer's dialogs whose resources read their settings as one JSON parameter
  (ControlTypeResource, FormTypeResource2, RuleTypeResource, SecuredOperationResource, the
  wizards, the PDF mapping dialogs). A page imports this stylesheet and calls
  "state-form-script" once; each <form data-state="state"> is then sent by POST to its action
  (its named fields as they are, _method=PUT among them) with the JSON of its fields that carry a
  data-key (a path "a.b" makes nested objects) in the parameter data-state names (none when
  empty):
    - a text field, select or textarea: its value, left out when empty (data-keep: kept empty);
      data-split: the comma or line separated entries as an array; data-json: parsed;
    - a check box: its value when checked (default "true"), else the value of data-off when it
      has one, else left out; with data-list, the values of the checked boxes of that key as an
      array (empty when none).
  The answer ("x=" and JSON, or empty) is shown in the form: the resource's error (the header
  obvefen.app.error.message, error/errMsg, status, errors, message), else "Saved.", after which
  the page goes to data-next or, with data-reload, is loaded again.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template name="state-form-script">
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  'use strict';
  function setPath(o, path, v) {
    var keys = path.split('.');
    for (var i = 0; i < keys.length - 1; i++) { o = o[keys[i]] = o[keys[i]] || {}; }
    o[keys[keys.length - 1]] = v;
  }
  function getPath(o, path) {
    return path.split('.').reduce(function (x, k) { return x === undefined ? x : x[k]; }, o);
  }
  function collect(f) {
    var state = {};
    Array.prototype.forEach.call(f.querySelectorAll('[data-key]'), function (w) {
      var k = w.getAttribute('data-key');
      if (w.type === 'checkbox' && w.hasAttribute('data-list')) {
        var l = getPath(state, k) || [];
        if (w.checked) { l.push(w.value); }
        setPath(state, k, l);
      } else if (w.type === 'checkbox' || w.type === 'radio') {
        if (w.checked) { setPath(state, k, w.value === 'on' ? 'true' : w.value); }
        else if (w.hasAttribute('data-off')) { setPath(state, k, w.getAttribute('data-off')); }
      } else if (w.hasAttribute('data-split')) {
        setPath(state, k, w.value.split(/[,\n]/).map(function (s) { return s.trim(); })
          .filter(function (s) { return s !== ''; }));
      } else if (w.hasAttribute('data-json')) {
        if (w.value.trim() !== '') { setPath(state, k, JSON.parse(w.value)); }
      } else if (w.value !== '' || w.hasAttribute('data-keep')) {
        setPath(state, k, w.value);
      }
    });
    return state;
  }
  function problem(j) {
    if (!j || typeof j !== 'object') { return ''; }
    if (j.error === true || j.error === 'true') { return j.errMsg || 'Error'; }
    if (typeof j.error === 'string' && j.error !== '') { return j.error; }
    var errs = (j.errors || []).map(function (e) { return (e.line ? 'line ' + e.line + ': ' : '') + e.reason; });
    if (errs.length) { return errs.join('; '); }
    if (j.status && j.status !== 'success' && j.status !== 0 && j.status !== '0') { return String(j.status); }
    if (j.controls && !Array.isArray(j.controls)) { return problem({ status: j.controls.status }); }
    if (j.preconditionValidation) { return problem(j.preconditionValidation); }
    return '';
  }
  Array.prototype.forEach.call(document.querySelectorAll('form[data-state]:not([data-bound])'), function (f) {
    f.setAttribute('data-bound', '');
    var msg = f.querySelector('.state-msg');
    if (!msg) { msg = document.createElement('p'); msg.className = 'state-msg'; f.appendChild(msg); }
    f.addEventListener('submit', function (e) {
      e.preventDefault();
      var body = new URLSearchParams();
      Array.prototype.forEach.call(f.elements, function (w) {
        if (w.name && !w.disabled && ((w.type !== 'checkbox' && w.type !== 'radio') || w.checked)) {
          body.append(w.name, w.value);
        }
      });
      if (e.submitter && e.submitter.name) { body.append(e.submitter.name, e.submitter.value); }
      var param = f.getAttribute('data-state');
      try {
        if (param) { body.append(param, JSON.stringify(collect(f))); }
      } catch (x) { msg.className = 'state-msg message-error'; msg.textContent = x.message; return; }
      msg.className = 'state-msg'; msg.textContent = 'Saving...';
      fetch(new URL(f.getAttribute('action') || '', location.href).href, { method: 'POST', credentials: 'same-origin', body: body }).then(function (r) {
        return r.text().then(function (t) {
          var j = null;
          t = t.trim();
          try { j = JSON.parse(t.indexOf('x=') === 0 ? t.substring(2) : t); } catch (x) { j = null; }
          var p = r.headers.get('obvefen.app.error.message') || (r.ok ? problem(j) : r.status + ' ' + r.statusText);
          msg.className = 'state-msg ' + (p ? 'message-error' : 'message-info');
          msg.textContent = p || 'Saved.';
          if (!p && f.hasAttribute('data-next')) { location.href = new URL(f.getAttribute('data-next'), location.href).href; }
          else if (!p && f.hasAttribute('data-reload')) { location.reload(); }
        });
      }).catch(function (x) { msg.className = 'state-msg message-error'; msg.textContent = x.message; });
    });
  });
})();
]]></xsl:text>
    </script>
  </xsl:template>

</xsl:stylesheet>
