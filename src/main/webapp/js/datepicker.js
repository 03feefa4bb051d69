/*
 * Date controls: the form page draws them as date inputs (core/form-controls.xsl), which the
 * browser's own date picker serves; a raw-embedded form needs nothing more here.
 */
obvefen.datepicker = obvefen.datepicker || {};
