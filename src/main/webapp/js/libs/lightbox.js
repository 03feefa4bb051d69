/*
 * Lightbox (images shown over the page), the Prototype-based one that loads before jQuery:
 * on no package registry, and the program's scripts call none of its members, so only its
 * name is kept here.
 */
var Lightbox = Lightbox || {};
