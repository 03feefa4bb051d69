package com.obvefen.email;

/**
 * Texts of the download e-mails (DownloadPageResource). The message stylesheet,
 * /com/obvefen/email/DLMessage.xsl, is loaded next to this class.
 */
public class EmailUtil {

    /**
     * @return the product description of a download version code: DL (server), CF (server with
     *         Confluence), GA (Google Apps), CP (Confluence plugin), DB (database connector), API
     *         (client API); an unknown code is returned as it is.
     */
    public static String getVersionMsg(String version) {
        return getVersionMsg(version, false);
    }

    /**
     * @param tomcat
     *            true when the server download is bundled with Tomcat.
     */
    public static String getVersionMsg(String version, boolean tomcat) {
        String msg;
        if ("DL".equals(version)) {
            msg = "obvefen Server";
        } else if ("CF".equals(version)) {
            msg = "obvefen Server for Confluence";
        } else if ("GA".equals(version)) {
            return "obvefen for Google Apps";
        } else if ("CP".equals(version)) {
            return "obvefen Confluence Plugin";
        } else if ("DB".equals(version)) {
            return "obvefen Database Connector";
        } else if ("API".equals(version)) {
            return "obvefen Client API";
        } else {
            return version;
        }
        return tomcat ? msg + " bundled with Tomcat" : msg;
    }
}
