package com.obvefen.forms.pdf;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Theme;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.forms.web.LoadDocumentFilter;
import com.galranex.forms.web.ThemeResource;
import com.galranex.util.ConfigurationAdapter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class FormSnapshotFactory. This class generates snapshots of the form in the requested
 * format.
 */
public class FormSnapshotFactory extends SnapshotFactory {

  /**
   * Instantiates a new form snapshot factory.
   * 
   * @param ctx
   *          the ctx
   * @param cfg
   *          the cfg
   */
  public FormSnapshotFactory(ServletContext ctx, ServletConfig cfg) {
    super(ctx, cfg, "/WEB-INF/xsl/app/form.xsl");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.obvefen.forms.pdf.SnapshotFactory#doCreateSnapshot(javax.servlet.http.HttpServletRequest
   * , javax.servlet.http.HttpServletResponse, com.obvefen.forms.pdf.SnapshotGenerator)
   */
  @Override
  public byte[] doCreateSnapshot(HttpServletRequest rq, HttpServletResponse rs, SnapshotGenerator g)
      throws ServletException {
    // The caller must place the form on the request. Without it, no snapshot is attempted.
    Form f = (Form) rq.getAttribute("form");
    if (f == null)
      throw new ServletException("Missing form generating snapshot");
    // app.getOwner() is called below without a null check, so the request must also carry the
    // Application under this attribute name.
    Application app = (Application) rq.getAttribute("com.galranex.forms.user.Application");
    if (f != null)
      LoadDocumentFilter.setAttachmentsBaseUrl(rq, app.getOwner(), app, f);

    // Save old values of theme and themeBaseUrl because we change them below.
    final Object oldPhoneAttr = rq.getAttribute("obvefen.phone");
    final Object oldTabletAttr = rq.getAttribute("obvefen.tablet");
    final Object oldFrameless = rq.getAttribute("_frameless");
    final Object oldThemeAttr = rq.getAttribute("theme");
    final Object oldThemeBaseUrlAttr = rq.getAttribute("themeBaseUrl");
    final Object oldFormThemeUrlAttr = rq.getAttribute("formThemeBaseUrl");

    try {

      rq.setAttribute("obvefen.phone", Boolean.FALSE);
      rq.setAttribute("obvefen.tablet", Boolean.FALSE);

      // we never generate pdfs or images for frameless forms
      rq.setAttribute("_frameless", false);

      // Use the existing theme on the request if there is one.
      Theme theme = (Theme) rq.getAttribute("theme");
      // A theme already on the request takes precedence. The form's configured theme is looked up
      // only when none is present, and null is stored if the form has none either.
      if (theme == null) {
        // Use the theme defined for the current form.
        ConfigurationAdapter ca = ConfigurationAdapter.get(f);
        if (ca != null && ca.getTheme() != null) {
          theme = ca.getTheme();
        }
        rq.setAttribute("theme", theme);
      }

      // Use the existing themeBaseUrl on the request if there is one.
      String themeBaseUrl = (String) rq.getAttribute("themeBaseUrl");
      // An empty string counts as absent, the same as null.
      if (themeBaseUrl == null || themeBaseUrl.length() == 0) {
        themeBaseUrl = ThemeResource.getThemeBaseUrl(rq, theme);
        rq.setAttribute("themeBaseUrl", themeBaseUrl);
      }

      // add form theme url
      String formThemeUrl = (String) rq.getAttribute("formThemeBaseUrl");
      // Set only when no URL is present and the form has its own theme. Otherwise the attribute
      // keeps its current value.
      if (formThemeUrl == null || formThemeUrl.length() == 0) {
        Theme formTheme = LoadCurrentThemeFilter.getFormTheme(f, app);
        if (formTheme != null)
          rq.setAttribute("formThemeBaseUrl", ThemeResource.getThemeBaseUrl(rq, formTheme));
      }

      // Render page
      g.generatePage(rq, rs);

      // Render all pages
      byte[] snapshot = g.finish();

      return snapshot;
    } finally {
      // All six attributes are restored, including those this method left untouched, so the
      // request ends as it was found.
      rq.setAttribute("obvefen.phone", oldPhoneAttr);
      rq.setAttribute("obvefen.tablet", oldTabletAttr);
      rq.setAttribute("_frameless", oldFrameless);
      rq.setAttribute("theme", oldThemeAttr);
      rq.setAttribute("themeBaseUrl", oldThemeBaseUrlAttr);
      rq.setAttribute("formThemeBaseUrl", oldFormThemeUrlAttr);
    }
  }
}
