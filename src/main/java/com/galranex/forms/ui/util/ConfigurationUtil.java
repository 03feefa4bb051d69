/*
 * Fills the ConfigurationAdapter of a form Instance, either from the current HTTP request's
 * parameters and attributes or by copying from another adapter. Each option name is turned into a
 * method name by dropping a leading underscore and upper-casing the next letter. For example,
 * "_formActionUrl" becomes setFormActionUrl and "embed" becomes setEmbed, and that method is then
 * called by reflection. String options skip null values and, unless allowed, empty ones, while
 * boolean options are parsed from request text or read through the source adapter's getter.
 * Reflection failures are rethrown as RuntimeException.
 */
package com.galranex.forms.ui.util;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Theme;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ConfigurationAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class ConfigurationUtil {

    /**
     * Options with no matching request parameter are not touched by this method, and the adapter
     * is returned after all request values have been applied.
     */
    public static ConfigurationAdapter setupInstance(HttpServletRequest request, Instance instance, Subject subject) {
        try {
            // A null subject counts as a designer, which is what allows the _test flag below to be
            // read from the request.
            boolean isDesigner = (subject == null) || subject.hasRole("obvefen.Designer");
            ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
            fc.setSubject(subject);
            fc.setQueryString(request.getQueryString());

            // Honour the system-wide unsaved changes warning setting.
            if (!ApplicationContainer.isUnsavedChangesWarning())
                fc.setUnsavedWarning(false);

            // Only _formActionUrl and _cancelUrl accept an empty string, so "_cancelUrl=" sets
            // that URL to "". For every other string option an empty parameter is ignored.
            setConfigurationProperty(fc, request, "_formActionUrl", true);
            setConfigurationProperty(fc, request, "_formActionMethod");
            setConfigurationProperty(fc, request, "_formActionTarget");
            setConfigurationProperty(fc, request, "_errorActionUrl");
            setConfigurationProperty(fc, request, "_errorActionMethod");
            setConfigurationProperty(fc, request, "_errorActionTarget");
            setConfigurationProperty(fc, request, "_docActionUrl");
            setConfigurationProperty(fc, request, "_docActionSync");
            setConfigurationProperty(fc, request, "_taskPerformUrl");

            setConfigurationProperty(fc, request, "_cancelMsg");
            setConfigurationProperty(fc, request, "_cancelUrl", true);
            setConfigurationProperty(fc, request, "_cancelTarget");

            setConfigurationProperty(fc, request, "embed");
            setConfigurationProperty(fc, request, "_backUrl");
            setConfigurationProperty(fc, request, "_formActionDocs");

            setConfigurationProperty(fc, request, "container");

            setConfigurationProperty(fc, request, "resize");
            setConfigurationProperty(fc, request, "scrolling");
            setConfigurationProperty(fc, request, "center");
            setConfigurationProperty(fc, request, "border");

            setConfigurationProperty(fc, request, "height");
            setConfigurationProperty(fc, request, "width");
            
            // describes the type of browser
            setConfigurationProperty(fc, request, "_device");

            // Miscellaneous additional form filler flags.
            setBooleanConfigurationProperty(fc, request, "_task", false);
            // allowEmpty is false, so an empty parameter is skipped. Any other value sets true
            // only if it equals "true" ignoring case, so "yes" or "1" sets false.
            setBooleanConfigurationProperty(fc, request, "showPalette", false);
            setBooleanConfigurationProperty(fc, request, "showDS", false);
            setBooleanConfigurationProperty(fc, request, "_quick", false);

            setBooleanConfigurationProperty(fc, request, "_save", false);
            
            // allowEmpty is true, so "_unsavedWarning=" sets false. Because this runs after the
            // system-wide setting above, a parameter value replaces whatever that setting applied.
            setBooleanConfigurationProperty(fc, request, "_unsavedWarning", true);
            if (isDesigner) {
                // For non-designers _test is never read from the request.
                setBooleanConfigurationProperty(fc, request, "_test", false);
            }
            
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            String tzStr = request.getParameter("_formTz");
            if (tzStr != null) {
                // a '+' in the query string arrives as a space
                tzStr = tzStr.replace(' ', '+');
                fc.setFormTz(TimeZone.getTimeZone(tzStr));
            }

            // Theme and color scheme come from request attributes, not parameters, so only
            // server-side code can supply them.
            Theme theme = (Theme) request.getAttribute("theme");
            if (theme != null) {
                fc.setTheme(theme); // for rendering
            }

            ColorScheme cs = (ColorScheme) request.getAttribute("formStyle");
            if (cs != null) {
                fc.setColorScheme(cs); // for rendering
                // for extras
                String url = (String) request.getAttribute("formStyleBaseUrl");
                // The base URL is set whenever a color scheme is present, even if the attribute is
                // null.
                fc.setColorSchemeBaseUrl(url);
            }
            return fc;
        } catch (SecurityException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the same options as setupInstance, using sourceAdapter's getters. Unlike the request
     * path, it sets no subject or query string, copies _test regardless of role, overwrites every
     * boolean with the source value, and copies time zone, theme, color scheme and base URL even
     * when they are null.
     */
    public static ConfigurationAdapter setupInstanceFromAdapter(ConfigurationAdapter sourceAdapter, Instance instance) {
        try {
            ConfigurationAdapter fc = ConfigurationAdapter.get(instance);

            if (!ApplicationContainer.isUnsavedChangesWarning())
                fc.setUnsavedWarning(false);

            // String options follow the same empty-string rule as the request path: only the two
            // URL options accept "".
            setConfigurationProperty(fc, sourceAdapter, "_formActionUrl", true);
            setConfigurationProperty(fc, sourceAdapter, "_formActionMethod", false);
            setConfigurationProperty(fc, sourceAdapter, "_formActionTarget", false);
            setConfigurationProperty(fc, sourceAdapter, "_errorActionUrl", false);
            setConfigurationProperty(fc, sourceAdapter, "_errorActionMethod", false);
            setConfigurationProperty(fc, sourceAdapter, "_errorActionTarget", false);
            setConfigurationProperty(fc, sourceAdapter, "_docActionUrl", false);
            setConfigurationProperty(fc, sourceAdapter, "_docActionSync", false);
            setConfigurationProperty(fc, sourceAdapter, "_taskPerformUrl", false);
            setConfigurationProperty(fc, sourceAdapter, "_cancelMsg", false);
            setConfigurationProperty(fc, sourceAdapter, "_cancelUrl", true);
            setConfigurationProperty(fc, sourceAdapter, "_cancelTarget", false);
            setConfigurationProperty(fc, sourceAdapter, "embed", false);
            setConfigurationProperty(fc, sourceAdapter, "_backUrl", false);

            setConfigurationProperty(fc, sourceAdapter, "_formActionDocs", false);
            setConfigurationProperty(fc, sourceAdapter, "container", false);
            setConfigurationProperty(fc, sourceAdapter, "resize", false);
            setConfigurationProperty(fc, sourceAdapter, "scrolling", false);
            setConfigurationProperty(fc, sourceAdapter, "center", false);
            setConfigurationProperty(fc, sourceAdapter, "border", false);
            setConfigurationProperty(fc, sourceAdapter, "height", false);
            setConfigurationProperty(fc, sourceAdapter, "width", false);
            setConfigurationProperty(fc, sourceAdapter, "_device", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "_task", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "showPalette", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "showDS", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "_quick", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "_save", false);
            setBooleanConfigurationProperty(fc, sourceAdapter, "_unsavedWarning", true);
            setBooleanConfigurationProperty(fc, sourceAdapter, "_test", false);
            
            fc.setFormTz(sourceAdapter.getFormTz());
            fc.setTheme(sourceAdapter.getTheme());
            fc.setColorScheme(sourceAdapter.getColorScheme());
            fc.setColorSchemeBaseUrl(sourceAdapter.getColorSchemeBaseUrl());

            return fc;
        } catch (SecurityException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the four-argument form with allowEmpty false.
     */
    private static void setConfigurationProperty(ConfigurationAdapter fc, HttpServletRequest request, String parameter)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        setConfigurationProperty(fc, request, parameter, false);
    }

    private static void setConfigurationProperty(ConfigurationAdapter fc, HttpServletRequest request, String parameter,
            boolean allowEmpty) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // If a parameter repeats, getParameter returns its first value.
        setConfigurationProperty(fc, request.getParameter(parameter), parameter, allowEmpty);
    }

    /**
     * Derives the getter the same way as the setter, so "_cancelUrl" becomes getCancelUrl. The
     * getter must be public and return a String. getMethod also finds public methods inherited by
     * the runtime class.
     */
    private static void setConfigurationProperty(ConfigurationAdapter fc, ConfigurationAdapter sourceAdapter,
            String parameter, boolean allowEmpty) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String methodName = "get"
                + (parameter.charAt(0) == '_' ? Character.toUpperCase(parameter.charAt(1)) + parameter.substring(2)
                        : Character.toUpperCase(parameter.charAt(0)) + parameter.substring(1));
        Method method = sourceAdapter.getClass().getMethod(methodName);
        setConfigurationProperty(fc, (String) method.invoke(sourceAdapter), parameter, allowEmpty);
    }

    /**
     * A null value means the option was absent and leaves fc unchanged. Example: "" with
     * allowEmpty false returns early, while with allowEmpty true it calls the setter with "".
     */
    private static void setConfigurationProperty(ConfigurationAdapter fc, String value, String parameter, boolean allowEmpty)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        if (value != null) {
            if (!allowEmpty && value.length() == 0)
                return;
            String methodName = "set"
                    + (parameter.charAt(0) == '_' ? Character.toUpperCase(parameter.charAt(1)) + parameter.substring(2)
                            : Character.toUpperCase(parameter.charAt(0)) + parameter.substring(1));
            // The setter must be public and take exactly one String. Otherwise
            // NoSuchMethodException reaches the caller's catch and becomes a RuntimeException.
            Method method = fc.getClass().getMethod(methodName, STRING_ARG);
            method.invoke(fc, value);
        }
    }

    private static void setBooleanConfigurationProperty(ConfigurationAdapter fc, HttpServletRequest request, String parameter,
            boolean allowEmpty) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        String p = request.getParameter(parameter);
        if (p != null) {
            if (!allowEmpty && p.length() == 0)
                return;
            setBooleanConfigurationProperty(fc, Boolean.TRUE.toString().equalsIgnoreCase(p), parameter);
        }
    }

    /**
     * Tries getX first and falls back to isX, so a flag exposed as isShowPalette is still found.
     * The getter must return a non-null Boolean for the unboxing below.
     */
    private static void setBooleanConfigurationProperty(ConfigurationAdapter fc, ConfigurationAdapter sourceAdapter,
            String parameter, boolean allowEmpty) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        String methodName = "get"
                + (parameter.charAt(0) == '_' ? Character.toUpperCase(parameter.charAt(1)) + parameter.substring(2)
                        : Character.toUpperCase(parameter.charAt(0)) + parameter.substring(1));
        Method method;
        try {
            method = sourceAdapter.getClass().getMethod(methodName);
        } catch (NoSuchMethodException nsme) {
            // try 'is'
            methodName = "is"
                    + (parameter.charAt(0) == '_' ? Character.toUpperCase(parameter.charAt(1)) + parameter.substring(2)
                            : Character.toUpperCase(parameter.charAt(0)) + parameter.substring(1));
            method = sourceAdapter.getClass().getMethod(methodName);
        }
        setBooleanConfigurationProperty(fc, ((Boolean) method.invoke(sourceAdapter)).booleanValue(), parameter);
    }

    /**
     * Looks up a setter that takes a primitive boolean, and reflection unboxes the Boolean passed
     * to invoke.
     */
    private static void setBooleanConfigurationProperty(ConfigurationAdapter fc, boolean value, String parameter)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        String methodName = "set"
                + (parameter.charAt(0) == '_' ? Character.toUpperCase(parameter.charAt(1)) + parameter.substring(2)
                        : Character.toUpperCase(parameter.charAt(0)) + parameter.substring(1));
        Method method = fc.getClass().getMethod(methodName, BOOLEAN_ARG);
        if (value)
            method.invoke(fc, Boolean.TRUE);
        else
            method.invoke(fc, Boolean.FALSE);
    }

    /**
     * Parameter-type arrays for getMethod. Because the second holds primitive boolean, setters
     * declared with a Boolean object parameter are not matched.
     */
    private static Class STRING_ARG[] = { String.class };
    private static Class BOOLEAN_ARG[] = { boolean.class };
}
