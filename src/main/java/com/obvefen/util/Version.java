package com.obvefen.util;

/**
 * The product version and revision (obvefen.version, obvefen.revision). The last instance created
 * is the one {@link #get()} returns; ApplicationConfiguration creates it as the "obvefenVersion"
 * bean before the beans that read it.
 */
public class Version {

    private static volatile Version current;

    private final String version;
    private final String revision;

    public Version(String version, String revision) {
        this.version = version;
        this.revision = revision == null || revision.isEmpty() ? null : revision;
        current = this;
    }

    /**
     * @return the version set at startup.
     * @throws IllegalStateException before it was set.
     */
    public static Version get() {
        Version v = current;
        if (v == null) {
            throw new IllegalStateException("The obvefen version has not been set");
        }
        return v;
    }

    public String getVersion() {
        return version;
    }

    /** @return the revision, or null when none was configured. */
    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return revision == null ? version : version + ".r" + revision;
    }
}
