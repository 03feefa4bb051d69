<?xml version="1.0" encoding="UTF-8"?>
<!--
  The designer's panel on the form page in edit mode (app/form.xsl, FormResource GET of the
  editing copy .../form/{f}?edit=true): the design jobs of the form, each reached by a link or a
  plain form posting what its resource reads (paths relative to .../form/{f}):
    - controls: add from the palettes (request attributes palette, palette2, paletteDatavis) or
      from a bound schema element into a group (POST {f}/control/{group}/controls typeId | documentTypeId
      and nodeTypeId, where=in; from the palette after the group's last control, where=below),
      properties ({f}/control/{c}/editor), remove (DELETE {f}/control/{c}/type), publish to the
      palette ({f}/control/{c}/publish);
    - schema elements of the application's schemas to bind (POST edit=true
      {f}/schema/{sw}/{file}/element/{Base32(name)});
    - the form's properties: PUT {f}/type state, the whole state (FormTypeResource2 resets what it
      leaves out);
    - rules, form and document actions, searchable fields, access control, PDF forms (genform),
      translations, publish, thumbnail.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel"
    xmlns:b32="java:com.galranex.forms.ui.util.Base32Util" exclude-result-prefixes="m b32">

  <xsl:import href="state-form.xsl"/>

  <xsl:param name="form.id" select="''"/>
  <xsl:param name="palette" select="()"/>
  <xsl:param name="palette2" select="()"/>
  <xsl:param name="paletteDatavis" select="()"/>
  <xsl:param name="com.galranex.forms.user.Application" select="()"/>

  <xsl:variable name="group-kinds" select="('GroupControl', 'SectionControl', 'PanelControl', 'SwitchCase', 'RepeatControl')"/>

  <xsl:template name="designer">
    <xsl:param name="f"/>
    <xsl:param name="type"/>
    <xsl:variable name="fid" select="concat(encode-for-uri(string($form.id)), '/')"/>
    <xsl:variable name="ft" select="concat('../formtype/', encode-for-uri(string($form.id)))"/>
    <xsl:variable name="controls" select="$f/rootControl//*[local-name() = ('controls', 'switchCases')]
        [not(string(m:kind(.)) = 'VirtualControl')]"/>
    <xsl:variable name="groups" select="($f/rootControl, $controls[string(m:kind(.)) = $group-kinds])"/>
    <div id="designer" class="designer">
      <h2>Design</h2>
      <p id="design-links">
        <a href="{$fid}rule">Rules</a> |
        <a href="{$fid}wizards/formactions?edit=true">Form actions</a> |
        <a href="{$fid}wizards/docactions?edit=true">Document actions</a> |
        <a href="{$fid}wizards/keyfields?edit=true">Searchable and saved fields</a> |
        <a href="{$fid}acl">Access control</a> |
        <a href="{$ft}/locale">Translations</a> |
        <a href="{$ft}/publish">Publish as a template</a> |
        <a href="{$ft}/thumbnail?edit=true">Thumbnail</a>
      </p>

      <!-- a new control goes after the last one of the group chosen (where=below), into an empty
           group (where=in); into a repeat goes into its item (ControlFactoryResource), so a repeat
           whose item is a single control is not offered -->
      <xsl:variable name="targets" as="element()*">
        <xsl:for-each select="$groups[not(string(m:kind(.)) = 'RepeatControl' and controls[1]
            and not(string(m:kind(controls[1])) = $group-kinds))]">
          <xsl:variable name="in" select="if (string(m:kind(.)) = 'RepeatControl' and controls[1]) then controls[1] else ."/>
          <xsl:variable name="last" select="$in/controls[last()]"/>
          <option value="{$fid}control/{encode-for-uri(if ($last) then $last/@id else $in/@id)}/controls?where={
              if ($last) then 'below' else 'in'}">
            <xsl:value-of select="if (position() = 1) then 'the form' else concat(@label, ' (', m:kind(.), ')')"/>
          </option>
        </xsl:for-each>
      </xsl:variable>
      <h3>Add a control</h3>
      <form method="post" action="{$targets[1]/@value}" data-state="" data-reload="" id="add-control">
        <label for="typeId">Control</label>
        <select id="typeId" name="typeId">
          <xsl:for-each select="($palette, $palette2, $paletteDatavis)[. instance of node()]/descendant-or-self::*[1]/*[starts-with(@id, 'palette-')]">
            <option value="{@id}"><xsl:value-of select="substring-after(@id, 'palette-')"/></option>
          </xsl:for-each>
        </select>
        <label for="into">Into</label>
        <select id="into" data-into="">
          <xsl:copy-of select="$targets"/>
        </select>
        <p class="buttons"><button type="submit">Add</button></p>
      </form>

      <xsl:variable name="doctypes" select="$type/documentTypeSet/documentTypes[string(m:kind(.)) = 'XSDDocumentType']"/>
      <xsl:if test="$doctypes">
        <h3>Add from a schema element</h3>
        <ul id="schema-elements">
          <xsl:for-each select="$doctypes//*[ends-with(string(m:kind(.)), 'ElementType')]">
            <li>
              <form method="post" action="{$fid}control/{encode-for-uri($f/rootControl/@id)}/controls" data-state=""
                    data-reload="" style="display:inline">
                <input type="hidden" name="documentTypeId" value="{ancestor::documentTypes[1]/@id}"/>
                <input type="hidden" name="nodeTypeId" value="{@id}"/>
                <input type="hidden" name="where" value="in"/>
                <xsl:value-of select="concat(@name, ' ')"/>
                <button type="submit">Add</button>
              </form>
            </li>
          </xsl:for-each>
        </ul>
      </xsl:if>
      <xsl:variable name="files" select="$com.galranex.forms.user.Application[. instance of node()]/descendant-or-self::*[1]/schemas/schemaType"/>
      <xsl:if test="$files">
        <h3>Bind a schema element</h3>
        <ul id="bind-elements">
          <xsl:for-each select="$files">
            <xsl:variable name="file" select="."/>
            <xsl:for-each select="m:elements(.)">
              <li>
                <form method="post" style="display:inline"
                      action="{$fid}schema/{encode-for-uri($file/../@id)}/{encode-for-uri($file/@id)}/element/{b32:encode(string(.))}">
                  <input type="hidden" name="edit" value="true"/>
                  <xsl:value-of select="concat(., ' (', $file/../metadata/@name, ') ')"/>
                  <button type="submit">Bind</button>
                </form>
              </li>
            </xsl:for-each>
          </xsl:for-each>
        </ul>
      </xsl:if>

      <h3>Controls</h3>
      <table id="design-controls">
        <tr><th>Label</th><th>Name</th><th>Kind</th><th>Actions</th></tr>
        <xsl:for-each select="$controls">
          <xsl:variable name="c" select="concat($fid, 'control/', encode-for-uri(@id))"/>
          <tr id="d-{@id}">
            <td><xsl:value-of select="@label"/></td>
            <td><xsl:value-of select="m:type(.)/@extId"/></td>
            <td><xsl:value-of select="m:kind(.)"/></td>
            <td>
              <a href="{$c}/editor?edit=true">Properties</a>
              <xsl:text> | </xsl:text>
              <a href="{$c}/publish">Publish</a>
              <form method="post" action="{$c}/type" data-state="" data-reload="" style="display:inline">
                <input type="hidden" name="_method" value="DELETE"/>
                <xsl:text> </xsl:text>
                <button type="submit">Remove</button>
              </form>
            </td>
          </tr>
        </xsl:for-each>
      </table>

      <h3>PDF forms</h3>
      <ul id="genforms">
        <xsl:for-each select="$type/formGenerationMappings">
          <xsl:variable name="g" select="concat($fid, 'genform/', encode-for-uri(@id), '?edit=true&amp;action=')"/>
          <li>
            <xsl:value-of select="concat(@name, ' ')"/>
            <a href="{$g}edit-gen-form">Edit and map fields</a> |
            <a href="{$g}upload-template">Template</a> |
            <a href="{$g}edit-precondition">Condition</a>
          </li>
        </xsl:for-each>
      </ul>
      <form method="post" action="{$fid}genform?edit=true&amp;action=edit-gen-form">
        <input type="hidden" name="_method" value="PUT"/>
        <label for="genFormName">New PDF form</label>
        <input type="text" id="genFormName" name="genFormName" value=""/>
        <p class="buttons"><button type="submit">Add</button></p>
      </form>

      <xsl:call-template name="form-properties">
        <xsl:with-param name="fid" select="$fid"/>
        <xsl:with-param name="type" select="$type"/>
      </xsl:call-template>
    </div>
    <script type="text/javascript">
      <xsl:text disable-output-escaping="yes"><![CDATA[
(function () {
  var into = document.querySelector('select[data-into]');
  if (into) { into.addEventListener('change', function () { into.form.setAttribute('action', into.value); }); }
  /* "Save and test": commit and test (FormResource answers x={formId, version}), then a new
     form of the saved type in another window, and the designer again */
  var test = document.querySelector('button[data-test]');
  if (test) {
    test.addEventListener('click', function () {
      var msg = document.getElementById('f-msg');
      /* opened while the click lasts, so that no popup blocker stops it */
      var win = window.open('about:blank', 'obvefen-test');
      fetch(location.pathname + location.search, { method: 'POST', credentials: 'same-origin',
          body: new URLSearchParams({ actionType: 'Commit and Test Changes' }) }).then(function (r) {
        return r.text().then(function (t) {
          if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
          var j = JSON.parse(t.replace(/^x=/, ''));
          var f = document.createElement('form');
          f.method = 'post';
          f.target = win ? 'obvefen-test' : '_self';
          f.action = '../formtype/' + encodeURIComponent(j.formId);
          document.body.appendChild(f);
          f.submit();
          if (win) { location.reload(); }
        });
      }).catch(function (e) { msg.textContent = 'The form could not be saved: ' + e.message; });
    });
  }
})();
]]></xsl:text>
    </script>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

  <!-- The form's properties (FormTypeResource2): every key with its present value. -->
  <xsl:template name="form-properties">
    <xsl:param name="fid"/>
    <xsl:param name="type"/>
    <xsl:variable name="s" select="$type/style"/>
    <h3>Form properties</h3>
    <form method="post" action="{$fid}type" data-state="state" id="form-properties">
      <input type="hidden" name="_method" value="PUT"/>
      <label for="p-name">Name</label>
      <input type="text" id="p-name" data-key="name" value="{$type/@name}"/>
      <label for="p-description">Description</label>
      <input type="text" id="p-description" data-key="description" value="{$type/@description}"/>
      <label for="p-extId">Document name</label>
      <input type="text" id="p-extId" data-key="extId" value="{$type/@extId}"/>
      <label for="p-deploy">State</label>
      <select id="p-deploy" data-key="e-deploy">
        <xsl:for-each select="('PRODUCTION', 'DEVELOPMENT')">
          <option value="{.}">
            <xsl:if test=". = $type/@deployState"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="."/>
          </option>
        </xsl:for-each>
      </select>
      <label for="p-layout">Labels</label>
      <select id="p-layout" data-key="controlLayout">
        <option value="horizontal">beside the fields</option>
        <option value="vertical">
          <xsl:if test="$type/@vertical = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
          <xsl:text>above the fields</xsl:text>
        </option>
      </select>
      <xsl:for-each select="('showPrint|printable|Print button', 'showSaveSwitch|showSaveSwitch|Save button',
          'showLogo|showPoweredBy|Powered by logo', 'decorated|decorated|Decorated fields',
          'showChallenge|challengeRequired|Captcha', 'showAuth|showAuth|Sign-in link',
          'showInTaskList|showInTaskList|In the task list', 'forceAuth|sso_prohibited|No single sign-on',
          'signaturePad|signaturePad|Signature pad', 'enhancedAccessibility|enhancedAccessibility|Enhanced accessibility',
          'save-docaction|@saveDocument|Save the documents', 'savePDF|savePdf|Save a PDF')">
        <xsl:variable name="p" select="tokenize(., '\|')"/>
        <xsl:variable name="on" select="if ($p[2] = '@saveDocument') then $type/documentAction/@saveDocument = 'true'
            else $type/@*[local-name() = $p[2]] = 'true'"/>
        <label>
          <input type="checkbox" data-key="{$p[1]}" value="true">
            <xsl:if test="$on"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
          </input>
          <xsl:value-of select="concat(' ', $p[3])"/>
        </label>
      </xsl:for-each>
      <label>
        <input type="checkbox" data-key="saveNothing" value="true">
          <xsl:if test="$type/@saveDocuments = 'false'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> Keep no submission documents</xsl:text>
      </label>
      <label for="p-pdfname">Name of the saved PDF</label>
      <input type="text" id="p-pdfname" data-key="savePDF-name" value="{$type/@savePdfName}"/>
      <!-- kept as they are -->
      <xsl:call-template name="kept">
        <xsl:with-param name="pairs" select="('e-role', string($type/role[1]), 'e-task-template', string($type/@taskTemplate),
          'e-tracking-id', string($type/@trackingId), 'e-tracking-url', string($type/@trackingUrl),
          'positionPeriod', string($type/@positionPeriod), 'positionTimeout', string($type/@positionTimeout),
          'positionInterval', if (number($type/@positionInterval) &gt; 0) then string($type/@positionInterval) else '',
          'positionEnhanced', if ($type/@positionEnhanced = 'true') then 'true' else '',
          'width', string($type/@width), 'customWidth', string($s/@width), 'height', string($s/@height),
          'colorScheme', string($s/@colorScheme), 'fontname', string($s/@fontName), 'fontsize', string($s/@fontSize),
          'fontcolour', string($s/@fontColor), 'printfont', string($s/@printFont),
          'printorientation', string($s/@printOrientation), 'print-margin-top', string($s/@printMarginTop),
          'print-margin-bottom', string($s/@printMarginBottom), 'print-margin-left', string($s/@printMarginLeft),
          'print-margin-right', string($s/@printMarginRight), 'print-header-left', string($s/@printHeaderLeft),
          'print-header-center', string($s/@printHeaderCenter), 'print-header-right', string($s/@printHeaderRight),
          'print-footer-left', string($s/@printFooterLeft), 'print-footer-center', string($s/@printFooterCenter),
          'print-footer-right', string($s/@printFooterRight), 'theme', string($type/@theme))"/>
      </xsl:call-template>
      <p class="buttons"><button type="submit">Save the properties</button></p>
    </form>
  </xsl:template>

  <!-- hidden fields of the state: pairs of key and value, each sent when it has a value -->
  <xsl:template name="kept">
    <xsl:param name="pairs"/>
    <xsl:for-each select="$pairs[position() mod 2 = 1]">
      <xsl:variable name="i" select="position() * 2"/>
      <xsl:if test="$pairs[$i] != ''">
        <input type="hidden" data-key="{.}" value="{$pairs[$i]}"/>
      </xsl:if>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
