/*
 * Serves a form type's translatable strings as a downloadable properties file over GET. With a
 * non-empty locale request parameter, the persister's downloader streams the stored file for that
 * locale. Otherwise a DefaultStringsCreator is driven by an ETraversor over the type's default
 * form and collects labels, messages and fixed UI strings into a sorted set, which is written out
 * as key-only lines to form the foundation file. Both branches read the Application and FormType
 * from request attributes, so an earlier handler must have placed them there.
 */
package com.obvefen.locale;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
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
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource for downloading the strings of a given formtype as a properties file.
 *
 */
public class FormTypeLocaleDownloadResource extends Resource {
    /**
     * The formTypeAttribute argument is not read here; the form type always comes from the fixed
     * request attribute name used below.
     */
    public FormTypeLocaleDownloadResource(String formTypeAttribute) {
        // Return the strings of a single locale as a text file.
        //
        // url params:  locale - if not specified, download the foundation file.
        handle("GET", new Handler() {
            @SuppressWarnings("unused")
            @Override
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                // A missing locale parameter and an empty one both fall through to the
                // foundation-file branch.
                String locale = request.getParameter("locale");
                Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
                FormType formType = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
                // For locale "fr" the download is named from the camel-cased, QName-safe form type
                // name followed by "_fr.properties".
                if (locale != null && locale.length() > 0) {
                    // <formtype>_<locale>.properties
                    response.setHeader("Content-Type", "text/plain; charset=utf-8");
                    response.setHeader("Content-Disposition",
                                       "attachment; filename=" + FormsUtil.toValidQName(StringUtil.spacesToCamelCase(formType.getName())) + "_" + locale + ".properties");
                    // The stored locale file is copied to the response stream as the downloader
                    // writes it; nothing here re-encodes it to match the header's utf-8 charset.
                    Downloader dl = PersisterManager.getPersister().getDownloader();
                    dl.downloadLanguage(application, formType, locale, response.getOutputStream());
                } else {
                    // Generate the foundation file.
                    response.setHeader("Content-Type", "text/plain; charset=utf-8");
                    response.setHeader("Content-Disposition",
                                       "attachment; filename=" + FormsUtil.toValidQName(StringUtil.spacesToCamelCase(formType.getName())) + "_default.properties");
                    DefaultStringsCreator dsc = new DefaultStringsCreator();
                    // This strategy visits the form as well as its controls, so both visitIn
                    // overloads of the creator are called during one traversal.
                    ETraversor et = new ETraversor(dsc, ETraversorStrategy.VISIT_CONTROL_AND_FORM_STRATEGY);
                    et.traverse(formType.getDefaultForm(), null);
                    // Write the file. Sort alphabetically.
                    OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "utf-8");
                    // Header lines start with # so properties parsers treat them as comments, and
                    // every line ends in CRLF.
                    writer.write("# Default strings for formtype: " + formType.getName() + "\r\n");
                    writer.write("# Note that spaces in keys must be properly escaped with a ''\r\n");
                    writer.write("# Generated on: " + new Date() + "\r\n");
                    // Each collected key is written with an empty value, leaving the right-hand
                    // side for the translator to fill in.
                    writer.write(dsc.getStrings());
                    writer.flush();
                }
            }
        });
    }

    /**
     * Collects the key form of strings a form type can display into one sorted, duplicate-free
     * set. The traversal calls visitIn for the form and each control; getStrings or
     * getStringsAsSet read the result afterwards. The set only grows, so one instance should serve
     * a single form type.
     */
    public static final class DefaultStringsCreator extends EVisitor<Control> {
        /**
         * A TreeSet keeps keys unique and in natural, case-sensitive String order, which gives the
         * alphabetical output the download handler promises.
         */
        private TreeSet<String> strings = new TreeSet<String>();

        /**
         * The submitted message falls back to the library default when the form action's message
         * is null or empty, so a key for it is always present; the error message is added only
         * when non-empty.
         */
        public Object visitIn(Form form, EVisitorContext<Form> context) {
            // Add actionType messages
            FormType ft = form.getType();
            if (ft.getFormAction().getMessage() != null && ft.getFormAction().getMessage().length() > 0)
                addString(ft.getFormAction().getMessage());
            else
                addString(ActionTypeUtil.getDefaultFormSubmittedMessage());
            if (ft.getErrorAction().getMessage() != null && ft.getErrorAction().getMessage().length() > 0)
                addString(ft.getErrorAction().getMessage());

            // Add name and description
            addString(ft.getName());
            addString(ft.getDescription());
            // Add all common strings
            addCommonStrings(strings);
            return null;
        }

        /**
         * Controls whose type has no parent control type are skipped unless they are switch cases.
         * Link controls add only their label; output controls other than form viewers add their
         * value and any alternate text; every other control adds label, help, hint, placeholder,
         * validation message and delete prompt.
         */
        public Object visitIn(Control c, EVisitorContext<Control> ctx) {
            ControlType ct = c.getType();
            // Skip controls without a parent control type, except switch cases
            if (ct.getParentControlType() != null || ct instanceof SwitchCaseType) {

                if (c instanceof LinkControl) {
                    addString(ct.getLabel());
                    return null;
                } else if (c instanceof OutputControl && !(c instanceof FormViewerControl)) { // output and rich text.
                    // Assume output text does not change w/i the form instance for locale.
                    addString((String) c.getValue());
                    if (ct.getAlternateText() != null && ct.getAlternateText().length() > 0)
                        addString(ct.getAlternateText());
                    return null;
                }
                // Else we have an input control. Add typical strings
                addString(ct.getLabel());
                addString(ct.getHelp());
                addString(ct.getHint());
                addString(ct.getPlaceholder());
                addString(ct.getValidationMsg());
                addString(ct.getDeletePrompt());

                // The test is on the control type, but the items come from the instance cast to
                // SelectControl, so the labels are those of the default form instance.
                if (ct instanceof SelectControlType) {
                    // Add any string labels of select items from the instance.
                    List<String> addedStrings = new ArrayList<String>();
                    SelectControl sc = (SelectControl) c;
                    Iterator i = sc.getSelectItems().iterator();
                    while (i.hasNext()) {
                        SelectItem si = (SelectItem) i.next();
                        if (si.getLabel() != null && si.getLabel().length() > 0)
                            addedStrings.add(si.getLabel());
                    }
                    i = addedStrings.iterator();
                    while (i.hasNext()) {
                        addString((String) i.next());
                    }
                }
            }
            return null;
        }

        /**
         * Every non-null string is converted by LocaleResolver.getKeyString before storage; null
         * is silently ignored.
         */
        private void addString(String s) {
            if (s != null) {
                strings.add(LocaleResolver.getKeyString(s));
            }
        }

        /**
         * Returns the live set rather than a copy, so a caller that changes it changes this
         * creator's state.
         */
        public TreeSet<String> getStringsAsSet() {
            return this.strings;
        }

        public String getStrings() {
            return getStrings(this.strings);
        }

        /**
         * Each key is escaped for the properties format and followed by "=" and CRLF; a set of two
         * keys yields two lines, each ending in "=\r\n".
         */
        public String getStrings(TreeSet<String> theStrings) {
            StringBuilder sb = new StringBuilder();
            Iterator i = theStrings.iterator();
            while (i.hasNext()) {
                sb.append(StringUtil.escapePropertyKey((String) i.next()));
                sb.append("=\r\n");
            }
            return sb.toString();
        }

    }

    /**
     * Adds fixed interface strings used regardless of form type: action bar, validation and
     * save/load messages, date-time prompts, steps, attachments, signatures, select controls and
     * repeaters. Entries go in exactly as written, without key conversion, and adding one already
     * present has no effect.
     */
    public static void addCommonStrings(TreeSet<String> theStrings) {
        // Add all strings that are common regardless of the formtype.
        //
        // For ActionBar
        theStrings.add("print");
        theStrings.add("save");
        theStrings.add("email");
        theStrings.add("load");
        theStrings.add("Print this form");
        theStrings.add("Save this form");
        theStrings.add("Email this form");
        theStrings.add("Load saved form");
        // For form and controls
        theStrings.add("Invalid value"); //OutputControl
        theStrings.add("Value does not match required pattern");
        theStrings.add("Value exceeds max length");
        theStrings.add("Value less than min length");
        theStrings.add("Saving"); /* save */
        theStrings.add("Loading"); /* load */
        theStrings.add("Please wait"); /* load */
        theStrings.add("Save successful"); /* save */
        theStrings.add("Save failed. Status"); /* load or save */
        theStrings.add("Error contacting server"); /* load or save */
        theStrings.add("Could not find saved submission"); /* load or save */
        theStrings.add("Success");  /* save */
        theStrings.add("Failure"); /* save */
        theStrings.add("Not supported"); /* save */
        theStrings.add("Your request is being processed.");
        theStrings.add("An error has occurred while evaluating a condition in this workflow. Please notify your system administrator.");
        theStrings.add("Initializing form");
        theStrings.add("Value update failed");
        theStrings.add("Refreshing page");
        // For controls
        theStrings.add("Upload File");
        // For submit cancel confirmation
        theStrings.add("Thank you. Your submission has been cancelled.");
        // For datetime control        
        theStrings.add("Enter date as:");
        theStrings.add("year");
        theStrings.add("month");
        theStrings.add("month name");
        theStrings.add("day");
        theStrings.add("Enter time as:");
        theStrings.add("hours");
        theStrings.add("minutes");
        theStrings.add("seconds");
        theStrings.add("am/pm");
        // For steps 
        theStrings.add("Back");
        theStrings.add("Next");
        // "Save" differs from "save" above only in case; ordering is case-sensitive, so both are
        // kept as separate keys.
        theStrings.add("Save");
        // For Info
        theStrings.add("Info");
        theStrings.add("Anonymous");
        // For Attachments Control
        theStrings.add("Add Files");
        theStrings.add("Browse to select an attachment and upload.");
        theStrings.add("Upload");
        theStrings.add("Uploading ...");
        theStrings.add("Max file size (bytes): ");
        // The {0} and {1} tokens are part of the key text itself and are written out unchanged as
        // part of the key.
        theStrings.add("Max # file uploads exceeded: {0}");
        theStrings.add("File Mime Type Not Allowed: {0}");
        theStrings.add("File Ext/Mime Type Not Allowed: {0} or {1}");
        theStrings.add("Attachment Name:");
        // Signature Control        
        theStrings.add("Sign");
        theStrings.add("Edit");
        theStrings.add("Sign this section");
        theStrings.add("Edit this section");
        theStrings.add("Invalid signature detected. Data may have been tampered with.");
        // Long sentences are keys in their own right, so any change to this text yields a new key
        // that existing locale files lack.
        theStrings.add("An error has occurred. Your signature could not be saved because the Section you are signing contains invalid controls. Please enter valid information in all such controls and click the Sign button again.");
        theStrings.add("Please Sign");
        theStrings.add("Clear");
        theStrings.add("Done");
        // For Rich Text
        theStrings.add("Text");
        // For Select Controls
        theStrings.add("No options available");
        theStrings.add("No options available due to an error");
        theStrings.add("Please specify");
        // Error messages 
        theStrings.add("You can't leave this empty:");
        theStrings.add("This form contains one or more fields that are not valid or are incomplete.  It cannot be submitted.");
        // Repeaters
        theStrings.add("Delete Item");
    }
}
