/*
 * In a page of another site that embeds a form in a frame (EmbedResource writes the frame and
 * loads this): each page of the program shown in such a frame tells its height (core/page.xsl),
 * and the frame takes it; doSubmitObvefenForm(id) asks the form in frame id to submit
 * (extSubmit=true).
 */
(function () {
  if (window.obvefenResize) { return; }
  window.obvefenResize = true;

  function frameOf(source) {
    var frames = document.querySelectorAll('iframe.obvefen-form');
    for (var i = 0; i < frames.length; i++) {
      if (frames[i].contentWindow === source) { return frames[i]; }
    }
    return null;
  }

  window.addEventListener('message', function (e) {
    var frame = e.data && typeof e.data.obvefenHeight === 'number' ? frameOf(e.source) : null;
    if (frame) {
      frame.height = e.data.obvefenHeight;
      frame.style.height = e.data.obvefenHeight + 'px';
    }
  });

  window.doSubmitObvefenForm = function (id) {
    var frame = document.getElementById(id);
    if (frame && frame.contentWindow) { frame.contentWindow.postMessage('obvefen.submit', '*'); }
  };
})();
