/*
 * Serves a flow type's screen strings as a downloadable properties file in answer to GET requests.
 * When a non-empty locale parameter is given, the stored translation for that locale is streamed
 * through the persister's downloader. Otherwise a template is built whose keys are the flow's
 * default strings, each with an empty value. The template builder collects strings into one sorted
 * set: first from the flow type, fixed button labels and each activity, then by traversing each
 * non-virtual form activity's default form and visiting its controls, and finally it renders every
 * key escaped and followed by an empty value.
 */
package com.obvefen.locale;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.SummaryActivityType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormViewerControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.locale.LocaleResolver;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FlowTypeLocaleDownloadResource returns locale data for an editor type.<br>
 *
 * If no locale query parameter is specified a default properties file consisting of the default screen strings for
 * an editor type is returned.
 * If a locale query parameter is specified the stored locale properties data for the specified locale is returned.
 *
 */
public class FlowTypeLocaleDownloadResource extends Resource {

  public FlowTypeLocaleDownloadResource(final String formTypeAttribute) {

    // The handler reads the application and flow type from request attributes, so earlier request
    // processing must already have stored them under these names.
    handle("GET", new Handler() {

      @SuppressWarnings("deprecation")
      public void handle(String resource, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String locale = request.getParameter("locale");
        Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
        FlowType ft = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");
        // A null or empty locale selects the generated default template instead of a stored
        // translation.
        if (locale != null && locale.length() > 0) {
          response.setHeader("Content-Type", "text/plain; charset=utf-8");
          // The flow name goes through spacesToCamelCase and then toValidQName before the locale
          // and the .properties extension are appended to build the file name.
          response.setHeader("Content-Disposition", "attachment; filename="
                                                    + FormsUtil.toValidQName(StringUtil.spacesToCamelCase(ft.getName()))
                                                    + "_"
                                                    + locale
                                                    + ".properties");
          Downloader downloader = PersisterManager.getPersister().getDownloader();
          downloader.downloadLanguage(application, ft,locale,response.getOutputStream());
        } else {
          String strings = DefaultStringsCreator.createDefaultStrings(ft);
          response.setHeader("Content-Type", "text/plain; charset=utf-8");
          response.setHeader("Content-Disposition", "attachment; filename="
                                                    + FormsUtil.toValidQName(StringUtil.spacesToCamelCase(ft.getName()))
                                                    + "_default.properties");
          // use utf-8 for the response data - note that true utf-8 requires no BOM (we are not writing a BOM & should be fine).
          OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "utf-8");
          // Header lines start with '#' so a properties parser reads them as comments; they end in
          // CRLF, like the key lines produced by getStrings.
          writer.write("# Default strings for formtype: " + ft.getName() + "\r\n");
          writer.write("# Note that spaces in keys must be properly escaped with a ''\r\n");
          writer.write("# Generated on: " + new java.util.Date() + "\r\n");
          writer.write(strings);
          // The writer buffers encoded text, so without this flush the strings may never reach the
          // response stream.
          writer.flush();
        }
      }
    });
  }


  /**
   * Creates a properties file with default screen strings for the specified formtype/editor type.
   */
  public static final class DefaultStringsCreator extends EVisitor<Control> {

    /**
     * A TreeSet drops duplicates and keeps keys sorted, so a label shared by several controls
     * appears once and the output order is alphabetical and stable.
     */
    private TreeSet<String> strings = new TreeSet<String>();

    /**
     * Unlike addString, which rejects only null, this also skips empty strings, and its result
     * lets callers fall back to a default when nothing was added.
     */
    private boolean addIfNotNull(String s) {
      if (s !=null && s.length() > 0 ) {
        addString(s);
        return true;
      }
      else 
        return false;
    }
    
    public static String createDefaultStrings(FlowType flt) {
      DefaultStringsCreator dsc = new DefaultStringsCreator();
      // Name and description go straight into the set, bypassing the LocaleResolver.getKeyString
      // conversion that addString applies.
      dsc.strings.add(flt.getName());
      dsc.strings.add(flt.getDescription());
      
      // When the form action has no message, the default submitted message from ActionTypeUtil is
      // used, so a submission-message key is always present.
      if (!dsc.addIfNotNull(flt.getFormAction().getMessage())) {
        dsc.strings.add(ActionTypeUtil.getDefaultFormSubmittedMessage());
      }
      dsc.addIfNotNull(flt.getTaskTemplate());

      // Strings shared with form types are added to the same set, followed by the fixed navigation
      // and action button labels.
      FormTypeLocaleDownloadResource.addCommonStrings(dsc.strings);
      dsc.strings.add("Next");
      dsc.strings.add("Previous");
      dsc.strings.add("Continue");
      dsc.strings.add("Finish");
      dsc.strings.add("Save");
      dsc.strings.add("Load");
      dsc.strings.add("Print");
      dsc.strings.add("Reject");

      String msg = flt.getDisplayMessage();
      if (msg != null && msg.length() > 0) {
        dsc.strings.add(msg);
      }
      
      // Only FormActivityType and SummaryActivityType entries contribute strings; every other
      // activity type is passed over.
      for (Object o : flt.getActivityTypes()) {
        if (o instanceof FormActivityType) {
          FormActivityType fat = (FormActivityType) o;
          dsc.addIfNotNull(fat.getName());
          dsc.addIfNotNull(fat.getButtonLabel());
          dsc.addIfNotNull(fat.getRejectButtonLabel());
          // Virtual form activities contribute only their name and labels. For the rest, the
          // traversor walks the default form and calls visitIn on this same creator for each
          // control, so control strings land in the shared set.
          if (!fat.isVirtual()) {
            FormType ft = fat.getFormType().getFormType();
            new ETraversor(dsc, ETraversorStrategy.VISIT_CONTROL_STRATEGY).
              traverse(ft.getDefaultForm(),null);
          }
        } else if (o instanceof SummaryActivityType) {
          ActivityType at = (ActivityType) o;
          dsc.addIfNotNull(at.getName());
          dsc.addIfNotNull(at.getButtonLabel());
          // These summary-page strings are added for every summary activity, but the set keeps a
          // single copy.
          dsc.strings.add("Edit");
          dsc.strings.add("Summary");
          dsc.strings.add("Please review your data and make edits if necessary.");
        }
      }

      return dsc.getStrings();
    }
    
    /**
     * Called by the traversor once per control; it only collects strings and always returns null.
     */
    public Object visitIn(Control c, EVisitorContext<Control> ctx) {
      ControlType ct = c.getType();
      // A control type with no parent is skipped as the form's root, except for switch cases,
      // which are processed even without a parent.
      if (ct.getParentControlType() == null && !(ct instanceof SwitchCaseType))
        return null; // there will be a dummy root control
      
      // Link controls contribute only their label.
      if (c instanceof LinkControl) {
        addString(ct.getLabel());
        return null;
      }

      // Output controls contribute their current value, cast to String, rather than type labels;
      // form viewer controls fall through to the full treatment below.
      if (c instanceof OutputControl && !(c instanceof FormViewerControl)) {
        addString((String)c.getValue());
        return null;
      }
      
      addString(ct.getLabel());
      addString(ct.getHelp());
      addString(ct.getHint());
      addString(ct.getPlaceholder());
      addString(ct.getValidationMsg());
      
      // The type is tested, but the instance is cast to SelectControl, so a select control type is
      // expected always to come with a SelectControl instance. Empty item labels are skipped.
      if (ct instanceof SelectControlType) {
        List<String> av = new ArrayList<String>();
        for (Object o : ((SelectControl)c).getSelectItems()) {
          SelectItem si = (SelectItem) o;
          if (si.getLabel() != null && si.getLabel().length() > 0)
            av.add(si.getLabel());
        }
        for (String it : av)
          addString(it);
      }
        
      return null;
    }

    /**
     * Only null is ignored; an empty string is still converted and added.
     */
    private void addString(String orig) {
      if (orig != null)
        strings.add(LocaleResolver.getKeyString(orig));
    }
      
    public TreeSet<String> getStringsAsSet() {
      return strings;
    }

    public String getStrings() {
      return getStrings(strings);
    }

    /**
     * Each key is escaped and followed by "=" and CRLF, so the value is empty. For example, a set
     * of two keys yields exactly two lines, each of the form escapedKey=.
     */
    public String getStrings(TreeSet<String>strs) {
      StringBuilder sb = new StringBuilder();
      for (String key : strs) {

        sb.append(StringUtil.escapePropertyKey(key));
        sb.append("=\r\n");
      }
      return sb.toString();
    }
   
  }

}
