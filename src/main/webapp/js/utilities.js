/* Small helpers of the embed scripts. */
obvefen.util = {
  /** x as an array: [] for nothing, [x] for one value. */
  list: function (x) {
    return x === undefined || x === null ? [] : (Array.isArray(x) ? x : [x]);
  },
  isTrue: function (x) { return x === true || x === 'true'; },
  isFalse: function (x) { return x === false || x === 'false'; },
  /** s quoted for an attribute selector. */
  esc: function (s) {
    return window.CSS && CSS.escape ? CSS.escape(String(s)) : String(s).replace(/["\\]/g, '\\$&');
  },
  each: function (nodes, fn) { Array.prototype.forEach.call(nodes, fn); },
  /** The name=value pairs of params, URL-encoded. */
  query: function (params) {
    return Object.keys(params).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
    }).join('&');
  }
};
