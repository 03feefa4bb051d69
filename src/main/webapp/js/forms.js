/*
 * Shows a raw-embedded form in the page of another site: the form page (.../form/{f}, fetched
 * with the visitor's session) is drawn in an element right after the page's
 * <script src=".../form/{f}/embed/raw"> (behaviours.js finds those), then its controls talk to
 * the program (model.js, controllers.js) and its Submit posts formAction=Submit and cname to the
 * form's address, as the form page does, with _frameless=true: what comes next is shown in its
 * place (flows/flows.js).
 */
obvefen.forms = {
  /** The form of the raw embed that script element loads, shown after it (once). */
  embed: function (script) {
    var m = obvefen.constants.RAW_EMBED.exec(script.src || '');
    if (!m || script.obvefenForm) { return; }
    var root = document.createElement('div');
    root.className = obvefen.constants.FORM_CLASS;
    script.parentNode.insertBefore(root, script.nextSibling);
    script.obvefenForm = root;
    obvefen.forms.open(root, m[1], m[2] || '');
  },

  /** Fetches the page at url (its query: search) and shows it in root. */
  open: function (root, url, search) {
    var query = (search ? search + '&' : '') + 'embed=true';
    return fetch(url + '?' + query, { credentials: 'include' }).then(function (r) {
      return r.text().then(function (html) { return obvefen.forms.show(root, url, search, html); });
    }).catch(function (e) {
      root.textContent = 'The form could not be opened: ' + e.message;
    });
  },

  /**
   * Shows a page of the program in root: a form page as a working form (returned), any other
   * page (the thanks message, an error) by its content.
   */
  show: function (root, url, search, html) {
    var doc = new DOMParser().parseFromString(html, 'text/html');
    var page = doc.getElementById('f-form');
    root.textContent = '';
    if (!page) {
      page = doc.querySelector('.page') || doc.body;
      obvefen.util.each(page.querySelectorAll('script'), function (s) { s.parentNode.removeChild(s); });
      root.appendChild(document.importNode(page, true));
      return null;
    }
    // the form page's own styles (.f-...), not those of its frame
    obvefen.util.each(doc.querySelectorAll('head style'), function (s) {
      if (/\.f-/.test(s.textContent)) { root.appendChild(document.importNode(s, true)); }
    });
    obvefen.util.each(page.querySelectorAll('script'), function (s) { s.parentNode.removeChild(s); });
    root.appendChild(document.importNode(page, true));
    var form = new obvefen.model.Form(root, url, search);
    obvefen.controllers.attach(form);
    form.load();
    return form;
  },

  /** Submits the form (cname: the name of the submit control pressed) once its updates are done. */
  submit: function (form, cname) {
    obvefen.errors.say(form, obvefen.constants.SUBMITTING);
    obvefen.util.each(form.root.querySelectorAll('button[data-submit]'), function (b) { b.disabled = true; });
    var search = form.search.split('&').filter(function (p) {
      return p && !obvefen.constants.DROPPED.test(p);
    }).join('&');
    return form.queue.then(function () {
      return fetch(form.url + (search ? '?' + search : ''), {
        method: 'POST',
        credentials: 'include',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8' },
        body: obvefen.util.query({ formAction: 'Submit', cname: cname || '', _frameless: 'true' })
      });
    }).then(function (r) {
      return r.text().then(function (html) { return obvefen.flows.next(form, r.url, html); });
    }).catch(function (e) {
      obvefen.errors.failed(form, 'submitted', e);
      obvefen.views.submits(form);
    });
  }
};
