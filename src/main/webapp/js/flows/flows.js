/*
 * After a submit (forms.js posts it with _frameless=true) the program answers with what comes
 * next (ActionTypeUtil.renderPostSubmit): in a flow, the form of its next step (a form page
 * again, at its own address); a message page (messageaction.xsl); or, as JSON, the address of
 * the page the form action names (_obvefenResponseType submitUrl, e.g. the thanks page) or none
 * (closeWindow). A page of the program takes the submitted form's place; another site's page
 * is opened in the window.
 */
obvefen.flows = {
  next: function (form, url, text) {
    var j = /^\s*\{/.test(text) ? JSON.parse(text) : null;
    if (!j) {
      var q = url.indexOf('?');
      return obvefen.forms.show(form.root, q < 0 ? url : url.substring(0, q),
                                q < 0 ? '' : url.substring(q + 1), text);
    }
    var to = j._obvefenResponseBody ? j._obvefenResponseBody.submitUrl : null;
    if (!to) {
      form.root.textContent = obvefen.constants.SUBMITTED;
      return null;
    }
    to = new URL(to, url);
    if (to.origin !== new URL(form.url).origin) {
      window.location.href = to.href;
      return null;
    }
    return obvefen.forms.open(form.root, to.origin + to.pathname, to.search.replace(/^\?/, ''));
  }
};
