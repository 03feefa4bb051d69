/*
 * Process-wide holders for connector endpoints and related settings, kept in static fields and
 * shared by every caller. Each URI setter parses its string with URI.create, which throws
 * IllegalArgumentException for a malformed value and NullPointerException for null. Each URL
 * getter returns null until its setter has run.
 */
package com.obvefen.connectors;

import com.obvefen.wizards.BasicWizardsResource;
import com.galranex.forms.action.type.SnapshotFormat;

import java.net.URI;

public class ConnectorsUtil {

    private static URI GOOGLE_CONNECTOR_URI;

    public static URI getGOOGLE_CONNECTOR_URI() {
        return GOOGLE_CONNECTOR_URI;
    }

    public static String getGOOGLE_CONNECTOR_URL() {
        return GOOGLE_CONNECTOR_URI != null ? GOOGLE_CONNECTOR_URI.toString() : null;
    }

    public static void setGOOGLE_CONNECTOR_URL(String google_connector_url) {
        ConnectorsUtil.GOOGLE_CONNECTOR_URI = URI.create(google_connector_url);
        // Checked only when the JVM runs with assertions enabled; confirms that the parsed URI
        // prints back exactly as given.
        assert (ConnectorsUtil.GOOGLE_CONNECTOR_URI.toString().equals(google_connector_url));
    }

    private static URI PVE_URI;
    public static URI getPVE_URI() {
        return PVE_URI;
    }

    public static String getPVE_URL() {
        return PVE_URI != null ? PVE_URI.toString() : null;
    }


    /**
     * Unlike setGOOGLE_CONNECTOR_URL, this setter makes no round-trip check.
     */
    public static void setPVE_URL(String pve_url) {
        PVE_URI = URI.create(pve_url);
    }

    private static URI BOX_CONNECTOR_URI;
	public static URI getBOX_CONNECTOR_URI() {
	    return BOX_CONNECTOR_URI;
	}

	public static String getBOX_CONNECTOR_URL() {
	    return BOX_CONNECTOR_URI != null ? BOX_CONNECTOR_URI.toString() : null;
	}

	public static void setBOX_CONNECTOR_URL(String connector_url) {
		ConnectorsUtil.BOX_CONNECTOR_URI = URI.create(connector_url);
	}
	
	/**
	 * PDF until setDefaultSnapshotFormat receives a name that SnapshotFormat.get recognises.
	 */
	private static SnapshotFormat defaultSnapshotFormat = SnapshotFormat.PDF;
	
	public static void setDefaultSnapshotFormat( final String snapshot ) {
			SnapshotFormat ssf = SnapshotFormat.get(snapshot);
			// An unrecognised name leaves the current format unchanged, and a log line is written
			// only when a format is applied.
			if( ssf != null ) {
				BasicWizardsResource.LOGGER.info("Setting default snapshot format to: " + snapshot);
				defaultSnapshotFormat = ssf;
			}
	}
	
	public static SnapshotFormat getDefaultSnapshotFormat() {
			return defaultSnapshotFormat;
	}
	
	/**
	 * Kept as a plain string, so unlike the URI fields it is neither parsed nor validated.
	 */
	private static String confluenceServerUrl;

	public static String getConfluenceServerUrl() {
		return confluenceServerUrl;
	}

	public static void setConfluenceServerUrl(String confluenceServerUrl) {
		ConnectorsUtil.confluenceServerUrl = confluenceServerUrl;
	}
	
	private static URI FILE_SYSTEM_CONNECTOR_URI;
	
	/**
	 * Stored and returned unchanged; null until set.
	 */
	private static String FILE_SYSTEM_CONNECTOR_METADATA_PREFIX;

	public static void setFileSystemConnectorUrl(String url) {
		ConnectorsUtil.FILE_SYSTEM_CONNECTOR_URI = URI.create(url);
	}

	public static URI getFileSystemConnectorUri() {
		return ConnectorsUtil.FILE_SYSTEM_CONNECTOR_URI;
	}

	public static String getFileSystemConnectorUrl() {
	    return FILE_SYSTEM_CONNECTOR_URI != null ? FILE_SYSTEM_CONNECTOR_URI.toString() : null;
	}
	
	public static void setFileSystemConnectorMetadataPrefix(String prefix) {
		ConnectorsUtil.FILE_SYSTEM_CONNECTOR_METADATA_PREFIX = prefix;
	}

	public static String getFileSystemConnectorMetadataPrefix() {
		return ConnectorsUtil.FILE_SYSTEM_CONNECTOR_METADATA_PREFIX;
	}
	
	
	/**
	 * Unlike most URI fields here, this one has no string getter.
	 */
	private static URI SHAREPOINT_CONNECTOR_URI;
	public static void setSharePointConnectorUri(String url){
		ConnectorsUtil.SHAREPOINT_CONNECTOR_URI = URI.create(url);	
	}
	public static URI getSharePointConnectorUri(){
		return ConnectorsUtil.SHAREPOINT_CONNECTOR_URI;
	}
	
	// Freshbooks
	private static URI FRESHBOOKS_SERVICE_URI;
	
	public static void setFreshbooksServiceUri(String url) {
		FRESHBOOKS_SERVICE_URI = URI.create(url);
	}
	
	public static URI getFreshbooksServiceUri () {
		return FRESHBOOKS_SERVICE_URI;
	}
	
}
