/* The changes and clicks on an embedded form, handed to commonControllers.js and forms.js. */
obvefen.controllers.attach = function (form) {
  var c = obvefen.controllers;
  form.root.addEventListener('change', function (e) {
    var id = e.target.getAttribute && e.target.getAttribute('data-c');
    if (id && e.target.tagName !== 'BUTTON') { c.send(form, id); }
  });
  form.root.addEventListener('click', function (e) {
    var t = e.target.closest ? e.target.closest('button') : null;
    if (!t || !form.root.contains(t)) { return; }
    if (t.hasAttribute('data-submit')) {
      obvefen.forms.submit(form, t.getAttribute('data-submit'));
    } else if (t.hasAttribute('data-trigger')) {
      c.trigger(form, t.getAttribute('data-trigger'));
    } else if (t.hasAttribute('data-case')) {
      c.selectCase(form, t.getAttribute('data-case'));
    } else if (t.hasAttribute('data-add')) {
      c.addItem(form, t.getAttribute('data-add'));
    } else if (t.hasAttribute('data-remove')) {
      c.removeItem(form, t.getAttribute('data-remove'));
    } else if (t.hasAttribute('data-sign')) {
      c.sign(form, t.getAttribute('data-sign'));
    } else if (t.hasAttribute('data-save')) {
      c.save(form);
    } else if (t.hasAttribute('data-upload')) {
      // the upload page of the control, in a window of its own
      window.open(form.url + '/control/' + encodeURIComponent(t.getAttribute('data-upload')) + '/upload');
    }
  });
};
