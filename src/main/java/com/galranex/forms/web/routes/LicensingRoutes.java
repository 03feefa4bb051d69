package com.galranex.forms.web.routes;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.web.DownloadPageResource;
import com.galranex.forms.web.DownloadResource;
import com.galranex.forms.web.EditionResource;
import com.galranex.forms.web.PurchaseResource;
import com.galranex.forms.web.RegisterQuickTrialResource;
import com.galranex.forms.web.RegisterResource;
import com.galranex.forms.web.UserResource;
import com.obvefen.licensing.CloudAutobillResource;
import com.obvefen.licensing.CloudBillingDataResource;
import com.obvefen.licensing.CloudBuyNowResource;
import com.obvefen.licensing.CloudProvisionResource;

/**
 * Licences, purchase, download, trial sign-up, cloud billing. All routes are below the
 * tenant scope, so LicenseFilter runs first; the billing resources talk to the billing
 * service configured by obvefen.freshbooks.service.url.
 *
 * <pre>
 * [/tn/{t}]/purchase[/CF|/SAAS]          -> {o}/licenses/{version}           (signed-in member)
 * [/tn/{t}]/download[/CF|GA|CP|DB|API]   -> {o}/download[/{version}]         (signed-in member)
 * [/tn/{t}]/register  /register/quicktrial   trial sign-up (POST)
 * [/tn/{t}]/billing/buynow              buy-now page and purchase        (signed-in member)
 * [/tn/{t}]/billing/data  /billing/provision   (the resources check access: administrator, billing)
 * [/tn/{t}]/billing/autobill              usage report and autobill       (administrator)
 * /tn/{t}/user/{u}/licenses/{CF|SAAS|DL}  licence page                    (owner)
 * /tn/{t}/user/{u}/edition/{e}            PUT ?edit=true                  (owner)
 * /tn/{t}/user/{u}/download[/{version}]   download page; POST .../download/file/{activation}/{file}
 * </pre>
 */
public class LicensingRoutes extends AreaRoutes {

	public static final String LICENSES_PAGE = "/WEB-INF/xsl/webapp/licenses.xsl";
	public static final String DOWNLOAD_PAGE = "/WEB-INF/xsl/webapp/downloadPage.xsl";
	public static final String EDITION_ID = "edition.id";
	/** Request parameter DownloadPageResource reads for the Tomcat bundle. */
	public static final String TOMCAT_PARAMETER = "tomcat";

	private static final String[] PURCHASE_VERSIONS = { "CF", "SAAS" };
	private static final String[] DOWNLOAD_VERSIONS = { "CF", "GA", "CP", "DB", "API" };

	@Override
	protected void tenant(Mapper m) {
		m.attach("/purchase/?$", guarded(new PurchaseResource(Attrs.CURRENT_USER, scopes().login(), "DL"),
				scopes().tenantUser()));
		for (String v : PURCHASE_VERSIONS) {
			m.attach("/purchase/" + v + "/?$", guarded(new PurchaseResource(Attrs.CURRENT_USER, scopes().login(), v),
					scopes().tenantUser()));
		}
		m.attach("/download/?$", guarded(new DownloadResource(Attrs.CURRENT_USER, scopes().login(), null),
				scopes().tenantUser()));
		for (String v : DOWNLOAD_VERSIONS) {
			m.attach("/download/" + v + "/?$", guarded(new DownloadResource(Attrs.CURRENT_USER, scopes().login(), v),
					scopes().tenantUser()));
		}
		m.attach("/register/?$", end(new RegisterResource()));
		m.attach("/register/quicktrial/?$", end(new RegisterQuickTrialResource()));
		m.attach("/billing/buynow/?$", guarded(new CloudBuyNowResource(), scopes().tenantUser()));
		m.attach("/billing/data/?$", end(new CloudBillingDataResource()));
		m.attach("/billing/provision/?$", end(new CloudProvisionResource()));
		m.attach("/billing/autobill/?$", guarded(new CloudAutobillResource(), scopes().admin()));
	}

	@Override
	protected void user(Mapper m) {
		for (String v : new String[] { "CF", "SAAS", "DL" }) {
			m.attach("/licenses/" + v + "/?$", guarded(new UserResource(forward(LICENSES_PAGE), Attrs.USER,
					Attrs.CURRENT_USER, v), scopes().owner()));
		}
		m.attach("/edition/([^/]+)/?$", guarded(new EditionResource(Attrs.USER, EDITION_ID), scopes().owner()),
				EDITION_ID);
		// the page of each version; DL is the server itself
		m.attach("/download/?$", guarded(downloadPage("DL"), scopes().owner()));
		for (String v : new String[] { "CF", "GA", "CP", "DB", "API" }) {
			m.attach("/download/" + v + "/?$", guarded(downloadPage(v), scopes().owner()));
		}
		// POST of the file: the file names the version (obvefen.zip and its Confluence bundle read
		// the version parameter)
		file(m, DownloadPageResource.DL_FILE_OBVEFEN, "DL");
		file(m, DownloadPageResource.DL_FILE_OBVEFEN_CONFLUENCE, "DL");
		file(m, DownloadPageResource.DL_FILE_GOOGLE_APPS, "GA");
		file(m, DownloadPageResource.DL_FILE_CONFLUENCE_PLUGIN, "CP");
		file(m, DownloadPageResource.DL_FILE_DB_CONNECTOR, "DB");
		file(m, DownloadPageResource.DL_FILE_CLIENT_API, "API");
	}

	private void file(Mapper m, String file, String version) {
		m.attach("/download/file/([^/]+)/" + file.replace(".", "\\.") + "/?$", guarded(downloadPage(version),
				scopes().owner()), Attrs.ACTIVATION_ID);
	}

	private Baselet downloadPage(String version) {
		return new DownloadPageResource(Attrs.CURRENT_USER, forward(DOWNLOAD_PAGE), scopes().login(), Attrs.USER,
				Attrs.ACTIVATION_ID, TOMCAT_PARAMETER, version);
	}
}
