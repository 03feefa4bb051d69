package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Downloads of the on-premise product (the downloads table): who downloaded which version when.
 */
public class DownloadDBUtil {

    /** Records that the customer downloaded the version (e.g. "DL", "CF", "API") now. */
    public static void insertNewDownload(String tenant, String userId, String email, String version) {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("INSERT INTO downloads (tenant, userid, email, version, downloaddate) VALUES (?, ?, ?, ?, ?)");
            s.setString(1, tenant);
            s.setString(2, userId);
            s.setString(3, email);
            s.setString(4, version);
            s.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not record the download of " + version + " by " + tenant + "/" + userId, e);
        } finally {
            DBUtil.close(null, s, c);
        }
    }
}
