/* The program's JSON answers: ControlResource and FormSaveResource answer "x=" and an object. */
obvefen.json = {
  parse: function (text) {
    text = (text || '').trim();
    if (!text) { return null; }
    if (text.indexOf('x=') === 0) { text = text.substring(2); }
    return JSON.parse(text);
  }
};
