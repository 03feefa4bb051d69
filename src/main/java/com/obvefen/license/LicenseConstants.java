package com.obvefen.license;

/**
 * A licence's edition field is a number: the low byte holds edition bits (STANDARD, XML, FLOWS)
 * and the next byte version bits (DL in-house, CF cloud, SAAS hosted).
 */
public class LicenseConstants {
    public static final int STANDARD = 1;
    public static final int XML = 2;
    public static final int FLOWS = 4;

    public static final int DL = 1 << 8;
    public static final int CF = 2 << 8;
    public static final int SAAS = 4 << 8;

    private static int edition(String name) {
        if ("STANDARD".equals(name)) return STANDARD;
        if ("XML".equals(name)) return XML;
        if ("FLOWS".equals(name)) return FLOWS;
        throw new IllegalArgumentException("Unknown edition: " + name);
    }

    private static int version(String name) {
        if ("DL".equals(name)) return DL;
        if ("CF".equals(name)) return CF;
        if ("SAAS".equals(name)) return SAAS;
        throw new IllegalArgumentException("Unknown version: " + name);
    }

    public static int addEdition(int editionVersion, String edition) {
        return editionVersion | edition(edition);
    }

    public static int addVersion(int editionVersion, String version) {
        return editionVersion | version(version);
    }

    private static int parse(String edition) {
        if (edition == null || edition.trim().length() == 0)
            return 0;
        try {
            return Integer.parseInt(edition.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isStandardEdition(String edition) {
        return (parse(edition) & STANDARD) != 0;
    }

    public static boolean isXMLEdition(String edition) {
        return (parse(edition) & XML) != 0;
    }

    public static boolean isFlowsEdition(String edition) {
        return (parse(edition) & FLOWS) != 0;
    }

    /** @return "DL", "CF" or "SAAS" (the first version bit set), or "" */
    public static String getVersion(String edition) {
        int e = parse(edition);
        if ((e & DL) != 0) return "DL";
        if ((e & CF) != 0) return "CF";
        if ((e & SAAS) != 0) return "SAAS";
        return "";
    }

    /** @return the editions in words, e.g. "XML Flows" */
    public static String getEditionString(String edition) {
        int e = parse(edition);
        StringBuilder sb = new StringBuilder();
        if ((e & STANDARD) != 0) sb.append("Standard");
        if ((e & XML) != 0) sb.append(sb.length() > 0 ? " " : "").append("XML");
        if ((e & FLOWS) != 0) sb.append(sb.length() > 0 ? " " : "").append("Flows");
        return sb.toString();
    }

    /** @return the licence format version (e.g. "7" gives 7), or -1 when it is not a number */
    public static int getLicenseVersion(String licenseVersion) {
        try {
            return Integer.parseInt(licenseVersion.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
