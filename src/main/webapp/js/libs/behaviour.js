/*
 * Behaviour: functions applied to the elements that CSS selectors match, once the page is
 * parsed (start) or again after new content (apply). Written here with the members the
 * program's scripts call (register, start, apply): the original library is on no package
 * registry.
 */
var Behaviour = {
  sheets: [],

  /** sheet: an object of selector: function(element). */
  register: function (sheet) {
    Behaviour.sheets.push(sheet);
  },

  apply: function () {
    Behaviour.sheets.forEach(function (sheet) {
      Object.keys(sheet).forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
          sheet[selector](element);
        });
      });
    });
  },

  start: function () {
    if (document.readyState === 'loading') {
      document.addEventListener('DOMContentLoaded', Behaviour.apply);
    } else {
      Behaviour.apply();
    }
  }
};
