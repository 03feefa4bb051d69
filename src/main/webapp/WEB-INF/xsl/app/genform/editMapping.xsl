<?xml version="1.0" encoding="UTF-8"?>
<!--
  PDF mapping of a form (GeneratedFormResource, .../form/{f}/genform[/{g}]): GET action=edit-mapping&genFormField=
  for one field of the template: genFormFieldType, isMapped, hasMappableControlTypes. The script
  lists the form's fields that can fill it (action=filter-mapping-fields: currentMappedField,
  mappableFields {id, name, type, mappedAttribute, mappedAttributeValue, maxOccurs}); PUT
  action=put-mapping with genFormField, eFormField (the control type id), mappedAttribute,
  mappedAttributeValue and mappedIndex maps it, PUT action=clear-mapping clears it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>
  <xsl:import href="../core/state-form.xsl"/>
  <xsl:param name="genFormFieldType" select="''"/>
  <xsl:param name="isMapped" select="''"/>
  <xsl:param name="genFormField" select="''"/>

  <xsl:template name="page-title">Field mapping</xsl:template>

  <xsl:template name="page-content">
    <p>Field <strong><xsl:value-of select="$genFormField"/></strong> (<xsl:value-of select="$genFormFieldType"/>);
      mapped: <span id="mapped"><xsl:value-of select="if (string($isMapped) = 'true') then 'yes' else 'no'"/></span></p>
    <form method="post" action="?edit=true&amp;action=put-mapping" data-state="" data-next="?edit=true&amp;action=edit-gen-form"
          id="put-mapping">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="genFormField" value="{$genFormField}"/>
      <input type="hidden" name="eFormField" value=""/>
      <input type="hidden" name="mappedAttribute" value=""/>
      <input type="hidden" name="mappedAttributeValue" value=""/>
      <label for="field">Form field</label>
      <select id="field"></select>
      <label for="mappedIndex">Item (of a repeat)</label>
      <input type="text" id="mappedIndex" name="mappedIndex" value="1"/>
      <p class="buttons"><button type="submit">Map</button></p>
    </form>
    <form method="post" action="?edit=true&amp;action=clear-mapping" data-state="" data-next="?edit=true&amp;action=edit-gen-form">
      <input type="hidden" name="_method" value="PUT"/>
      <input type="hidden" name="genFormField" value="{$genFormField}"/>
      <p class="buttons"><button type="submit">Clear the mapping</button></p>
    </form>
    <p><a href="?edit=true&amp;action=edit-gen-form">Back to the PDF form</a></p>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var form = document.getElementById('put-mapping');
  var select = document.getElementById('field');
  function choose() {
    var o = select.options[select.selectedIndex];
    var f = o ? JSON.parse(o.value) : {};
    form.elements.eFormField.value = f.id || '';
    form.elements.mappedAttribute.value = f.mappedAttribute || '';
    form.elements.mappedAttributeValue.value = f.mappedAttributeValue || '';
  }
  select.addEventListener('change', choose);
  fetch('?edit=true&action=filter-mapping-fields&filterText=&genFormField='
      + encodeURIComponent(form.elements.genFormField.value), { credentials: 'same-origin' }).then(function (r) {
    return r.text();
  }).then(function (t) {
    var j = JSON.parse(t.replace(/^x=/, ''));
    (j.currentMappedField ? [j.currentMappedField] : []).concat(j.mappableFields || []).forEach(function (f) {
      select.appendChild(new Option(f.name + ' (' + f.type + ')', JSON.stringify(f)));
    });
    if (!select.options.length) { select.appendChild(new Option('no field of the form fits', '{}')); }
    choose();
  });
})();
]]></xsl:text>
    </script>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

</xsl:stylesheet>
