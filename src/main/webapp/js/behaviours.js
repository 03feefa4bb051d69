/* The behaviours of the raw embed: each raw embed's script element gets its form after it. */
Behaviour.register({
  'script[src]': function (script) {
    obvefen.forms.embed(script);
  }
});
Behaviour.start();
