<?xml version="1.0" encoding="UTF-8"?>
<!--
  The style sheet of a style (ColorSchemeResourceResource GET, .../colorScheme{rev}/{id}/{ts}/...):
  color-scheme-name and each property of the style's propsJSON (ColorSchemeFactoryResource's
  defaults name them: colours, font-name, font-size) arrive as parameters. A property the style
  does not set keeps the default colour of a new style.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="utf-8" media-type="text/css"/>

  <xsl:param name="color-scheme-name" select="''"/>
  <xsl:param name="color-base" select="'#84baee'"/>
  <xsl:param name="color-bg" select="'#ffffff'"/>
  <xsl:param name="color-borders" select="'#badeff'"/>
  <xsl:param name="color-borders-other" select="'#d9edff'"/>
  <xsl:param name="color-collapsed-invalid" select="'#ff5b4f'"/>
  <xsl:param name="color-darker-one" select="'#1578d4'"/>
  <xsl:param name="color-darker-two" select="'#136bbd'"/>
  <xsl:param name="color-darker-three" select="'#0f5699'"/>
  <xsl:param name="color-header-top" select="'#f2f9ff'"/>
  <xsl:param name="color-invalid-bot" select="'#fffed9'"/>
  <xsl:param name="color-invalid-top" select="'#fffbf7'"/>
  <xsl:param name="color-lighter-one" select="'#a3d3ff'"/>
  <xsl:param name="color-lighter-two" select="'#d9edff'"/>
  <xsl:param name="color-lighter-three" select="'#f2f9ff'"/>
  <xsl:param name="color-lighter-four" select="'#f7fbff'"/>
  <xsl:param name="color-minus-icon" select="'#d03232'"/>
  <xsl:param name="color-plus-icon" select="'#3ca959'"/>
  <xsl:param name="color-primary-action" select="'#1578d4'"/>
  <xsl:param name="color-gradient-start-primary-action" select="'#84baee'"/>
  <xsl:param name="color-border-primary-action" select="'#136bbd'"/>
  <xsl:param name="color-secondary-action" select="'#f7fbff'"/>
  <xsl:param name="color-gradient-start-secondary-action" select="'#ffffff'"/>
  <xsl:param name="color-border-secondary-action" select="'#136bbd'"/>
  <xsl:param name="color-focus" select="'#fffcdf'"/>
  <xsl:param name="font-name" select="'Lucida Grande'"/>
  <xsl:param name="font-size" select="'14px'"/>
  <xsl:param name="color-font-labels" select="'#333333'"/>
  <xsl:param name="color-font-controls" select="'#111111'"/>

  <xsl:template match="/">
    <xsl:text>/* Style: </xsl:text>
    <xsl:value-of select="replace($color-scheme-name, '\*/', '')"/>
    <xsl:text> */&#10;</xsl:text>
    <xsl:value-of select="concat(
'.f-form { background-color: ', $color-bg, '; font-family: &quot;', $font-name, '&quot;; font-size: ', $font-size, '; }&#10;',
'.f-form label, .f-form .label { color: ', $color-font-labels, '; }&#10;',
'.f-form input, .f-form select, .f-form textarea { color: ', $color-font-controls, '; border-color: ', $color-borders, '; }&#10;',
'.f-form input:focus, .f-form select:focus, .f-form textarea:focus { background-color: ', $color-focus, '; }&#10;',
'.f-form .f-section, .f-form .f-tab, .f-form .f-panel { border-color: ', $color-borders-other, '; background-color: ', $color-lighter-four, '; }&#10;',
'.f-form .f-section > .f-header { background: linear-gradient(', $color-header-top, ', ', $color-lighter-two, '); color: ', $color-darker-three, '; }&#10;',
'.f-form .f-tab.f-selected { background-color: ', $color-lighter-one, '; border-color: ', $color-darker-one, '; }&#10;',
'.f-form .f-table th { background-color: ', $color-lighter-three, '; color: ', $color-darker-two, '; }&#10;',
'.f-form a { color: ', $color-darker-one, '; }&#10;',
'.f-form .f-invalid { background: linear-gradient(', $color-invalid-top, ', ', $color-invalid-bot, '); }&#10;',
'.f-form .f-collapsed.f-invalid { border-color: ', $color-collapsed-invalid, '; }&#10;',
'.f-form .f-plus { color: ', $color-plus-icon, '; }&#10;',
'.f-form .f-minus { color: ', $color-minus-icon, '; }&#10;',
'.f-form .f-primary { background: linear-gradient(', $color-gradient-start-primary-action, ', ', $color-primary-action, '); border-color: ', $color-border-primary-action, '; color: #ffffff; }&#10;',
'.f-form .f-secondary { background: linear-gradient(', $color-gradient-start-secondary-action, ', ', $color-secondary-action, '); border-color: ', $color-border-secondary-action, '; color: ', $color-darker-two, '; }&#10;',
'.f-form .f-base { background-color: ', $color-base, '; }&#10;')"/>
  </xsl:template>

</xsl:stylesheet>
