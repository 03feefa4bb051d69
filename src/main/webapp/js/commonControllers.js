/*
 * What a person's changes and clicks send to the program, as the form page's own script sends
 * them (ControlResource): a changed value PUT with _valueUpdate, a trigger or tab as its state,
 * repeat items added or removed, a signature, the form saved for later (.../save).
 */
obvefen.controllers = {
  send: function (form, id) {
    form.call(id, { _method: 'PUT', _valueUpdate: 'true',
                    state: JSON.stringify({ value: obvefen.views.read(form, id) }) });
  },

  trigger: function (form, id) {
    form.call(id, { _method: 'PUT', state: JSON.stringify({ clicked: 'true' }) });
  },

  selectCase: function (form, id) {
    var caseBox = obvefen.views.box(form, id);
    if (caseBox) {
      obvefen.util.each(caseBox.parentNode.children, function (c) {
        if (c.getAttribute('data-kind') === 'SwitchCase') { obvefen.views.showCase(form, c, c === caseBox); }
      });
    }
    form.call(id, { _method: 'PUT', state: JSON.stringify({ selected: 'true' }) });
  },

  /** A new repeat item, right after the one pressed, as ControlResource inserts it. */
  addItem: function (form, id) {
    var item = obvefen.views.box(form, id);
    form.queue = form.call(id, { action: 'addItem' }).then(function (j) {
      if (j && j.controlXhtml && j.controlAdded !== false && item) {
        item.insertAdjacentHTML('afterend', j.controlXhtml);
        form.apply(j);
      }
    }).catch(function (e) { obvefen.errors.failed(form, 'changed', e); });
  },

  removeItem: function (form, id) {
    form.queue = form.call(id, { action: 'removeItem' }).then(function (j) {
      var b = j ? obvefen.views.box(form, j.itemId || id) : null;
      if (b) { b.parentNode.removeChild(b); }
    }).catch(function (e) { obvefen.errors.failed(form, 'changed', e); });
  },

  sign: function (form, id) {
    form.call(id, { _method: 'PUT' }, '/sign').then(function (j) {
      if (j && j.errMsg) { obvefen.errors.say(form, j.errMsg); }
    });
  },

  save: function (form) {
    obvefen.errors.say(form, obvefen.constants.SAVING);
    form.queue = form.queue.then(function () {
      return fetch(form.url + '/save', { method: 'POST', credentials: 'include' });
    }).then(function (r) {
      return r.text().then(function (t) {
        var j = r.ok ? obvefen.json.parse(t) : null;
        obvefen.errors.say(form, j && j.submissionId ? obvefen.constants.SAVED
                                 : 'The form could not be saved' + (r.ok ? '.' : ': ' + r.status));
      });
    }).catch(function (e) { obvefen.errors.failed(form, 'saved', e); });
  }
};
