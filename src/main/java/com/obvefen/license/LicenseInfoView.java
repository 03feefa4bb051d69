/*
 * Pairs a stored licence row with its parsed LicenseHolder, which is null when it could not be
 * read, and turns each term into a display string. Without a holder, every getter returns an empty
 * string or "false", except the id and the licence text, which come from the stored row.
 */
package com.obvefen.license;

import java.util.Date;

/**
 * A customer's licence as the download pages list it. A licence that cannot be read (no key) shows
 * only its text and id, and is not valid.
 */
public class LicenseInfoView {
    private final String licenseId;
    private final String license;
    private final LicenseHolder lh;

    public LicenseInfoView(String licenseId, String license, LicenseHolder lh) {
        this.licenseId = licenseId;
        this.license = license;
        this.lh = lh;
    }

    /**
     * The id inside the licence wins; the stored id is used when the licence can't be read or
     * carries no id.
     */
    public String getLicenseId() { return lh != null && lh.getLicenseId() != null ? lh.getLicenseId() : licenseId; }
    public String getLicense() { return license; }
    public String getCustomerName() { return lh != null ? lh.getCustomerName() : ""; }
    public String getLicenseVersion() { return lh != null ? lh.getLicenseVersion() : ""; }
    public String getEdition() { return lh != null ? LicenseConstants.getEditionString(lh.getEdition()) : ""; }
    public String getMaxUsers() { return lh != null ? String.valueOf(lh.getMaxUsers()) : ""; }
    public String getMaxForms() { return lh != null ? String.valueOf(lh.getMaxForms()) : ""; }
    public String getCustomData() { return lh != null && lh.getCustomData() != null ? lh.getCustomData() : ""; }
    public String getPinging() { return String.valueOf(lh != null && lh.getPingInterval() > 0); }
    public String getTrial() { return String.valueOf(lh != null && lh.isTrial()); }
    public String getValid() { return String.valueOf(lh != null && lh.isValid()); }

    public String getEndDateDisplay() {
        Date d = lh != null ? lh.getEndDate() : null;
        if (d == null)
            return "";
        // Locks the shared format, as LicenseHolder does around every use.
        synchronized (LicenseHolder.DATE_FORMAT) {
            return LicenseHolder.DATE_FORMAT.format(d);
        }
    }
}
