package com.galranex.forms.rule.executor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Rhino scope shared by every rule run: the standard objects plus the framework
 * includes (/com/galranex/forms/rule/executor/includes.js on the classpath) and the optional
 * installation includes given to {@link #init(String, InputStream)} (/WEB-INF/rules/includes.js).
 * Rule runs make a child scope whose prototype is this scope, so what a rule defines never reaches
 * the shared scope; the scope is sealed once built.
 */
public class RuleExecutor {

    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.rule.executor.RuleExecutor");

    /** The framework include, always loaded first. */
    public static final String CORE_INCLUDES = "/com/galranex/forms/rule/executor/includes.js";

    private static volatile ScriptableObject _sharedScope;

    /** Name and text of the installation includes, null when there are none. */
    private static String includesName;
    private static String includesJs;

    private static volatile boolean debug;

    private RuleExecutor() {
    }

    /**
     * Sets the installation includes; the shared scope is rebuilt on its next use.
     * @param name script name used in error messages
     * @param is the script, or null when the installation has none; it is read and closed here
     */
    public static synchronized void init(String name, InputStream is) {
        String js = null;
        if (is != null) {
            try {
                js = read(new InputStreamReader(is, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("Could not read rule includes " + name, e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        includesName = name;
        includesJs = js;
        _sharedScope = null;
    }

    /**
     * @return the shared, sealed scope, built on first use
     */
    public static ScriptableObject get_sharedScope() {
        ScriptableObject scope = _sharedScope;
        if (scope == null) {
            synchronized (RuleExecutor.class) {
                scope = _sharedScope;
                if (scope == null) {
                    scope = makeSharedScope();
                    _sharedScope = scope;
                }
            }
        }
        return scope;
    }

    private static ScriptableObject makeSharedScope() {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_1_7);
            // standard objects are sealed so that a rule cannot redefine Object, Math, ...
            ScriptableObject scope = cx.initStandardObjects(null, true);
            InputStream core = RuleExecutor.class.getResourceAsStream(CORE_INCLUDES);
            if (core != null) {
                try {
                    cx.evaluateString(scope, read(new InputStreamReader(core, StandardCharsets.UTF_8)),
                            "core-includes.js", 1, null);
                } finally {
                    core.close();
                }
            }
            if (includesJs != null) {
                cx.evaluateString(scope, includesJs, includesName != null ? includesName : "includes.js", 1, null);
            }
            scope.sealObject();
            return scope;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the rule includes", e);
        } finally {
            Context.exit();
        }
    }

    private static String read(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * @return true when rule runs are traced (obvefen.rule.debug, or debug logging of this class)
     */
    public static boolean isDebug() {
        return debug || LOG.isDebugEnabled();
    }

    public static void setDebug(boolean debug) {
        RuleExecutor.debug = debug;
    }
}
