/*
 * Form events for pages that listen to an embedded form: none of them is fired by the raw
 * embed yet (the iframe embed has its own, EmbedResource's onInit and onSubmit).
 */
obvefen.events = obvefen.events || {};
