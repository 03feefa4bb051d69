<?xml version="1.0" encoding="UTF-8"?>
<!--
  The summary step of a flow (FlowSummaryResource GET, .../flow/{f}/current). The source document
  is the summary: its rootElement has one childElements per earlier form step (@name) whose
  childElements are the fields (@name, values/@value). flow_step_cur, flow_step_tot and
  flow_step_pct tell the progress; readonly hides the buttons. The buttons post to the flow
  (.../flow/{f}) with nextActivityTypeId previous or next. mobile/flow-summary.xsl imports it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="flow_step_cur" select="''"/>
  <xsl:param name="flow_step_tot" select="''"/>
  <xsl:param name="flow_step_pct" select="''"/>
  <xsl:param name="readonly" select="''"/>
  <xsl:param name="locale" select="''"/>
  <xsl:param name="embed" select="''"/>

  <xsl:template name="page-title">Summary</xsl:template>

  <xsl:template name="page-content">
    <xsl:if test="string($flow_step_tot) != ''">
      <p class="flow-progress">
        <xsl:value-of select="if (string($flow_step_pct) != '') then concat($flow_step_pct, ' done')
            else concat('Step ', $flow_step_cur, ' of ', $flow_step_tot)"/>
      </p>
    </xsl:if>
    <xsl:variable name="steps" select="/*/rootElement/childElements"/>
    <xsl:if test="empty($steps)"><p>Nothing has been filled in yet.</p></xsl:if>
    <xsl:for-each select="$steps">
      <h2><xsl:value-of select="@name"/></h2>
      <table class="flow-summary">
        <tbody>
          <xsl:for-each select="childElements">
            <tr>
              <th><xsl:value-of select="@name"/></th>
              <td><xsl:value-of select="values/@value" separator=" "/></td>
            </tr>
          </xsl:for-each>
        </tbody>
      </table>
    </xsl:for-each>
    <xsl:if test="string($readonly) != 'true'">
      <!-- the page is .../flow/{f}/current: "." is the flow -->
      <form method="post" action="." class="buttons">
        <xsl:call-template name="hidden">
          <xsl:with-param name="name" select="'locale'"/>
          <xsl:with-param name="value" select="$locale"/>
        </xsl:call-template>
        <xsl:call-template name="hidden">
          <xsl:with-param name="name" select="'embed'"/>
          <xsl:with-param name="value" select="$embed"/>
        </xsl:call-template>
        <button type="submit" name="nextActivityTypeId" value="previous">Back</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="nextActivityTypeId" value="next">Continue</button>
      </form>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
