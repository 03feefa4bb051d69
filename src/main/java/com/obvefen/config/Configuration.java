package com.obvefen.config;

/**
 * Read access to the configuration values (context parameters and environment properties). It is
 * stored as a servlet context attribute under this interface's class name.
 */
public interface Configuration {

    /**
     * @return the value of the named setting, or null when it is not set.
     */
    String getValue(String name);
}
