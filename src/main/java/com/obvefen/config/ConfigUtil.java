/*
 * Static helpers that read and extend a Spring environment. The name lister collects names from
 * the environment's enumerable sources. The Properties and Map builders filter those names through
 * startWith and look up each value through the environment. addPropertySourceFirst loads a
 * properties resource ahead of every existing source, so the order of calls decides precedence.
 */
package com.obvefen.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.SystemEnvironmentPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * Abstract with a private constructor, so no instance can be created from outside.
 */
public abstract class ConfigUtil {

    private static final Logger logger =
            LoggerFactory.getLogger(ConfigUtil.class);

    private ConfigUtil() {};

    public static Collection<String> environmentPropertyNames(
            ConfigurableEnvironment env, boolean ordered) {
        // A set, so a name defined in several sources appears only once.
        Set<String> names = new HashSet<String>();
        for (PropertySource<?> source: env.getPropertySources()) {
            // OS environment variables are left out of the result.
            if (source  instanceof SystemEnvironmentPropertySource)
                continue;
            if (!(source instanceof EnumerablePropertySource))
                continue;
            @SuppressWarnings("unchecked")
            EnumerablePropertySource<Object> e =
                (EnumerablePropertySource<Object>)source;

            for (String name : e.getPropertyNames()) {
                    names.add(name);
            }
        }
        // When sorting is requested a List is returned; otherwise the HashSet comes back in no
        // defined order.
        if (ordered) {
            List<String> result = new ArrayList<String>(names);
            Collections.sort(result);
            return result;
        }
        return names;
    }

    public static Properties environmentProperties(
            ConfigurableEnvironment env) {
        // The cast makes prefixes a null array rather than an array holding one null element, so
        // startWith matches every name.
        return environmentPropertiesStartingWith(env, (String[])null);
    }

    //null prefixes returns true else "OR" semantics for the prefixes
    public static boolean startWith(String v, String... prefixes) {
        // A null array means no filter. An empty array skips the loop and returns false, so
        // nothing matches. Example: startWith("obvefen.box.id", "mail.", "obvefen.") returns true
        // at the second prefix.
        if (prefixes == null)
            return true;
        if (prefixes != null) {
            for (String s: prefixes) {
                if (v.startsWith(s))
                    return true;
            }
        }
        return false;
    }

    public static Properties environmentPropertiesStartingWith(
            ConfigurableEnvironment env, String... prefixes) {

        Properties props = new Properties();
        for (String name: environmentPropertyNames(env, false)) {
            if (startWith(name, prefixes)) {
                // The value is resolved through the whole environment, so it is the
                // highest-precedence one, not necessarily from the source that listed the name.
                Object value = env.getProperty(name);
                if (value != null)
                    value = value.toString();
                props.setProperty(name, (String)value);
            }
        }
        return props;
    }

    public static Map<String, String> environmentMapStartingWith(
            ConfigurableEnvironment env,  String... prefixes) {
        // Same filtering and lookup as environmentPropertiesStartingWith, but the results go into
        // a HashMap.
        Map<String, String> map = new HashMap<String, String>();
        for (String name: environmentPropertyNames(env, false)) {
            if (startWith(name, prefixes)) {
                Object value = env.getProperty(name);
               if (value != null)
                 value = value.toString();
               map.put(name, (String)value);
            }
        }
        return map;
    }

    public static ResourcePropertySource addPropertySourceFirst(
            ConfigurableWebApplicationContext applicationContext,
            String location) {
        ResourcePropertySource source = null;
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        try {
            // Placeholders that cannot be resolved stay in the string unchanged rather than
            // throwing.
            location = env.resolvePlaceholders(location);
            Resource resource = applicationContext.getResource(location);

            /** A location that cannot be read, e.g. one with unresolved
             *  placeholders, fails here and is skipped.
             */
                source = new ResourcePropertySource(resource);
                // addFirst ranks this source above all sources already present, including those
                // added by earlier calls.
                env.getPropertySources().addFirst(source);
                logger.info("Added property source: {}", source);
        } catch (IOException e) {
            logger.debug("Ignoring property source: {}", location);
        }
        // Null when the resource could not be read, so callers must check before using it.
        return source;
    }
}
