/*
 * The controllers of the phone and tablet pages: a raw-embedded form uses the desktop ones
 * (controllers.js) in every browser, so nothing here is called by it yet.
 */
obvefen.phoneControllers = obvefen.phoneControllers || {};
