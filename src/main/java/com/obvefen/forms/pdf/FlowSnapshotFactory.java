/*
 * Renders a flow's printable forms into one snapshot. The constructor hands the superclass a fixed
 * stylesheet path. doCreateSnapshot overrides several request attributes, collects at most one
 * form per form type from the flow's activities, and has the generator render one page per form
 * before calling finish for the final bytes. A finally block restores the overridden attributes,
 * so the request carries its earlier values again whether rendering succeeds or fails.
 */
package com.obvefen.forms.pdf;

import com.obvefen.flows.service.FlowService;
import com.obvefen.security.Subject;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Theme;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.forms.web.LoadDocumentFilter;
import com.galranex.forms.web.ThemeResource;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class FlowSnapshotFactory. This class generates snapshots of the flow in the requested
 * format.
 */
public class FlowSnapshotFactory extends SnapshotFactory {

  private Application app;
  private Flow flow;
  private Subject subject;
  /**
   * When false, only activities up to and including the flow's current one are printed; the
   * default prints every activity.
   */
  private boolean fullSnapshot = true;

  /**
   * Instantiates a new flow snapshot factory.
   * 
   * @param subject
   *          the subject
   * @param app
   *          the app
   * @param flow
   *          the flow
   * @param ctx
   *          the ctx
   * @param cfg
   *          the cfg
   */
  public FlowSnapshotFactory(Subject subject, Application app, Flow flow, ServletContext ctx,
      ServletConfig cfg) {
    super(ctx, cfg, "/WEB-INF/xsl/app/form.xsl");
    this.subject = subject;
    this.app = app;
    this.flow = flow;
  }

  public void setFullSnapshot(boolean fullSnapshot) {
    this.fullSnapshot = fullSnapshot;
  }

  public boolean isFullSnapshot() {
    return fullSnapshot;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.obvefen.forms.pdf.SnapshotFactory#doCreateSnapshot(javax.servlet.http.HttpServletRequest
   * , javax.servlet.http.HttpServletResponse, com.obvefen.forms.pdf.SnapshotGenerator)
   */
  @Override
  protected byte[] doCreateSnapshot(HttpServletRequest rq, HttpServletResponse rs,
      SnapshotGenerator g) throws ServletException {
    try {
      /*
       * Use the theme defined for the current flow.
       */
      Theme theme = null;
      String themeBaseUrl = null;
      // The theme comes from the flow's configuration adapter; if none is found, theme and
      // themeBaseUrl stay null and are stored as null attributes.
      ConfigurationAdapter ca = ConfigurationAdapter.get(flow);
      if (ca != null && ca.getTheme() != null) {
        theme = ca.getTheme();
        themeBaseUrl = ThemeResource.getThemeBaseUrl(rq, theme);
      }

      // Save old values of theme and themeBaseUrl because we change them below.
      final Object oldPhoneAttr = rq.getAttribute("obvefen.phone");
      final Object oldTabletAttr = rq.getAttribute("obvefen.tablet");
      final Object oldFrameless = rq.getAttribute("_frameless");
      final Object oldThemeAttr = rq.getAttribute("theme");
      final Object oldThemeBaseUrlAttr = rq.getAttribute("themeBaseUrl");
      final Object oldFormThemeBaseUrlAttr = rq.getAttribute("formThemeBaseUrl");

      try {

        // Phone and tablet flags are forced off so the stylesheet renders the regular layout
        // during snapshot generation.
        rq.setAttribute("obvefen.phone", Boolean.FALSE);
        rq.setAttribute("obvefen.tablet", Boolean.FALSE);

        // we never generate pdfs for frameless forms.
        rq.setAttribute("_frameless", false);
        rq.setAttribute("theme", theme);
        rq.setAttribute("themeBaseUrl", themeBaseUrl);

        // indexOf yields -1 if the current activity is not in the list, so a partial snapshot then
        // includes no forms.
        int current = flow.getActivities().indexOf(flow.getCurrent());
        List<Form> formsToPrinted = new ArrayList<Form>();
        // For example, with five activities, current index 2 and fullSnapshot false, only indices
        // 0 to 2 are visited.
        for (int i = 0; i < flow.getActivities().size() && (isFullSnapshot() || i <= current); i++) {
          Activity a = flow.getActivities().get(i);
          if (a instanceof FormActivity) {
            FormActivity fa = (FormActivity) a;
            ActivityType at = fa.getType();
            if (!fa.isSkipped()) {
              // The virtual node only decides printability; makeForm below still receives the
              // activity's own type.
              if (at.isVirtual() && at.getVirtualNode() != null) {
                at = at.getVirtualNode();
              }
              if (at != null && at.isPrintable()) {
                Form f = fa.getForm();
                // A missing form is built on demand and stored on the activity before printing.
                if (f == null) {
                  f =
                      FlowService.makeForm(rq, this.app, (FormActivityType) fa.getType(), this.flow,
                          Boolean.FALSE.toString(), this.subject, false);
                  fa.setForm(f);
                }
                // A later form of the same type replaces the earlier one
                int index = 0;
                boolean addedAlready = false;
                for (Form form : formsToPrinted) {
                  // For form types A, B, A in order, the list ends as [second A, B]: the
                  // replacement keeps the slot of the first occurrence.
                  if (form.getType().getId() == f.getType().getId()) {
                    formsToPrinted.set(index, f);
                    addedAlready = true;
                    break;
                  }
                  index++;
                }
                if (!addedAlready) {
                  formsToPrinted.add(f);
                }
              }
            }
          }
        }
        for (Form f : formsToPrinted) {
          rq.setAttribute("form", f);
          // formThemeBaseUrl is only overwritten when the form has its own theme; otherwise the
          // value set for an earlier form, or the caller's value, stays in place.
          Theme formTheme = LoadCurrentThemeFilter.getFormTheme(f, this.app);
          if (formTheme != null) {
            rq.setAttribute("formThemeBaseUrl", ThemeResource.getThemeBaseUrl(rq, formTheme));
          }
          LoadCurrentThemeFilter.setAssetsBaseUrl(rq, app.getOwner(), app, f);
          LoadDocumentFilter.setAttachmentsBaseUrl(rq, app.getOwner(), app, f);
          // Each call renders the request's current attributes, so these must be set before
          // generatePage for every form.
          g.generatePage(rq, rs);
        }

        // Render all pages
        byte[] snapshot = g.finish();

        return snapshot;
      } finally {
        // Runs on success and on any exception.
        rq.setAttribute("obvefen.phone", oldPhoneAttr);
        rq.setAttribute("obvefen.tablet", oldTabletAttr);
        rq.setAttribute("_frameless", oldFrameless);
        rq.setAttribute("theme", oldThemeAttr);
        rq.setAttribute("themeBaseUrl", oldThemeBaseUrlAttr);
        rq.setAttribute("formThemeBaseUrl", oldFormThemeBaseUrlAttr);
      }
    } catch (IOException ioe) {
      // IOException is rethrown as ServletException to fit the method's declared throws clause.
      throw new ServletException(ioe);
    }
  }
}
