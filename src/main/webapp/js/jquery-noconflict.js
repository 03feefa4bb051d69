/* jQuery leaves $ to Prototype, loaded before it. */
jQuery.noConflict();
