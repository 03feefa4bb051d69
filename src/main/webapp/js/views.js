/*
 * Control states (ControlStateGeneratorUseMode: the answers of /state and of the control
 * PUTs) drawn on an embedded form, as the form page's own script draws them.
 */
(function (v) {
  var u = obvefen.util;

  v.find = function (form, attr, id) {
    return form.root.querySelector('[' + attr + '="' + u.esc(id) + '"]');
  };

  /** The element of control id (id="c-{id}"). */
  v.box = function (form, id) {
    return form.root.querySelector('[id="c-' + u.esc(id) + '"]');
  };

  v.setItems = function (form, id, values, labels) {
    var current = u.list(v.read(form, id));
    v.widgets(form, id).forEach(function (w) {
      if (w.tagName !== 'SELECT') { return; }
      w.textContent = '';
      if (values.indexOf('') < 0) { w.appendChild(new Option('', '')); }
      values.forEach(function (x, i) { w.appendChild(new Option(labels[i] == null ? x : labels[i], x)); });
    });
    var c = v.find(form, 'data-items', id);
    if (c) {
      var first = c.querySelector('input');
      var disabled = first ? first.disabled : form.readonly;
      c.textContent = '';
      values.forEach(function (x, i) {
        if (x === '' || x === null) { return; }
        var l = document.createElement('label');
        var input = document.createElement('input');
        l.className = 'f-option';
        input.type = c.getAttribute('data-input');
        input.name = 'r-' + id;
        input.value = x;
        input.disabled = disabled;
        input.setAttribute('data-c', id);
        l.appendChild(input);
        l.appendChild(document.createTextNode(labels[i] == null ? x : labels[i]));
        c.appendChild(l);
      });
    }
    v.setValues(form, id, current);
  };

  /** A tab (SwitchCase) shown or hidden. */
  v.showCase = function (form, caseBox, selected) {
    caseBox.setAttribute('data-selected', selected ? 'true' : 'false');
    caseBox.hidden = !selected || caseBox.getAttribute('data-visible') === 'false';
    var tab = v.find(form, 'data-case', caseBox.id.substring(2));
    if (tab) { tab.setAttribute('aria-selected', selected ? 'true' : 'false'); }
  };

  /** The submit buttons are disabled while a shown control is invalid. */
  v.submits = function (form) {
    form.valid = !Array.prototype.some.call(form.root.querySelectorAll('.f-invalid'), function (c) {
      return !/^(GroupControl|SectionControl|PanelControl|RepeatControl|TableControl|SwitchControl|SwitchCase)$/
        .test(c.getAttribute('data-kind')) && c.offsetParent !== null;
    });
    u.each(form.root.querySelectorAll('button[data-submit]'), function (b) {
      b.disabled = form.readonly || !form.valid || b.getAttribute('data-enabled') === 'false';
    });
  };

  /** One control state. */
  v.applyOne = function (form, s) {
    if (!s || s.id === undefined) { return; }
    var b = v.box(form, s.id);
    if (!b) { return; }
    var ws = v.widgets(form, s.id);
    var isCase = b.getAttribute('data-kind') === 'SwitchCase';
    if ('visible' in s) {
      b.setAttribute('data-visible', u.isFalse(s.visible) ? 'false' : 'true');
      b.hidden = u.isFalse(s.visible) || (isCase && b.getAttribute('data-selected') === 'false');
    }
    if ('selected' in s && isCase) { v.showCase(form, b, u.isTrue(s.selected)); }
    if ('enabled' in s) {
      ws.forEach(function (w) { w.disabled = form.readonly || u.isFalse(s.enabled); });
      u.each(b.querySelectorAll('button[data-c="' + u.esc(s.id) + '"]'), function (w) {
        w.setAttribute('data-enabled', u.isFalse(s.enabled) ? 'false' : 'true');
        w.disabled = form.readonly || u.isFalse(s.enabled);
      });
    }
    if ('readOnly' in s) { ws.forEach(function (w) { w.readOnly = u.isTrue(s.readOnly); }); }
    if ('required' in s) { b.classList.toggle('f-required', u.isTrue(s.required)); }
    if ('valid' in s) { b.classList.toggle('f-invalid', u.isFalse(s.valid)); }
    if ('label' in s) { var l = v.find(form, 'data-label', s.id); if (l) { l.textContent = s.label || ''; } }
    if ('hint' in s) { ws.forEach(function (w) { w.title = s.hint || ''; }); }
    if ('status' in s || 'valid' in s) {
      var st = v.find(form, 'data-status', s.id);
      if (st) { st.textContent = s.status ? s.status : (b.classList.contains('f-invalid') ? 'Invalid value' : ''); }
    }
    if ('deletable' in s) { var r = v.find(form, 'data-remove', s.id); if (r) { r.hidden = !u.isTrue(s.deletable); } }
    if (s.itemValues) { v.setItems(form, s.id, u.list(s.itemValues), u.list(s.itemLabels || s.itemValues)); }
    if ('values' in s) { v.setValues(form, s.id, u.list(s.values)); }
    else if ('value' in s) { v.setValues(form, s.id, u.list(s.value)); }
    if ('signed' in s) {
      var sg = v.find(form, 'data-sign', s.id), so = v.find(form, 'data-signed', s.id);
      var who = s.signUserFullName || s.signUser;
      if (sg) { sg.textContent = u.isTrue(s.signed) ? 'Unsign' : 'Sign'; }
      if (so) { so.textContent = u.isTrue(s.signed) ? 'Signed' + (who ? ' by ' + who : '') : 'Not signed'; }
      ws.forEach(function (w) { w.readOnly = u.isTrue(s.signed) || w.getAttribute('aria-readonly') === 'true'; });
    }
    if (s.attachments) {
      var ul = v.find(form, 'data-out', s.id);
      if (ul) {
        ul.textContent = '';
        u.list(s.attachments).forEach(function (a) {
          var li = document.createElement('li');
          li.textContent = a.fullname || a.name || a.id;
          ul.appendChild(li);
        });
      }
    }
    if ('outputValue' in s) {
      var o = v.find(form, 'data-out', s.id);
      if (o) { o.textContent = s.outputValue === null ? '' : s.outputValue; }
    }
  };
})(obvefen.views);
