package com.galranex.forms.ui.util;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.util.UrlUtil;

import org.eclipse.emf.common.util.URI;

public class UrlRewriteUtil extends UrlUtil {
  /**
   * Does replacement of authority on URIs
   * that have a certain path.
   */
  public static String rewriteUrl (String urlString) {
    if (urlString == null) return (null);
    // Only the first matching rule applies, and a rule whose base URI is null is skipped. Each
    // rule resolves the getUriPathQuery value against the connector base URI, which replaces the
    // scheme and authority. The Google check tests that value; the other checks test the full URL.
    String urlPath = getUriPathQuery(urlString);
    // replace with google connector host if service uri is partial
    if (isGoogleUrl(urlPath) && ConnectorsUtil.getGOOGLE_CONNECTOR_URI() != null) {
    	return URI.createURI(urlPath).resolve(URI.createURI(ConnectorsUtil.getGOOGLE_CONNECTOR_URI().toString())).toString(); 
    }
    else if (isPveUrl(urlString) && ConnectorsUtil.getPVE_URI() != null) {
        return URI.createURI(urlPath).resolve(URI.createURI(ConnectorsUtil.getPVE_URI().toString())).toString(); 
    }
    // replace with box connector host if service uri is partial
    else if (isBoxUrl(urlString) && ConnectorsUtil.getBOX_CONNECTOR_URI() != null) {
        return URI.createURI(urlPath).resolve(URI.createURI(ConnectorsUtil.getBOX_CONNECTOR_URI().toString())).toString();
    }
    // replace shortcode with sharepoint connector host if service uri is partial
    else if (isSharepointUrl(urlString) && ConnectorsUtil.getSharePointConnectorUri() != null) {
        return URI.createURI(urlPath).resolve(URI.createURI(ConnectorsUtil.getSharePointConnectorUri().toString())).toString();
    }
    // replace shortcode with freshbooks connector host if service uri is partial
    else if (isFreshbooksUrl(urlString) && ConnectorsUtil.getFreshbooksServiceUri() != null) {
        return URI.createURI(urlPath).resolve(URI.createURI(ConnectorsUtil.getFreshbooksServiceUri().toString())).toString();
    }
    else if (isObvefenUrl(urlString)) {
    	return HttpClientHolder.rewriteObvefenUrl(urlString);
    }
    
    // A URL that matches no rule is returned unchanged.
    return urlString;
  }
}
