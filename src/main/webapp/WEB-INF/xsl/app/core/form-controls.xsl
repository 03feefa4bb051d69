<?xml version="1.0" encoding="UTF-8"?>
<!--
  The markup of form controls, shared by the form page (app/form.xsl, mobile/form.xsl) and the
  fragments ControlResource and the editors ask for (app/core/control.xsl,
  app/core/controlXhtml.xsl).

  The controls are the element view com.galranex.ecore.ENodeInfo gives of the form instance
  model: a control is an element named by the feature holding it (rootControl, controls,
  switchCases, ...), its single-valued attributes are XML attributes (@id, @label, @visible,
  @enabled, @valid, @required, @readOnly, @status, ...), its values are <values> children and the
  items of a select are <selectItems> children (@label, @value). EMF objects given as parameters
  (the request attribute "form") are such elements too (EcoreConfiguration). Two things are not in
  that view and are read from the objects behind the elements (StylesheetModel): the EClass of a
  control (v:kind) and its control type (v:type: extId, displayType, placeholder, rows, ...).

  Every control is a <div id="c-{id}" class="f-c" data-kind="{EClass}">; its widgets (inputs,
  selects, buttons) carry data-c="{id}", so the page script can read and update them from the
  control states of ControlResource (ControlStateGeneratorUseMode: id, visible, enabled, valid,
  required, label, status, values, itemLabels/itemValues, deletable, outputValue, selected).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:v="urn:obvefen:view"
    xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel"
    exclude-result-prefixes="v m">

  <!-- true when the controls are shown for editing (design mode): values are not live -->
  <xsl:param name="edit" select="''"/>
  <!-- "true" shows the form read-only (FormResource: _readonly) -->
  <xsl:param name="_readonly" select="''"/>

  <!-- "true" when the page is drawn from the form type's default form for the page cache
       (XHTMLCacheFilter): the controls show their control types' labels, the ones the designer
       gave, as the controls of a new form of the type do -->
  <xsl:param name="use" select="''"/>
  <!-- "true" when the PDF and snapshot renderers draw the page: values are shown as text -->
  <xsl:param name="print" select="''"/>
  <!-- the flow of a flow's form (the request attribute "flow"): it keeps the form's attachments -->
  <xsl:param name="flow" select="()"/>

  <xsl:variable name="readonly-form" select="string($_readonly) = 'true'"/>
  <xsl:variable name="printing" select="string($print) = 'true'"/>

  <!-- The label a control shows (see $use). -->
  <xsl:function name="v:label" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="c" as="element()"/>
    <xsl:variable name="type" select="v:type($c)"/>
    <xsl:sequence select="string(if (string($use) = 'true' and exists($type/@label)) then $type/@label else $c/@label)"/>
  </xsl:function>

  <!-- ==== bridges to the model objects ==================================================== -->

  <!-- The EClass name of a control element: InputControl, Select1Control, SectionControl, ... -->
  <xsl:function name="v:kind" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="c" as="node()"/>
    <xsl:sequence select="string(m:kind($c))"/>
  </xsl:function>

  <!-- The control type of a control element, the form type of a form element (each the root
       element of its own document); empty when there is none. -->
  <xsl:function name="v:type" as="element()?">
    <xsl:param name="c" as="node()?"/>
    <xsl:sequence select="if (empty($c)) then () else m:type($c)"/>
  </xsl:function>

  <!-- ==== one control ===================================================================== -->

  <xsl:template match="*" mode="control">
    <xsl:variable name="kind" select="v:kind(.)"/>
    <xsl:variable name="type" select="v:type(.)"/>
    <xsl:variable name="item" select="exists(parent::*) and v:kind(parent::*) = 'RepeatControl'"/>
    <xsl:choose>
      <!-- table headers and mobile stand-ins are not shown -->
      <xsl:when test="$kind = ('TableHeaderControl', 'VirtualControl')"/>
      <xsl:otherwise>
        <div id="c-{@id}" data-kind="{$kind}">
          <xsl:attribute name="class" select="string-join(('f-c', concat('f-', $kind),
              if ($item) then 'f-item' else (),
              if (@valid = 'false') then 'f-invalid' else (),
              if (@required = 'true') then 'f-required' else ()), ' ')"/>
          <xsl:if test="$kind = 'SwitchCase'">
            <xsl:attribute name="data-selected" select="if (@selected = 'true') then 'true' else 'false'"/>
          </xsl:if>
          <xsl:if test="@visible = 'false' or @authorized = 'false'
                        or ($kind = 'SwitchCase' and not(@selected = 'true'))">
            <xsl:attribute name="hidden">hidden</xsl:attribute>
          </xsl:if>
          <xsl:apply-templates select="." mode="body">
            <xsl:with-param name="kind" select="$kind"/>
            <xsl:with-param name="type" select="$type"/>
          </xsl:apply-templates>
          <xsl:if test="$item">
            <span class="f-item-buttons">
              <button type="button" class="f-add" data-add="{@id}" title="Add an item">+</button>
              <button type="button" class="f-remove" data-remove="{@id}" title="Remove this item">
                <xsl:if test="not(@deletable = 'true')">
                  <xsl:attribute name="hidden">hidden</xsl:attribute>
                </xsl:if>
                <xsl:text>&#x2212;</xsl:text>
              </button>
            </span>
          </xsl:if>
        </div>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- ==== bodies by kind ================================================================== -->

  <xsl:template match="*" mode="body">
    <xsl:param name="kind"/>
    <xsl:param name="type"/>
    <xsl:choose>
      <!-- groups -->
      <xsl:when test="$kind = 'SectionControl'">
        <fieldset class="f-section">
          <xsl:if test="not(@hideLabel = 'true') and v:label(.) != ''">
            <legend data-label="{@id}"><xsl:value-of select="v:label(.)"/></legend>
          </xsl:if>
          <xsl:call-template name="status"/>
          <xsl:apply-templates select="controls" mode="control"/>
        </fieldset>
      </xsl:when>
      <xsl:when test="$kind = 'RepeatControl'">
        <xsl:call-template name="label"/>
        <div class="f-items" data-repeat="{@id}">
          <xsl:apply-templates select="controls" mode="control"/>
        </div>
        <xsl:call-template name="status"/>
      </xsl:when>
      <xsl:when test="$kind = 'SwitchControl'">
        <xsl:call-template name="label"/>
        <div class="f-tabs" role="tablist">
          <xsl:for-each select="switchCases">
            <button type="button" role="tab" data-c="{@id}" data-case="{@id}"
                    aria-selected="{if (@selected = 'true') then 'true' else 'false'}">
              <xsl:value-of select="if (v:label(.) != '') then v:label(.) else position()"/>
            </button>
          </xsl:for-each>
        </div>
        <xsl:apply-templates select="switchCases" mode="control"/>
      </xsl:when>
      <xsl:when test="$kind = ('GroupControl', 'PanelControl', 'TableControl', 'SwitchCase')
                      or exists(controls)">
        <xsl:if test="$kind = ('PanelControl', 'TableControl')">
          <xsl:call-template name="label"/>
        </xsl:if>
        <xsl:apply-templates select="controls" mode="control"/>
        <xsl:call-template name="status"/>
      </xsl:when>

      <!-- buttons -->
      <xsl:when test="$kind = 'SubmitControl'">
        <button type="button" class="f-submit" data-c="{@id}" data-submit="{$type/@extId}">
          <xsl:call-template name="widget-state"/>
          <xsl:value-of select="if (v:label(.) != '') then v:label(.) else 'Submit'"/>
        </button>
      </xsl:when>
      <xsl:when test="$kind = 'TriggerControl'">
        <button type="button" class="f-trigger" data-c="{@id}" data-trigger="{@id}">
          <xsl:call-template name="widget-state"/>
          <xsl:value-of select="if (v:label(.) != '') then v:label(.) else 'Go'"/>
        </button>
      </xsl:when>

      <!-- output -->
      <xsl:when test="$kind = 'PageBreakControl'">
        <hr class="f-pagebreak"/>
      </xsl:when>
      <xsl:when test="$kind = ('OutputControl', 'LinkControl', 'ImageControl', 'VideoControl',
                               'FormViewerControl', 'LabelControl')">
        <xsl:if test="$kind != 'LabelControl'">
          <xsl:call-template name="label"/>
        </xsl:if>
        <div class="f-output" data-out="{@id}">
          <xsl:value-of select="if ($kind = 'LabelControl') then v:label(.)
                                else if (exists(@outputValue)) then @outputValue else values[1]"/>
        </div>
      </xsl:when>

      <!-- selects -->
      <xsl:when test="$printing and $kind = ('SelectControl', 'Select1Control', 'TextareaControl',
                      'InputControl', 'DateTimeControl', 'ComboBoxControl')">
        <xsl:variable name="values" select="values"/>
        <xsl:call-template name="label"/>
        <div class="f-value" data-out="{@id}">
          <xsl:value-of select="if (exists(selectItems)) then string-join(for $i in selectItems[@value = $values]
              return (if (string($i/@label) != '') then $i/@label else $i/@value), ', ') else values[1]"/>
        </div>
      </xsl:when>
      <xsl:when test="$kind = ('SelectControl', 'Select1Control')">
        <xsl:call-template name="select">
          <xsl:with-param name="kind" select="$kind"/>
          <xsl:with-param name="type" select="$type"/>
        </xsl:call-template>
      </xsl:when>

      <!-- text -->
      <xsl:when test="$kind = 'TextareaControl'">
        <xsl:call-template name="label"/>
        <textarea id="i-{@id}" data-c="{@id}"
                  rows="{if (number($type/@rows) > 0) then $type/@rows else 3}">
          <xsl:call-template name="widget-state"/>
          <xsl:call-template name="text-attributes">
            <xsl:with-param name="type" select="$type"/>
          </xsl:call-template>
          <xsl:value-of select="values[1]"/>
        </textarea>
        <xsl:call-template name="help"/>
      </xsl:when>
      <xsl:when test="$kind = 'UploadControl'">
        <xsl:call-template name="label"/>
        <!-- the values are the ids of the form's attachments (its flow's): their file names are shown -->
        <xsl:variable name="attachments"
            select="(ancestor::*[documentSet][1], $flow[. instance of node()])/documentSet/attachments"/>
        <ul class="f-attachments" data-out="{@id}">
          <xsl:for-each select="values">
            <xsl:variable name="a" select="$attachments[@id = current()][1]"/>
            <li>
              <xsl:value-of select="if (matches(string($a/@contentType), 'filename=&quot;[^&quot;]+&quot;'))
                  then replace(string($a/@contentType), '^.*filename=&quot;([^&quot;]+)&quot;.*$', '$1')
                  else if (string($a/@name) != '') then $a/@name else ."/>
            </li>
          </xsl:for-each>
        </ul>
        <xsl:if test="not($printing)">
          <button type="button" data-upload="{@id}">Attach files</button>
        </xsl:if>
        <xsl:call-template name="help"/>
      </xsl:when>
      <xsl:when test="$kind = 'SignatureControl'">
        <xsl:call-template name="label"/>
        <div class="f-output" data-signed="{@id}">
          <xsl:value-of select="if (@signed = 'true' or exists(values)) then 'Signed' else 'Not signed'"/>
        </div>
        <xsl:call-template name="sign"/>
      </xsl:when>
      <xsl:otherwise>
        <!-- InputControl, DateTimeControl, ComboBoxControl and any other value control -->
        <xsl:call-template name="label"/>
        <input id="i-{@id}" data-c="{@id}" value="{values[1]}">
          <xsl:attribute name="type" select="v:input-type($type)"/>
          <xsl:if test="$kind = 'ComboBoxControl'">
            <xsl:attribute name="data-combo" select="'true'"/>
          </xsl:if>
          <xsl:if test="number($type/@maxLength) > 0">
            <xsl:attribute name="maxlength" select="$type/@maxLength"/>
          </xsl:if>
          <xsl:if test="$type/@displayType = ('Number', 'Quantity', 'Money')">
            <xsl:attribute name="inputmode" select="'decimal'"/>
          </xsl:if>
          <xsl:call-template name="widget-state"/>
          <xsl:call-template name="text-attributes">
            <xsl:with-param name="type" select="$type"/>
          </xsl:call-template>
        </input>
        <xsl:call-template name="help"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The HTML input type of a text control type. Dates and times use the browser pickers only
       when the control keeps its values in the pickers' formats (yyyy-MM-dd, HH:mm). -->
  <xsl:function name="v:input-type" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="type"/>
    <xsl:variable name="dt" select="string($type/@displayType)"/>
    <xsl:sequence select="
        if ($type/@password = 'true') then 'password'
        else if ($dt = 'Email') then 'email'
        else if ($dt = 'Phone') then 'tel'
        else if ($dt = 'Date' and string($type/@dateFormat) = ('', 'yyyy-MM-dd')) then 'date'
        else if ($dt = 'Time' and string($type/@timeFormat) = ('', 'HH:mm')) then 'time'
        else 'text'"/>
  </xsl:function>

  <xsl:template name="select">
    <xsl:param name="kind"/>
    <xsl:param name="type"/>
    <xsl:variable name="dt" select="if (string($type/@displayType) != '') then string($type/@displayType)
                                    else if ($kind = 'Select1Control') then 'Dropdown' else 'Checkbox'"/>
    <xsl:variable name="values" select="values"/>
    <xsl:variable name="id" select="string(@id)"/>
    <xsl:variable name="ctl" select="."/>
    <xsl:call-template name="label"/>
    <xsl:choose>
      <xsl:when test="$dt = 'Dropdown'">
        <select id="i-{@id}" data-c="{@id}">
          <xsl:if test="$kind = 'SelectControl'">
            <xsl:attribute name="multiple">multiple</xsl:attribute>
          </xsl:if>
          <xsl:call-template name="widget-state"/>
          <xsl:if test="not(selectItems[string(@value) = ''])">
            <option value=""/>
          </xsl:if>
          <xsl:for-each select="selectItems">
            <option value="{@value}">
              <xsl:if test="string(@value) != '' and @value = $values">
                <xsl:attribute name="selected">selected</xsl:attribute>
              </xsl:if>
              <xsl:value-of select="if (string(@label) != '') then @label else @value"/>
            </option>
          </xsl:for-each>
        </select>
      </xsl:when>
      <xsl:when test="$dt = 'BooleanCheckbox'">
        <xsl:variable name="on" select="(selectItems/@value[. != ''], 'true')[1]"/>
        <label class="f-option">
          <input type="checkbox" id="i-{@id}" data-c="{@id}" data-boolean="true" value="{$on}">
            <xsl:if test="$on = $values">
              <xsl:attribute name="checked">checked</xsl:attribute>
            </xsl:if>
            <xsl:call-template name="widget-state"/>
          </input>
          <xsl:value-of select="(selectItems[@value = $on]/@label[. != ''], $on)[1]"/>
        </label>
      </xsl:when>
      <xsl:otherwise>
        <!-- Radio and Checkbox: one input per item -->
        <div class="f-options" data-items="{@id}"
             data-input="{if ($dt = 'Radio' or $kind = 'Select1Control') then 'radio' else 'checkbox'}">
          <xsl:for-each select="selectItems[string(@value) != '']">
            <label class="f-option">
              <input data-c="{$id}" name="r-{$id}" value="{@value}"
                     type="{if ($dt = 'Radio' or $kind = 'Select1Control') then 'radio' else 'checkbox'}">
                <xsl:if test="position() = 1">
                  <xsl:attribute name="id" select="concat('i-', $id)"/>
                </xsl:if>
                <xsl:if test="@value = $values">
                  <xsl:attribute name="checked">checked</xsl:attribute>
                </xsl:if>
                <xsl:call-template name="widget-state">
                  <xsl:with-param name="c" select="$ctl"/>
                </xsl:call-template>
              </input>
              <xsl:value-of select="if (string(@label) != '') then @label else @value"/>
            </label>
          </xsl:for-each>
        </div>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:call-template name="help"/>
  </xsl:template>

  <!-- ==== pieces ========================================================================== -->

  <xsl:template name="label">
    <xsl:if test="not(@hideLabel = 'true') and v:label(.) != ''">
      <label class="f-label" for="i-{@id}" data-label="{@id}">
        <xsl:value-of select="v:label(.)"/>
      </label>
    </xsl:if>
  </xsl:template>

  <xsl:template name="help">
    <xsl:if test="string(@help) != ''">
      <div class="f-help"><xsl:value-of select="@help"/></div>
    </xsl:if>
    <xsl:if test="v:type(.)/@signable = 'true'">
      <xsl:call-template name="sign"/>
    </xsl:if>
    <xsl:call-template name="status"/>
  </xsl:template>

  <!-- The Sign / Unsign button of a signature control or a signable control (PUT .../sign). -->
  <xsl:template name="sign">
    <xsl:if test="not($printing) and not($readonly-form)">
      <button type="button" class="f-sign" data-c="{@id}" data-sign="{@id}">
        <xsl:value-of select="if (@signed = 'true') then 'Unsign' else 'Sign'"/>
      </button>
    </xsl:if>
  </xsl:template>

  <!-- The error message of the control; shown while the control is invalid. -->
  <xsl:template name="status">
    <div class="f-status" data-status="{@id}" role="alert">
      <xsl:value-of select="if (string(@status) != '') then @status
                            else if (@valid = 'false') then 'Invalid value' else ''"/>
    </div>
  </xsl:template>

  <!-- disabled / readonly / required / hint of a widget of control $c (the context control). -->
  <xsl:template name="widget-state">
    <xsl:param name="c" select="."/>
    <xsl:if test="$c/@enabled = 'false' or $readonly-form">
      <xsl:attribute name="disabled">disabled</xsl:attribute>
    </xsl:if>
    <xsl:if test="$c/@readOnly = 'true' or $c/@signed = 'true'">
      <xsl:attribute name="readonly">readonly</xsl:attribute>
      <xsl:attribute name="aria-readonly">true</xsl:attribute>
    </xsl:if>
    <xsl:if test="$c/@required = 'true'">
      <xsl:attribute name="aria-required">true</xsl:attribute>
    </xsl:if>
    <xsl:if test="string($c/@hint) != ''">
      <xsl:attribute name="title" select="$c/@hint"/>
    </xsl:if>
  </xsl:template>

  <xsl:template name="text-attributes">
    <xsl:param name="type"/>
    <xsl:if test="string($type/@placeholder) != ''">
      <xsl:attribute name="placeholder" select="$type/@placeholder"/>
    </xsl:if>
    <xsl:if test="string($type/@placeholder) = '' and v:input-type($type) = 'text'
                  and $type/@displayType = ('Date', 'DateTime')">
      <xsl:attribute name="placeholder"
          select="concat(if (string($type/@dateFormat) != '') then $type/@dateFormat else 'yyyy-MM-dd',
                         if ($type/@displayType = 'DateTime') then ' HH:mm' else '')"/>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
