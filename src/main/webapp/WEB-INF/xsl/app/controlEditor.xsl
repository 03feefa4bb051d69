<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of a control in the designer (ControlTypeEditorResource GET, .../form/{f}/control/{c}/editor): the
  source is the control element, its control type is read through StylesheetModel. Saved by
  PUT state (JSON) to .../control/{c}/type (ControlTypeResource): that resource clears or
  resets most properties the state leaves out, so the page sends, besides the fields shown, the
  control type's present values of the other properties (hidden fields).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel" exclude-result-prefixes="m">

  <xsl:import href="../core/page.xsl"/>
  <xsl:import href="core/state-form.xsl"/>

  <xsl:param name="form.id" select="''"/>

  <xsl:template name="page-title">Control properties</xsl:template>

  <xsl:template name="page-content">
    <xsl:variable name="c" select="/*"/>
    <xsl:variable name="t" select="m:type($c)"/>
    <xsl:variable name="kind" select="string(m:kind($c))"/>
    <xsl:variable name="tkind" select="string(m:kind($t))"/>
    <xsl:variable name="bt" select="if ($c/binding) then m:type($c/binding) else ()"/>
    <xsl:variable name="group" select="$kind = ('GroupControl', 'SectionControl', 'RepeatControl', 'PanelControl',
        'TableControl', 'SwitchControl', 'SwitchCase', 'TableHeaderControl')"/>
    <xsl:variable name="data" select="not($group) and not($kind = ('OutputControl', 'TriggerControl', 'SubmitControl',
        'LabelControl', 'PageBreakControl'))"/>
    <form method="post" action="type" data-state="state">
      <input type="hidden" name="_method" value="PUT"/>
      <p>Control <strong><xsl:value-of select="$c/@id"/></strong>
        (<xsl:value-of select="if ($t/@displayType != '') then $t/@displayType else $kind"/>)</p>
      <label for="label">Label</label>
      <input type="text" id="label" data-key="label" value="{$t/@label}"/>
      <label for="extId">Name</label>
      <input type="text" id="extId" data-key="extId" value="{$t/@extId}"/>
      <label for="hint">Hint (shown on hover)</label>
      <input type="text" id="hint" data-key="hint" value="{$t/@hint}"/>
      <label for="help">Help text</label>
      <input type="text" id="help" data-key="help" value="{$t/@help}"/>
      <xsl:if test="$data">
        <label for="placeholder">Placeholder</label>
        <input type="text" id="placeholder" data-key="placeholder" value="{$t/@placeholder}"/>
        <label for="validationMsg">Message when the value is invalid</label>
        <input type="text" id="validationMsg" data-key="validationMsg" value="{$t/@validationMsg}"/>
        <xsl:if test="$tkind = ('InputControlType', 'DateTimeControlType')">
          <label for="maxLength">Maximum length</label>
          <input type="text" id="maxLength" data-key="maxLength"
                 value="{if (number($t/@maxLength) &gt; 0) then $t/@maxLength else ''}"/>
        </xsl:if>
        <xsl:if test="$tkind = ('TextareaControlType', 'RichTextareaControlType')">
          <label for="rows">Rows</label>
          <input type="text" id="rows" data-key="rows" value="{$t/@rows}"/>
        </xsl:if>
        <xsl:if test="$c/selectItems">
          <label for="allowedValues">Options (one a line, value=label)</label>
          <textarea id="allowedValues" data-key="allowedValues" rows="5">
            <xsl:value-of select="string-join(for $i in $c/selectItems[@value != ''] return
                if ($i/@label != '' and $i/@label != $i/@value) then concat($i/@value, '=', $i/@label) else string($i/@value), '&#10;')"/>
          </textarea>
        </xsl:if>
        <xsl:call-template name="check">
          <xsl:with-param name="key" select="'required'"/>
          <xsl:with-param name="label" select="'Required'"/>
          <xsl:with-param name="on" select="$c/@required = 'true'"/>
        </xsl:call-template>
      </xsl:if>
      <xsl:call-template name="check">
        <xsl:with-param name="key" select="'visible'"/>
        <xsl:with-param name="label" select="'Visible'"/>
        <xsl:with-param name="on" select="not($c/@visible = 'false')"/>
      </xsl:call-template>
      <xsl:call-template name="check">
        <xsl:with-param name="key" select="'enabled'"/>
        <xsl:with-param name="label" select="'Enabled'"/>
        <xsl:with-param name="on" select="not($c/@enabled = 'false')"/>
      </xsl:call-template>
      <xsl:call-template name="check">
        <xsl:with-param name="key" select="'printable'"/>
        <xsl:with-param name="label" select="'Printed'"/>
        <xsl:with-param name="on" select="not($t/@printable = 'false')"/>
      </xsl:call-template>
      <xsl:call-template name="check">
        <xsl:with-param name="key" select="'hidelabel'"/>
        <xsl:with-param name="label" select="'Hide the label'"/>
        <xsl:with-param name="on" select="$t/@hidelabel = 'true'"/>
      </xsl:call-template>
      <label for="cssClass">CSS class</label>
      <input type="text" id="cssClass" data-key="cssClass" value="{$t/style/@cssClass}"/>

      <!-- the present values of the properties not shown -->
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'pattern'"/><xsl:with-param name="value" select="$bt/@pattern"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'altText'"/><xsl:with-param name="value" select="$t/@alternateText"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'controlColor'"/><xsl:with-param name="value" select="$t/@controlColor"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'customDecorator'"/><xsl:with-param name="value" select="$t/@customDecorator"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'defaultDecorator'"/><xsl:with-param name="value" select="if ($t/@useDefaultDecorator = 'true') then 'true' else ''"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'e-columns'"/><xsl:with-param name="value" select="$t/@columns"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'deletePrompt'"/><xsl:with-param name="value" select="$t/@deletePrompt"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'promptOnDelete'"/><xsl:with-param name="value" select="if ($t/@promptOnDelete = 'true') then 'true' else ''"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'e-show-unauthorized'"/><xsl:with-param name="value" select="if ($t/@hideUnauthorized = 'true') then '' else 'true'"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'req-signature'"/><xsl:with-param name="value" select="if ($t/@wetSignable = 'true') then 'wetSignable' else if ($t/@signable = 'true') then 'signable' else ''"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'mustSign'"/><xsl:with-param name="value" select="if ($t/@mustSign = 'true') then 'true' else ''"/></xsl:call-template>
      <xsl:call-template name="keep"><xsl:with-param name="key" select="'lockSign'"/><xsl:with-param name="value" select="if ($t/@lockSigned = 'true') then 'true' else ''"/></xsl:call-template>
      <xsl:if test="$t/role">
        <input type="hidden" data-key="e-role" value="[{string-join(for $r in $t/role return concat('&quot;', $r, '&quot;'), ',')}]"/>
      </xsl:if>
      <xsl:for-each select="('labelBold', 'labelItalic', 'newLine', 'expandable', 'showPicker', 'hideItemLabel', 'rowStriping',
          'rowHover', 'orderColumnHilight', 'compact', 'wrap', 'selectableRows', 'center', 'horizontal')">
        <xsl:variable name="p" select="."/>
        <xsl:if test="$t/style/@*[local-name() = $p] = 'true'">
          <input type="hidden" data-key="e-{lower-case(replace($p, '([A-Z])', '-$1'))}" value="true"/>
        </xsl:if>
      </xsl:for-each>
      <xsl:if test="$tkind = 'UploadControlType'">
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'maxLength'"/><xsl:with-param name="value" select="if (number($t/@maxSize) &gt; 0) then $t/@maxSize else ''"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'minFiles'"/><xsl:with-param name="value" select="$t/@minFiles"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'maxFiles'"/><xsl:with-param name="value" select="$t/@maxFiles"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'attachmentFileName'"/><xsl:with-param name="value" select="$t/@attachmentName"/></xsl:call-template>
        <input type="hidden" data-key="contentTypes" data-split="" value="{string-join($t/contentTypes, ',')}"/>
        <input type="hidden" data-key="extensions" data-split="" value="{string-join($t/extensions, ',')}"/>
      </xsl:if>
      <xsl:if test="$tkind = ('SelectControlType', 'Select1ControlType')">
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'optionsSrcType'"/><xsl:with-param name="value" select="$t/@optionsSrcType"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'optionsUrl'"/><xsl:with-param name="value" select="$t/@optionsUrl"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'optionsValueBindPath'"/><xsl:with-param name="value" select="$t/@optionValueBindPath"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'optionsLabelBindPath'"/><xsl:with-param name="value" select="$t/@optionLabelBindPath"/></xsl:call-template>
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'commentRows'"/><xsl:with-param name="value" select="$t/@commentRows"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="$tkind = 'FormViewerControlType'">
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'generatedFormUri'"/><xsl:with-param name="value" select="$t/@generatedFormUri"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="$t/@configOptions">
        <xsl:call-template name="keep"><xsl:with-param name="key" select="'configOptions'"/><xsl:with-param name="value" select="$t/@configOptions"/></xsl:call-template>
      </xsl:if>
      <p class="buttons"><button type="submit">Save</button></p>
    </form>
    <p><a href="../../../{encode-for-uri($form.id)}?edit=true">Back to the form</a></p>
    <xsl:call-template name="state-form-script"/>
  </xsl:template>

  <!-- a check box of the state: "true" or "false" -->
  <xsl:template name="check">
    <xsl:param name="key"/>
    <xsl:param name="label"/>
    <xsl:param name="on" select="false()"/>
    <label>
      <input type="checkbox" data-key="{$key}" value="true" data-off="false">
        <xsl:if test="$on"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input>
      <xsl:text> </xsl:text>
      <xsl:value-of select="$label"/>
    </label>
  </xsl:template>

  <!-- a property kept as it is: sent when it has a value -->
  <xsl:template name="keep">
    <xsl:param name="key"/>
    <xsl:param name="value" select="''"/>
    <xsl:if test="string($value) != ''">
      <input type="hidden" data-key="{$key}" value="{$value}"/>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
