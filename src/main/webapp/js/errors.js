/* The message line of an embedded form (the form page's .f-msg). */
obvefen.errors = {
  /** Shows text in the form's message line; no text clears it. */
  say: function (form, text) {
    var m = form.root.querySelector('.f-msg');
    if (m) { m.textContent = text || ''; }
  },
  /** Tells that what was asked (updated, submitted, ...) failed, and why. */
  failed: function (form, what, e) {
    obvefen.errors.say(form, 'The form could not be ' + what + ': ' + (e && e.message ? e.message : e));
  }
};
