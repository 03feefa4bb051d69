package com.obvefen.license;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.security.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The licences kept for a customer (a user of the download tenant).
 */
public class LicenseHelper {

    /**
     * @param licenseVersion only licences of this format version, or -1 for all
     */
    public static List<LicenseInfoView> getCustomerLicenseViews(String tenant, String userId, String version, int licenseVersion) {
        List<LicenseInfoView> views = new ArrayList<LicenseInfoView>();
        for (String[] row : LicenseDBUtil.getCustomerLicenses(tenant, userId, version)) {
            LicenseHolder lh = null;
            try {
                lh = LicenseHolder.parse(Constants.v5PublicKey, Base64.decodeBase64(row[1]));
            } catch (Exception e) {
                // cannot be read (no key): listed as not valid
            }
            if (licenseVersion >= 0 && (lh == null || LicenseConstants.getLicenseVersion(String.valueOf(lh.getLicenseVersion())) != licenseVersion))
                continue;
            views.add(new LicenseInfoView(row[0], row[1], lh));
        }
        return views;
    }
}
