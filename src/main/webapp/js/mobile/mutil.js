/*
 * Helpers of the phone and tablet pages. A raw-embedded form is drawn from the desktop form
 * page in every browser (forms.js), so nothing here is called by it yet.
 */
obvefen.mobile = obvefen.mobile || {};
