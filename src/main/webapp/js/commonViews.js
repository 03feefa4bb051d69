/*
 * The values of an embedded form's controls as the form page draws them
 * (core/form-controls.xsl): each widget of control {id} carries data-c="{id}".
 */
obvefen.views = {
  widgets: function (form, id) {
    return Array.prototype.filter.call(
      form.root.querySelectorAll('[data-c="' + obvefen.util.esc(id) + '"]'),
      function (w) { return w.tagName !== 'BUTTON'; });
  },

  /** The value of control id as ControlResource takes it: a string, an array or null. */
  read: function (form, id) {
    var vals = [], multi = false;
    obvefen.views.widgets(form, id).forEach(function (w) {
      if (w.type === 'checkbox') { multi = true; if (w.checked) { vals.push(w.value); } }
      else if (w.type === 'radio') { if (w.checked) { vals.push(w.value); } }
      else if (w.tagName === 'SELECT') {
        multi = w.multiple;
        obvefen.util.each(w.options, function (o) { if (o.selected) { vals.push(o.value); } });
      }
      else { vals.push(w.value); }
    });
    if (multi) { return vals.filter(function (x) { return x !== ''; }); }
    return vals.length && vals[0] !== '' ? vals[0] : null;
  },

  setValues: function (form, id, vals) {
    vals = vals.map(function (x) { return x === null ? '' : String(x); });
    obvefen.views.widgets(form, id).forEach(function (w) {
      if (w.type === 'checkbox' || w.type === 'radio') { w.checked = vals.indexOf(w.value) >= 0; }
      else if (w.tagName === 'SELECT') {
        obvefen.util.each(w.options, function (o) { o.selected = vals.indexOf(o.value) >= 0; });
      }
      else if (w.value !== (vals[0] || '')) { w.value = vals[0] || ''; }
    });
  }
};
