/*
 * The program's scripts in a page of another site that embeds a form raw
 * (EmbedFormRawResource writes the script tags, in order, after the page's own
 * <script src=".../form/{f}/embed/raw">): this one makes their namespace.
 * forms.js shows the form after that script tag once the page is parsed.
 */
var obvefen = window.obvefen || {};

/** Runs fn once the page is parsed (then every script of the embed is loaded). */
obvefen.ready = function (fn) {
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', fn);
  } else {
    fn();
  }
};
