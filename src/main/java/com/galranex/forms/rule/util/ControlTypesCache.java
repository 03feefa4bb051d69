package com.galranex.forms.rule.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.form.type.ControlType;

/**
 * Kept on a control type (usually a form type's root control type, or the type of a repeat item),
 * it indexes the control types below it: by extId, and those whose label, help or hint is a
 * template, i.e. names other controls in braces ({@code "Dear {FirstName}"}), with the names they
 * use. Built by {@link #initialize()} (or on first use) and dropped by {@link #reset()} when the
 * control types change.
 */
public class ControlTypesCache extends AdapterImpl {

    /** A template reference: a control name in braces. */
    public static final Pattern TEMPLATE_REFERENCE = Pattern.compile("\\{([a-zA-Z_$][0-9a-zA-Z_$]*)\\}");

    private final ControlType root;
    private Map<String, List<ControlType>> byExtId;
    /** template control type -> names its templates use */
    private Map<ControlType, List<String>> templates;

    private ControlTypesCache(ControlType root) {
        this.root = root;
    }

    /** @return the cache of the control type, attached on first use */
    public static ControlTypesCache get(ControlType ct) {
        synchronized (ct) {
            for (Adapter a : ct.eAdapters()) {
                if (a instanceof ControlTypesCache) {
                    return (ControlTypesCache) a;
                }
            }
            ControlTypesCache cache = new ControlTypesCache(ct);
            ct.eAdapters().add(cache);
            return cache;
        }
    }

    @Override
    public boolean isAdapterForType(Object type) {
        return type == ControlTypesCache.class;
    }

    public synchronized void reset() {
        byExtId = null;
        templates = null;
    }

    public synchronized void initialize() {
        Map<String, List<ControlType>> ids = new LinkedHashMap<String, List<ControlType>>();
        Map<ControlType, List<String>> tpls = new LinkedHashMap<ControlType, List<String>>();
        add(root, ids, tpls);
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType) {
                add((ControlType) o, ids, tpls);
            }
        }
        byExtId = ids;
        templates = tpls;
    }

    private static void add(ControlType ct, Map<String, List<ControlType>> ids, Map<ControlType, List<String>> tpls) {
        if (ct.getExtId() != null && ct.getExtId().length() > 0) {
            ids.computeIfAbsent(ct.getExtId(), k -> new ArrayList<ControlType>()).add(ct);
        }
        List<String> names = new ArrayList<String>();
        references(ct.getLabel(), names);
        references(ct.getHelp(), names);
        references(ct.getHint(), names);
        if (!names.isEmpty()) {
            tpls.put(ct, names);
        }
    }

    /** Adds the names the text refers to in braces. */
    public static void references(String text, List<String> names) {
        if (text == null) {
            return;
        }
        Matcher m = TEMPLATE_REFERENCE.matcher(text);
        while (m.find()) {
            if (!names.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
    }

    private void ensure() {
        if (byExtId == null) {
            initialize();
        }
    }

    /** @return the control types with that extId below the root, the root included */
    public synchronized List<ControlType> getControlTypes(String extId) {
        ensure();
        List<ControlType> l = byExtId.get(extId);
        return l == null ? Collections.<ControlType>emptyList() : Collections.unmodifiableList(l);
    }

    /** @return the control types whose label, help or hint is a template, with the names used */
    public synchronized Map<ControlType, List<String>> getTemplateControlTypes() {
        ensure();
        return Collections.unmodifiableMap(templates);
    }

    public ControlType getRoot() {
        return root;
    }

    @Override
    public synchronized String toString() {
        ensure();
        StringBuilder sb = new StringBuilder("ControlTypesCache[").append(root.getExtId()).append("]\n");
        sb.append("  extIds: ").append(byExtId.keySet()).append('\n');
        for (Map.Entry<ControlType, List<String>> e : templates.entrySet()) {
            sb.append("  template ").append(e.getKey().getExtId()).append(" uses ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
