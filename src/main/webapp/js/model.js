/*
 * A raw-embedded form: its address (.../form/{f}), the element it is shown in and its requests
 * to the program, which go one at a time, in order, with the visitor's session: the instance's
 * state (.../state, FormStateResource) and the control changes (.../control/{c}, ControlResource).
 */
obvefen.model = {};

obvefen.model.Form = function (root, url, search) {
  this.root = root;
  this.url = url;
  this.search = search;
  this.readonly = root.querySelector('[data-readonly="true"]') !== null;
  this.valid = true;
  this.queue = Promise.resolve();
};

/** The form's address with the query its page was opened with. */
obvefen.model.Form.prototype.address = function (suffix) {
  return this.url + (suffix || '') + (this.search ? '?' + this.search : '');
};

/** POSTs params to control id (suffix: a resource below it) and applies the answer. */
obvefen.model.Form.prototype.call = function (id, params, suffix) {
  var form = this;
  var p = form.queue.then(function () {
    return fetch(form.url + '/control/' + encodeURIComponent(id) + (suffix || ''), {
      method: 'POST',
      credentials: 'include',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8' },
      body: obvefen.util.query(params)
    }).then(function (r) {
      return r.text().then(function (t) {
        if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
        return obvefen.json.parse(t);
      });
    });
  }).then(function (j) { return form.apply(j); });
  form.queue = p.catch(function (e) { obvefen.errors.failed(form, 'updated', e); });
  return p;
};

/** Applies an answer's control states to the page. */
obvefen.model.Form.prototype.apply = function (j) {
  var form = this;
  if (!j) { return j; }
  obvefen.util.list(j.controls).forEach(function (s) { obvefen.views.applyOne(form, s); });
  obvefen.util.list(j.removedControls).forEach(function (id) {
    var b = obvefen.views.box(form, id);
    if (b) { b.parentNode.removeChild(b); }
  });
  if (j.accumulatedStates) { form.apply(j.accumulatedStates); }
  obvefen.views.submits(form);
  obvefen.errors.say(form, form.valid ? '' : obvefen.constants.INVALID);
  return j;
};

/** The page is the form type's cached page: the instance's own state is applied to it. */
obvefen.model.Form.prototype.load = function () {
  var form = this;
  obvefen.views.submits(form);
  form.queue = form.queue.then(function () {
    return fetch(form.url + '/state', { credentials: 'include' }).then(function (r) {
      return r.ok ? r.text().then(function (t) { form.apply(obvefen.json.parse(t)); }) : null;
    });
  }).catch(function () {});
};
