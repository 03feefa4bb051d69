/*
 * Edits a form type's stored locale files over HTTP and keeps them in step with the type's current
 * strings. Each handler acts only when the edit parameter is "true": GET lists the available
 * locales and hands rendering to the injected locale form, POST passes a multipart upload to the
 * forms service, and DELETE removes one locale. POST and DELETE clear the form and resource-bundle
 * caches so strings are reloaded. updateLanguageStrings regenerates the default keys with
 * DefaultStringsCreator and merges the missing ones, with empty values, into each stored locale
 * file before uploading it again.
 */
package com.obvefen.locale;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormTypeLocaleResolver;
import com.galranex.forms.locale.UTF8PropertyResourceBundle;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.Constants;
import com.galranex.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resource for updating locale strings for a given formtype.
 *
 */
public class FormTypeLocaleResource extends ResourceBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormTypeLocaleResource.class.getName());
    /**
     * Field injection leaves this null until the container wires the bean; only the POST handler
     * uses it, at request time.
     */
    @Autowired
    private FormsService formsService;

    public FormTypeLocaleResource(String formTypeAttribute, final Redirector localeForm) {

        // Whenever edit is true the handler redirects back to the edit page, even when no locale
        // was given and nothing was removed.
        handle("DELETE", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    String locale = request.getParameter("locale");
                    if (locale != null && locale.length() > 0) {
                        Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
                        FormType formtype = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
                        // The cache root is the absolute path of the temp location for "/"; the
                        // form cache is cleared for the application's owner before the language
                        // file is removed.
                        String sessionDir = CacheUtil.getTempFile("/").getAbsolutePath();
                        CacheUtil.clearFormCache(sessionDir, application.getOwner(), application, formtype);
                        PersisterManager.getPersister().removeLanguage(application, formtype, locale);
                        // Remove cached resource bundle
                        FormTypeLocaleResolver.removeResourceBundle(application, formtype, locale);
                    }
                    // String.valueOf turns a missing backlink into "null" before encoding, so the
                    // redirect always carries a backlink parameter.
                    response.sendRedirect("locale?edit=true&backlink=" + URLEncoder.encode(String.valueOf(request.getParameter("backlink")), "UTF-8"));
                }
            }
        });
        handle("GET", new TransactedResourceHandler() {
            @SuppressWarnings("unused")
            @Override
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
                    FormType formtype = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
                    // Both lists are filled together, so the same index pairs a display name with
                    // its code.
                    List<StringValue> availableLanguageNames = new ArrayList<StringValue>(1);
                    List<StringValue> availableLanguageCodes = new ArrayList<StringValue>(1);
                    getLocalesForFormType(application, formtype, availableLanguageNames, availableLanguageCodes);
                    // l_names and l_codes cover every known locale, while the l_avail attributes
                    // hold only those stored for this form type.
                    request.setAttribute("l_names", Locales.getLOCALE_NAMES_LIST_ITERATOR());
                    request.setAttribute("l_codes", Locales.getLOCALE_CODES_LIST_ITERATOR());
                    request.setAttribute("l_avail_names", new ListIterator(availableLanguageNames));
                    request.setAttribute("l_avail_codes", new ListIterator(availableLanguageCodes));
                    localeForm.handle(path, request, response);
                }
            }
        });
        handle("POST", new TransactedResourceHandler() {
            @SuppressWarnings("unused")
            @Override
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    String backlink = request.getParameter("backlink");
                    // A POST that is not multipart skips the upload entirely and only redirects.
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                        User user = (User) request.getAttribute("com.galranex.forms.user.User");
                        Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
                        FormType formtype = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
                        String locale = null;
                        InputStream in = null;
                        boolean unicode = false;
                        // Fields are handled in arrival order, so a repeated field overwrites the
                        // earlier value; the unicode field only has to be present, and its value
                        // is never read.
                        List<FileItem> items = Utilities.parseRequest(request, LOGGER);
                        // Process files and data.
                        Iterator<FileItem> i = items.iterator();
                        while (i.hasNext()) {
                            FileItem item = i.next();
                            if ("lang-file".equals(item.getFieldName())) {
                                in = item.getInputStream();
                            } else if ("locale".equals(item.getFieldName())) {
                                locale = item.getString("utf-8");
                            } else if ("unicode".equals(item.getFieldName())) {
                                unicode = true;
                            } else if ("action".equals(item.getFieldName())) {
                                String action = item.getString("utf-8");
                                // Cancel returns at once, so no upload happens even if a file
                                // field came first; the backlink is used only when isLocalTarget
                                // accepts it, otherwise the redirect goes two levels up to the
                                // form type page.
                                if ("Cancel".equals(action)) {
                                    String redirect = "../../formtype";
                                    if (backlink != null && backlink.length() > 0 && isLocalTarget(backlink, request))
                                        redirect = backlink;
                                    response.sendRedirect(redirect);
                                    return;
                                }
                            }
                        }
                        try {
                            // locale and in stay null when their fields were absent and are passed
                            // on as they are.
                            formsService.uploadLanguage(application, formtype, locale, in, unicode);
                        } finally {
                            IOUtils.closeQuietly(in);
                            String sessionDir = CacheUtil.getTempFile("/").getAbsolutePath();
                            CacheUtil.clearFormCache(sessionDir, user, application, formtype);
                            FormTypeLocaleResolver.clearResourceBundleCache(user, application, formtype);
                        }
                    }
                    // Same redirect as DELETE; a missing backlink is encoded as the text "null".
                    response.sendRedirect("locale?edit=true&backlink=" + URLEncoder.encode(String.valueOf(backlink), "UTF-8"));
                }
            }
        });
    }

    /**
     * Accepts a relative target with neither scheme nor authority, such as "../list", and an http
     * or https URL whose host equals the request's server name ignoring case. "//host/x" has an
     * authority but no scheme, so the scheme check fails and it is rejected; unparseable input
     * returns false.
     */
    private static boolean isLocalTarget(String target, HttpServletRequest request) {
        try {
            URI uri = new URI(target);
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Appends to the caller's lists rather than returning new ones; codes come from the persister
     * for the application's owner and names from Locales.getNameForCode.
     */
    public static void getLocalesForFormType(Application application,
                                             FormType formtype, List<StringValue> availableLanguageNames, List<StringValue> availableLanguageCodes) throws IOException {

        LocaleIterator localeNames = PersisterManager.getPersister().getLocaleNames(
                application.getOwner(),
                application,
                formtype);
        while (localeNames.hasNext()) {
            String locale = localeNames.next();
            availableLanguageCodes.add(new StringValue(locale));
            availableLanguageNames.add(new StringValue(Locales.getNameForCode(locale)));
        }
    }

    /**
     * Downloads each stored locale file into memory, adds keys the form type now has but the file
     * lacks, and uploads the result again. The iterator's isUnicode flag, read for each locale,
     * picks the merge routine and the upload mode.
     */
    public static void updateLanguageStrings(User user, Application application, FormType formType) throws IOException {
        // For each language in the app default form,
        // add every new string from formtype to the existing langauge file.
        // Note: This method resets the language cache so as to reload all languages.
        LocaleIterator localeNames = PersisterManager.getPersister().getLocaleNames(
                user, application, formType);
        // Returning early when no locale is stored avoids traversing the form at all.
        if (!localeNames.hasNext()) {
            // No languages, nothing to do.
            return;
        }

        // 1) generate default strings for formtype (again!)
        FormTypeLocaleDownloadResource.DefaultStringsCreator dsc = new FormTypeLocaleDownloadResource.DefaultStringsCreator();
        ETraversor et = new ETraversor(dsc, ETraversorStrategy.VISIT_CONTROL_AND_FORM_STRATEGY);
        et.traverse(formType.getDefaultForm(), null);
        // The creator's live set is reused unchanged as the reference list for every locale in the
        // loop below.
        TreeSet<String> formTypeStrings = dsc.getStringsAsSet();//all the strings in the latest defn of the formtype.
        // 2)
        while (localeNames.hasNext()) {
            String lang = localeNames.next();
            // The first buffer receives the download and becomes the input stream; out is then
            // replaced by a fresh buffer that receives the merged file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PersisterManager.getPersister().getDownloader().downloadLanguage(application, formType, lang, out);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            out = new ByteArrayOutputStream();
            try {
                if (localeNames.isUnicode()) {
                    handleUnicodeLanguage(formType, lang, out, in,
                            formTypeStrings);
                } else {
                    // Handle utf-8 encoded language
                    handleUtf8Language(formType, lang, out, in,
                            formTypeStrings);
                }
            } finally {
                out.close();
                in.close();
            }
           // Unicode locales are listed with a ".unicode" suffix that is stripped before upload,
           // so "fr.unicode" is stored as "fr" with the unicode flag set instead.
           if(localeNames.isUnicode())
                   lang = lang.replace(".unicode","");
            in = new ByteArrayInputStream(out.toByteArray());
            // Upload the updated language file.
            PersisterManager.getPersister().getUploader().uploadLanguage(application, formType, lang, in,
                    localeNames.isUnicode());
        } //while there are locales
        // Remove resource bundles from memory. They will be reloaded on demand
        FormTypeLocaleResolver.clearResourceBundleCache(user, application, formType);
    }

    static private void handleUnicodeLanguage(FormType formType,
                                              String lang, OutputStream out, InputStream in,
                                              TreeSet<String> formTypeStrings) throws IOException {
        // 2.1) Add missing strings to language properties file. 
        Properties langStrings = new Properties();
        langStrings.load(in);
        Iterator<String> ftsi = formTypeStrings.iterator();
        while (ftsi.hasNext()) {
            String str = ftsi.next();
            // getProperty returns null only for absent keys, so a key already present with an
            // empty translation keeps its entry.
            if (langStrings.getProperty(str) == null) {
                langStrings.setProperty(str, "");
            }
        }
        // 2.2) Now write stuff out into a stream. One sorted by keys.
        TreeSet<String> all = new TreeSet<String>();
        Enumeration<Object> keys = langStrings.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = langStrings.getProperty(key);
            val = StringUtil.toUnicodeEscape(val);
            all.add(StringUtil.escapePropertyKey(key) + "=" + val);//need to escape spaces everywhere
        }

        // No charset is given, so this writer uses the platform default encoding.
        OutputStreamWriter writer = new OutputStreamWriter(out);//needed so we can call flush
        try {
            writer.write("# Strings for locale " + lang
                    + " for formtype: " + formType.getName() + "\r\n");
            writer.write("# Note that spaces in keys must be properly escaped with a ''\r\n");
            writer.write("# Automatically updated by Form Edit on: " + new Date() + "\r\n");
            Iterator<String> i = all.iterator();
            while (i.hasNext()) {
                writer.write(i.next());
                writer.write("\r\n");
            }
        } finally {
            // Only flushed, not closed, so the caller's buffer stays usable and the caller closes
            // it.
            writer.flush();
        }
    }//handleUnicodeLanguage

    /**
     * Reads the file as UTF-8 through UTF8PropertyResourceBundle, collects form type keys for
     * which optString returns null, then writes the existing entries with their values followed by
     * the missing keys with empty values, all sorted and encoded as UTF-8.
     */
    static private void handleUtf8Language(FormType formType,
                                           String lang, OutputStream out, InputStream in,
                                           TreeSet<String> formTypeStrings) throws IOException {
        // 2.1) Collect strings missing from the language properties file.
        Reader reader = new InputStreamReader(in, Constants.UTF8_CHARSET);
        UTF8PropertyResourceBundle langStrings = FormTypeLocaleResolver.readUtf8LanguageFile(reader);
        List<String> ultimateUntranslatableStrings = new ArrayList<String>(1);
        Iterator<String> ftsi = formTypeStrings.iterator();
        while (ftsi.hasNext()) {
            String str = ftsi.next();
            // A key already in the file is left with its existing value; only keys that are absent
            // get an empty entry.
            if (langStrings.optString(str) == null) {
                ultimateUntranslatableStrings.add(str);
            }
        }

        // 2.2) Now write stuff out into a stream. One sorted by keys.
        TreeSet<String> all = new TreeSet<String>();
        Set<String> existingKeys = langStrings.getStrings().keySet();
        Iterator<String> i = existingKeys.iterator();
        while (i.hasNext()) {
            String key = i.next();
            // Values are written as stored, without the Unicode escaping the other routine
            // applies.
            all.add(StringUtil.escapePropertyKey(key) + "=" + langStrings.getString(key));//need to escape spaces everywhere            
        }
        i = ultimateUntranslatableStrings.iterator();
        while (i.hasNext()) {
            String key = i.next();
            all.add(StringUtil.escapePropertyKey(key) + "=");//write out the key w/ empty val.
        }
        // Encoding explicitly as UTF-8 matches the reader above, so the uploaded file round-trips
        // in the same encoding.
        OutputStreamWriter osw = new OutputStreamWriter(out, Constants.UTF8_CHARSET);//needed so we can call flush
        try {
            osw.write("# Strings for locale " + lang
                    + " for formtype: " + formType.getName() + "\r\n");
            osw.write("# Note that spaces in keys must be properly escaped with a ''\r\n");
            osw.write("# Automatically updated by Form Edit on: " + new Date() + "\r\n");
            i = all.iterator();
            while (i.hasNext()) {
                osw.write(i.next());
                osw.write("\r\n");
            }
        } finally {
            osw.flush();
        }
    }//handleUtf8Language
}
