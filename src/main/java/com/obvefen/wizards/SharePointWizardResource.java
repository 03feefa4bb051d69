/*
 * Serves a wizard that configures the save-to-SharePoint document action of a form or flow. GET
 * requests forward to XSL pages and proxy lookups of libraries, lists, folders, content types and
 * fields to a connector service, sending the tenant's OAuth bearer token. A GET can also render
 * the stored configuration as XML. POST reads an uploaded XML configuration back into a
 * DocumentActionType, whose aux1 holds it as JSON. transform/buildRoute and parse are the two
 * directions of one mapping between JSON routes and prefixed XML elements, so element names must
 * change in both; docActionParameters turns the same JSON into submission parameters.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.obvefen.security.oauth.SharePointOAuth2RestTemplateFactory;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorCriteria;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.AttachmentSelection;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SharePointConfiguration;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The no-argument constructor registers only a token-check GET. The two-argument one registers the
 * full wizard GET and the configuration-upload POST, and reads the instance and its id from the
 * named request attributes.
 */
public class SharePointWizardResource extends ResourceBean {
	/**
	 * Child element names of each MappingItem. The column must come before the control, because
	 * parse pairs each ControlName with the ColumnName read before it.
	 */
	private static final String CONTROL_NAME = "ControlName";

	private static final String COLUMN_NAME = "ColumnName";

	/**
	 * Key of the per-route array of {Name, Value} field mappings. buildRoute and
	 * docActionParameters require it, and parse always creates it.
	 */
	private static final String FIELDS = "fields";

	/**
	 * Key of the top-level array of routes in the JSON kept in aux1.
	 */
	private static final String ROUTES = "routes";

	/**
	 * Created once when the class loads and shared by every parse call.
	 */
	private static final XMLInputFactory XML_INPUT_FACTORY = createXmlInputFactory();

	/**
	 * Route elements are named Route1, Route2 and so on. parse opens a new route on any start
	 * element whose local name begins with this.
	 */
	private static final String ROUTE = "Route";

	private static final String SITE_URL = "SiteURL";

	/**
	 * In XML its text is Library or List. parse uses that text as the JSON key under which the
	 * route's destination object is stored.
	 */
	private static final String DESTINATION_TYPE = "DestinationType";

	private static final String DESTINATION = "Destination";

	/**
	 * Kept inside the library object in JSON but written as its own element in XML.
	 */
	private static final String FOLDER = "Folder";

	private static final String CONTENT_TYPE = "ContentType";

	/**
	 * The send flags count by presence: attach checks only whether any route has the key, not what
	 * its value is.
	 */
	private static final String SEND_FILES = "Files";

	private static final String SEND_SNAPSHOT = "Snapshot";

    /**
     * A top-level value, not a per-route one, so it is written without a prefix and matched by
     * equality in parse.
     */
    private static final String SNAPSHOT_FORMAT = "SnapshotFormat";
	
    private static final String SEND_GEN_FORMS = "GenForms";

	/**
	 * Held as a JSON array in a route and as one space-separated string in XML; GEN_FORMS is
	 * handled the same way.
	 */
	private static final String FILES = "UploadControls";

	private static final String GEN_FORMS = "GenFormNames";

	private static final String SEND_DATA = "Data";

	private static final String VALUE = "Value";

	private static final String NAME = "Name";

	private static final String DT_LIBRARY = "Library";

    private static final String DT_LIST = "List";

	/**
	 * Keys of the destination objects returned by the connector: a library carries name and url, a
	 * list carries name and type.
	 */
	private static final String DEST_NAME = "name";

	private static final String DEST_URL = "url";

    private static final String LIST_TYPE = "type";

    /**
     * Only the instance handlers use this injected factory; the static docActionParameters takes
     * the factory's static instance instead.
     */
    @Qualifier("sharepointRestTemplateFactory")
	@Autowired
	private SharePointOAuth2RestTemplateFactory restTemplateFactory;

	// uploaded config XML must not resolve DTDs or external entities
	private static XMLInputFactory createXmlInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		return factory;
	}

	/**
	 * Registers a GET that only checks the tenant configuration and obtains an access token; on
	 * success it writes nothing to the response.
	 */
	public SharePointWizardResource() {
        super();

		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException, IOException {
				if (!configured(getTenant(request))) {
					response.sendError(HttpServletResponse.SC_CONFLICT, NOT_CONFIGURED);
					return;
				}
				DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, getTenant(request));
				template.getAccessToken();
			}
		});
	}

    public SharePointWizardResource(final String idAttribute, final String instanceAttribute) {
		super();

		// GET branches are tried in this order, and each returns after answering: edit, finish,
		// the init lookups, then view. A request that matches none gets an empty response.
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				Instance instance = (Instance) request.getAttribute(instanceAttribute);
				Tenant tenant = (Tenant) request
						.getAttribute("com.galranex.forms.user.Tenant");

				// edit, finish and view need the exact value true, while init values are compared
				// ignoring case. An unconfigured tenant still gets the configuration page, with
				// the message attribute set.
				if ("true".equals(request.getParameter("edit"))) {
					if (!configured(tenant)) {
						request.setAttribute("message", NOT_CONFIGURED);
					}
					new Redirector("/WEB-INF/xsl/app/wizards/sharePointWizardConfig.xsl").forward()
							.handle(path, request, response);
					return;
				}

				if ("true".equals(request.getParameter("finish"))) {
					new Redirector("/WEB-INF/xsl/app/wizards/finish.xsl").forward()
							.handle(path, request, response);
					return;
				}

				// Each library option's value is the library's url and name as a JSON object, and
				// its label is the name, e.g. {"url":"/Docs","name":"Docs"}=Docs. folders later
				// reads the name back out of that object.
				if ("library".equalsIgnoreCase(request.getParameter("init"))) {
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(options(libraries(request),
							DEST_NAME, DEST_URL, "name").getBytes(StandardCharsets.UTF_8));
					return;
				}

                // List options carry type and name in their value, matching what buildRoute writes
                // as a list destination.
                if ("list".equalsIgnoreCase(request.getParameter("init"))) {
                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(options(lists(request),
                            DEST_NAME, LIST_TYPE, "name").getBytes(StandardCharsets.UTF_8));
                    return;
                }

				// Folders, content types and fields each use a single value key, so each option is
				// a plain value=label such as /Docs/A=A.
				if ("folder".equalsIgnoreCase(request.getParameter("init"))) {
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(options(folders(request),
							"name", DEST_URL).getBytes(StandardCharsets.UTF_8));
					return;
				}

				if ("contenttype".equalsIgnoreCase(request.getParameter("init"))) {
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(options(contentTypes(request),
							"name", "id").getBytes(StandardCharsets.UTF_8));
					return;
				}

                if ("field".equalsIgnoreCase(request.getParameter("init"))) {
                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(options(fields(request),
                            "name", "property").getBytes(StandardCharsets.UTF_8));
                    return;
                }

				// Filter data holds the upload control ids of the form, or of every form type of a
				// flow, plus each generated form as id=name. The instance type is cast to
				// FormGenerationContainer, so it must implement that type.
				if ("filter".equalsIgnoreCase(request.getParameter("init"))) {
					UploadControlCollector uploadCollector = instance instanceof Form ?
							new UploadControlCollector((FormType)instance.getType()) :
						    new UploadControlCollector((FlowType)instance.getType());

                    FormGenerationContainer fgc = (FormGenerationContainer)instance.getType();
                    JSONArray genForms = new JSONArray();
                    fgc.getFormGenerationMappings().stream().forEach(m -> genForms.put(m.getId() + "=" + m.getName()));

					JSONObject result = new JSONObject();
					// Unlike the other branches, this one answers an unconfigured tenant with a
					// JSON body holding an error key and leaves the status unset.
					if (!configured(tenant)) {
						response.setContentType("text/json; charset=utf-8");
						response.getOutputStream().write(("{\"error\":\"" + NOT_CONFIGURED + "\"}").getBytes(StandardCharsets.UTF_8));
						return;
					}
					SharePointConfiguration sharePointConfig = tenant.getConfiguration().getSharePointConnector();
					try {
						// The site base URL is always https on the configured domain.
						result.put("baseURL", "https://" + sharePointConfig.getDomain());
						result.put("uploads", uploadCollector.collect());
                        result.put("genforms", genForms);
					} catch (JSONException e) {
						throw new IllegalArgumentException(e);
					}
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(result.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}

				// transform returns null when no SharePoint action has been saved, and that is
				// answered with 204 and no body.
				if ("true".equals(request.getParameter("view"))) {
					Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
					String id = (String) request.getAttribute(idAttribute);
					Document d = transform(app, instance, id);
					response.setContentType("text/xml; charset=utf-8");
					if (d == null) {
						response.setStatus(HttpStatus.NO_CONTENT.value());
					} else {
						StringWriter sw = transform(d);
						response.getOutputStream().write(sw.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
			}

		});

		// Takes a multipart upload of the wizard's XML configuration and replaces the instance's
		// document action with the one parse builds.
		handle("POST", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest req,
					HttpServletResponse resp) throws ServletException, IOException {
				List<FileItem> parts = Utilities.parseRequest(req);
				// A request with no parts is ignored, with no body or status set.
				if (CollectionUtils.isEmpty(parts)) {
					return;
				}
				// parse reads the tenant's connector settings for the action URL, so the tenant
				// must be configured before parsing.
				if (!configured(getTenant(req))) {
					resp.sendError(HttpServletResponse.SC_CONFLICT, NOT_CONFIGURED);
					return;
				}
				Instance instance = (Instance) req.getAttribute(instanceAttribute);
				ActionTypeContainer actionTypeContainer = (ActionTypeContainer) instance.getType();
				//pick the first file item as this is assuming a single file sent for upload
				try {
					actionTypeContainer.setDocumentAction(parse(parts.get(0), instance, getTenant(req)));
				} catch (XMLStreamException | JSONException e) {
					throw new IllegalStateException(e);
				}
			}

		});
	}

	/**
	 * Used both as the HTTP error reason and in the JSON error body of the filter branch.
	 */
	private static final String NOT_CONFIGURED = "This tenant has no SharePoint configuration"
			+ " (client id, secret, domain and realm of the tenant's settings).";

	/** Whether the tenant has a SharePoint configuration (the OAuth client and the site). */
	private static boolean configured(Tenant tenant) {
		// A null tenant, configuration or connector each count as not configured.
		return tenant != null && tenant.getConfiguration() != null
				&& tenant.getConfiguration().getSharePointConnector() != null;
	}

	/**
	 * Prefers the tenant the request carries as an attribute; otherwise it looks the tenant up by
	 * the current subject's tenant id.
	 */
	private static Tenant getTenant(HttpServletRequest request) {
		Tenant tenant = (Tenant) request
				.getAttribute("com.galranex.forms.user.Tenant");
		if (tenant != null) {
			return tenant;
		}
		String tenantId = AuthUtil.getCurrentSubject(request).getTenantId();
		return UserUtil.getTenant(tenantId);
	}

	/**
	 * Fetches an access token for the tenant and returns it as a bearer header value. The lookups
	 * pass that value to the connector in the token query parameter.
	 */
	private String getToken(HttpServletRequest request) {
		Tenant tenant = getTenant(request);
		DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);
		OAuth2AccessToken at = template.getAccessToken(request, "", tenant.getId());
		return bearerToken(at);
	}

	private static String bearerToken(OAuth2AccessToken accessToken) {
		return "Bearer " + accessToken.getValue();
	}

	/**
	 * A blank connector URL in the tenant's settings falls back to the default connector URI from
	 * ConnectorsUtil.
	 */
	private static URI connectorURI(Tenant tenant) {
		SharePointConfiguration config = tenant.getConfiguration().getSharePointConnector();
		return StringUtils.isBlank(config.getConnectorURL()) ?
				ConnectorsUtil.getSharePointConnectorUri() :
				URI.create(config.getConnectorURL());
	}

	/**
	 * Asks the connector for the site's libraries and returns the JSON array text it sends back. A
	 * failed REST call yields an empty array, so the wizard shows no options. folders,
	 * contentTypes and fields let that failure propagate instead.
	 */
	private String libraries(HttpServletRequest request) {
		Tenant tenant = getTenant(request);
		DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);
		UriComponentsBuilder ub = UriComponentsBuilder
				.fromUri(connectorURI(tenant))
				.pathSegment("libraries")
				.queryParam("siteUrl", request.getParameter("siteUrl"))
				.queryParam("token", getToken(request));
		try {
			ResponseEntity<String> response = template.getForEntity(ub.build().toString(), String.class);
			return response.getBody();
		} catch (RestClientException e) {
			return "[]";
		}
	}

	/**
	 * The library parameter is the URL-encoded option value built for the library lookup. It is
	 * decoded and parsed as JSON, and only its name is sent on. A missing or non-JSON parameter
	 * becomes an IllegalArgumentException.
	 */
	private String folders(HttpServletRequest request) {
        Tenant tenant = getTenant(request);
        DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);

		String library = null;
		try {
			library = new JSONObject(
					URLDecoder.decode(request.getParameter("library"), StandardCharsets.UTF_8.name())).getString(DEST_NAME);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		UriComponentsBuilder ub = UriComponentsBuilder
				.fromUri(connectorURI(tenant))
				.pathSegment("folders")
				.queryParam("siteUrl", request.getParameter("siteUrl"))
				.queryParam("library", library)
				.queryParam("token", getToken(request));
		ResponseEntity<String> response = template.getForEntity(ub.build().toString(), String.class);
		return response.getBody();
	}

    /**
     * Works like libraries but for lists, and also answers [] when the REST call fails.
     */
    private String lists(HttpServletRequest request) {
        Tenant tenant = getTenant(request);
        DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);

        UriComponentsBuilder ub = UriComponentsBuilder
                .fromUri(connectorURI(tenant))
                .pathSegment("lists")
                .queryParam("siteUrl", request.getParameter("siteUrl"))
                .queryParam("token", getToken(request));
        try {
            ResponseEntity<String> response = template.getForEntity(ub.build().toString(), String.class);
            return response.getBody();
        } catch (RestClientException e) {
            return "[]";
        }
    }

	/**
	 * dest is decoded and reduced to its name as the library is in folders, and that name is sent
	 * as the list parameter.
	 */
	private String contentTypes(HttpServletRequest request) {
		Tenant tenant = getTenant(request);
		DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);

		String destination = request.getParameter("dest");
		try {
			destination = new JSONObject(
					URLDecoder.decode(destination, StandardCharsets.UTF_8.name())).getString(DEST_NAME);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		UriComponentsBuilder ub = UriComponentsBuilder
				.fromUri(connectorURI(tenant))
				.pathSegment("contenttypes")
				.queryParam("siteUrl", request.getParameter("siteUrl"))
				.queryParam("list", destination)
				.queryParam("token", getToken(request));
		ResponseEntity<String> response = template.getForEntity(ub.build().toString(), String.class);
		return response.getBody();
	}

	/**
	 * Works like contentTypes and also passes the chosen content type id as contentTypeId.
	 */
	private String fields(HttpServletRequest request) {
		Tenant tenant = getTenant(request);
		DefaultOAuth2RestTemplate template = restTemplateFactory.get(request, tenant);

		String destination = request.getParameter("dest");
		try {
			destination = new JSONObject(
					URLDecoder.decode(destination, StandardCharsets.UTF_8.name())).getString(DEST_NAME);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		UriComponentsBuilder ub = UriComponentsBuilder
				.fromUri(connectorURI(tenant))
				.pathSegment("fields")
				.queryParam("siteUrl", request.getParameter("siteUrl"))
				.queryParam("list", destination)
				.queryParam("contentTypeId", request.getParameter("contentType"))
				.queryParam("token", getToken(request));
		ResponseEntity<String> response = template.getForEntity(ub.build().toString(), String.class);
		return response.getBody();
	}

	/**
	 * Turns the connector's JSON array into option strings of the form value=label. The label is
	 * the string under the label key, and the value comes from toOptionValue. A missing key or
	 * JSON that is not an array becomes an IllegalArgumentException.
	 */
	private String options(String json, String label, String ... valueKeys) {
		try {
			JSONArray options = new JSONArray();
			JSONArray result = new JSONArray(json);
			for (int i = 0; i < result.length(); i++) {
				JSONObject option = result.getJSONObject(i);
				options.put(toOptionValue(option, valueKeys) + "=" + option.getString(label));
			}
			return options.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

    //compose option value key (e.g. json: { "a" : "1", "b" : "2", "c" : "3" }, keys : "a", "c" -> {"a":"1","c":"3"}
	public  String toOptionValue(JSONObject json, String ... keys) {
		try {
			// With one key the raw string is returned. With several, the result is a JSON object
			// of those keys in the given order, each value quoted as a string.
			if (keys.length == 1) {
				return json.getString(keys[0]);
			}
			StringBuffer sb = new StringBuffer("{");
			for (String key : keys) {
				// A length above one means a pair is already written, so a comma goes before the
				// next.
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(JSONObject.quote(key));
				sb.append(':');
				sb.append(JSONObject.quote(json.getString(key)));
			}
			sb.append('}');
			return sb.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Builds the XML the configuration page shows from the JSON in aux1. The JSON is parsed afresh
	 * here, so changes buildRoute makes to it never reach the stored action.
	 */
	private Document transform(Application app, Instance instance, String id) {
		ActionTypeContainer actionTypeContainer = (ActionTypeContainer) instance
				.getType();

		// With no SharePoint action, or one that was never configured, this returns null, which
		// the view branch answers with 204.
		if (actionTypeContainer.getDocumentAction().getAction() != DocumentActions.SAVE_TO_SHAREPOINT_ACTION_LITERAL
				|| actionTypeContainer.getDocumentAction().getAux1() == null) {
			return null;
		}

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			//this should never happen
			throw new RuntimeException(e);
		}

		// root elements
		Document doc = docBuilder.newDocument();
		Element root = doc
				.createElementNS(
						"http://www.obvefen.com/schemas/_LJfYkAgPEeehu5TP_MIVFw",
						"p0:form");
		doc.appendChild(root);
		try {
			JSONObject config = new JSONObject(actionTypeContainer.getDocumentAction().getAux1());
			// SnapshotFormat appears only when the saved config has it.
			addOptTextContentNode(doc, root, SNAPSHOT_FORMAT, config, SNAPSHOT_FORMAT);
			// routes must exist; a config without it fails with an IllegalArgumentException.
			JSONArray routes = config.getJSONArray(ROUTES);
			for (int i = 0; i < routes.length(); i++) {
				buildRoute(doc, root, routes.getJSONObject(i), i);
			}
			Tenant tenant = app.getOwner().getTenant();
			// baseURL is used to display the 'go back to wizard link'
			addTextContentNode(doc, root, "wizardBaseURL", "obvefen://obvefen/web/tn/" +
					tenant.getId() + "/user/" + app.getOwner().getId() + "/app/" +
					app.getId() + "/" + (instance instanceof Form ? "form" : "flow") + "/" + id);
    		return doc;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Writes one route as a RouteN element whose children carry the route's prefix, in the order
	 * parse expects: SiteURL, DestinationType, Destination, Folder, ContentType, then flags, lists
	 * and Metadata. For example, position 1 gives Route2 with r2_SiteURL, r2_Destination and so
	 * on.
	 */
	private Element buildRoute(Document doc, Element root, JSONObject route, int position) throws JSONException {
		Element routeElement = addNode(doc, root, ROUTE + (position + 1));
		String prefix = getPrefix(position);
		addTextContentNode(doc, routeElement, elName(prefix, SITE_URL), route.getString(SITE_URL));
        // A route with a Library key is a library; any other route is treated as a list and must
        // have a List key.
        addTextContentNode(doc, routeElement, elName(prefix, DESTINATION_TYPE), route.has(DT_LIBRARY) ? DT_LIBRARY : DT_LIST);
        if (route.has(DT_LIBRARY)) {
            JSONObject lib = route.getJSONObject(DT_LIBRARY);
            //check if folder set if so 'unwrap' it for the save logic
            String folder = null;
            if (lib.has(FOLDER)) {
                folder = lib.getString(FOLDER);
                lib.remove(FOLDER);
            }
            // Library destination text is {"url":...,"name":...}. parse restores it as the object
            // under Library and puts Folder back inside it.
            addTextContentNode(doc, routeElement, elName(prefix, DESTINATION), toOptionValue(lib, DEST_URL, DEST_NAME));
            if (folder != null) {
                addTextContentNode(doc, routeElement, elName(prefix, FOLDER), folder);
            }
        } else {
            // List destination text holds type and name.
            addTextContentNode(doc, routeElement, elName(prefix, DESTINATION), toOptionValue(route.getJSONObject(DT_LIST), LIST_TYPE, DEST_NAME));
        }
		// a route saved without a content type has none (parse drops an empty one)
		addTextContentNode(doc, routeElement, elName(prefix, CONTENT_TYPE), route.optString(CONTENT_TYPE));
		addOptTextContentNode(doc, routeElement, elName(prefix, SEND_DATA), route, SEND_DATA);
		addOptTextContentNode(doc, routeElement, elName(prefix, SEND_SNAPSHOT), route, SEND_SNAPSHOT);
		addOptTextContentNode(doc, routeElement, elName(prefix, SEND_FILES), route, SEND_FILES);
        addOptTextContentNode(doc, routeElement, elName(prefix, SEND_GEN_FORMS), route, SEND_GEN_FORMS);
		// Upload controls and generated form names are written only when present, as
		// space-separated strings.
		if (route.has(FILES)) {
			addTextContentNode(doc, routeElement, elName(prefix, FILES), multiValue(route.getJSONArray(FILES)));
		}
        if (route.has(GEN_FORMS)) {
            addTextContentNode(doc, routeElement, elName(prefix, GEN_FORMS), multiValue(route.getJSONArray(GEN_FORMS)));
        }
		// Each field mapping becomes a MappingItem, with the column taken from Name and the
		// control from Value.
		Element fields = addNode(doc, routeElement, elName(prefix, "Metadata"));
		JSONArray ja = route.getJSONArray(FIELDS);
		for (int i = 0; i < ja.length(); i++) {
			Element field = addNode(doc, fields, "MappingItem");
			addTextContentNode(doc, field, COLUMN_NAME, ja.getJSONObject(i).getString(NAME));
			addTextContentNode(doc, field, CONTROL_NAME, ja.getJSONObject(i).getString(VALUE));
		}
		return routeElement;
	}

	/**
	 * The first route's elements have no prefix; later ones get r plus their 1-based number, e.g.
	 * position 2 gives r3_.
	 */
	private String getPrefix(int position) {
		return position == 0 ? "" : "r" + (position + 1) + "_";
	}

	private String elName(String prefix, String name) {
		return prefix + name;
	}

	private Element addNode(Document doc, Element parent, String elementName) {
		Element e = doc.createElement(elementName);
		parent.appendChild(e);
		return e;
	}

	private void addTextContentNode(Document doc, Element parent, String elementName, String textContent) {
		Element e = doc.createElement(elementName);
		e.setTextContent(textContent);
		parent.appendChild(e);
	}

	/**
	 * Adds the element only when the JSON has the key, copying its value as a string.
	 */
	private void addOptTextContentNode(Document doc, Element parent, String elementName, JSONObject json, String name) throws JSONException {
		if (json.has(name)) {
			addTextContentNode(doc, parent, elementName, json.getString(name));
		}
	}

	/**
	 * Serializes the DOM with a default identity Transformer; a transformer failure is rethrown
	 * unchecked.
	 */
	private StringWriter transform(Document doc) {
		DOMSource ds = new DOMSource(doc);
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);

		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(ds, sr);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}

		return sw;
	}

	/**
	 * Rebuilds the document action from the uploaded XML in a single pass over StAX events. End
	 * elements are matched with endsWith, so r2_ style prefixes are ignored and each value goes to
	 * the route opened most recently. The action's URL is the connector's /submission endpoint.
	 */
	private DocumentActionType parse(FileItem fileItem, Instance instance, Tenant tenant)
			throws IOException, XMLStreamException, JSONException {
		DocumentActionType docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
		docActionType.setUrl(connectorURI(tenant).toString() + "/submission");

		try (InputStream is = fileItem.getInputStream()) {
			XMLEventReader reader = XML_INPUT_FACTORY.createXMLEventReader(is);
			// text holds the last non-whitespace character data seen since the latest start
			// element, and is null for an empty element. The factory coalesces, so an element's
			// text arrives as one event.
			String text = null;
			// destinationType carries the DestinationType text to the Destination and Folder
			// elements that follow, so both must come after it within a route.
			String destinationType = null;
			// name carries the latest ColumnName to the next ControlName; a ControlName seen
			// before any ColumnName is skipped.
			String name = null;
			JSONObject config = new JSONObject();
			JSONObject route = null;
			JSONArray fields = null;
			JSONArray routes = new JSONArray();
			config.put(ROUTES, routes);
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					text = null;
		            StartElement start = event.asStartElement();
					// A start element named Route... begins a new route with an empty fields
					// array, so every per-route element must appear inside one.
					if (start.getName().getLocalPart().startsWith(ROUTE)) {
						route = new JSONObject();
						routes.put(route);
						fields = new JSONArray();
						route.put(FIELDS, fields);
					}
					continue;
				case XMLEvent.END_ELEMENT:
		            EndElement end = event.asEndElement();
		            String elName = end.getName().getLocalPart();
		            // SnapshotFormat is checked first and by equality because it is the only
		            // top-level value.
		            if (SNAPSHOT_FORMAT.equals(elName)) {
		                config.put(SNAPSHOT_FORMAT, text);
		            } else if (elName.endsWith(SITE_URL)) {
						route.put(SITE_URL, text);
					} else if (elName.endsWith(SEND_DATA)) {
						route.put(SEND_DATA, text);
					} else if (elName.endsWith(SEND_FILES)) {
						route.put(SEND_FILES, text);
					} else if (elName.endsWith(SEND_SNAPSHOT)) {
						route.put(SEND_SNAPSHOT, text);
					} else if (elName.endsWith(SEND_GEN_FORMS)) {
                        route.put(SEND_GEN_FORMS, text);
                    } else if (elName.endsWith(CONTENT_TYPE)) {
						route.put(CONTENT_TYPE, text);
					} else if (elName.endsWith(DESTINATION_TYPE)) {
						destinationType = text;
					} else if (elName.endsWith(DESTINATION)) {
						// Destination text must be JSON such as {"url":"/Docs","name":"Docs"}. It
						// is stored under the destination type, e.g. Library.
						route.put(destinationType, new JSONObject(text));
					} else if (elName.endsWith(FOLDER)) {
						// Folder goes inside the destination object just created, so Folder must
						// follow Destination.
						route.getJSONObject(destinationType).put(FOLDER, text);
					} else if (elName.endsWith(FILES)) {
						// An empty UploadControls element leaves the key out; "a b" becomes
						// ["a","b"].
						if (text != null) {
							route.put(FILES, multiValue(text));
						}
					} else if (elName.endsWith(GEN_FORMS)) {
                        if (text != null) {
                            route.put(GEN_FORMS, multiValue(text));
                        }
                    } else if (elName.endsWith(COLUMN_NAME)) {
						name = text;
					} else if (elName.endsWith(CONTROL_NAME)) {
						if (name != null) {
							// JSONObject.put with null removes the key, so an empty ControlName
							// yields a mapping with only Name.
							fields.put(new JSONObject().put(NAME, name).put(VALUE, text));
						}
					}
		            break;
				case XMLEvent.CHARACTERS:
					Characters ch = event.asCharacters();
					// Whitespace-only character data between elements is skipped so that it cannot
					// replace an element's text.
					if (!ch.isWhiteSpace() && !ch.isIgnorableWhiteSpace()) {
						text = ch.getData();
					}
				}
			}
			// The whole configuration is stored as JSON in aux1, which transform and
			// docActionParameters read back.
			docActionType.setAux1(config.toString());
			docActionType.setAction(DocumentActions.SAVE_TO_SHAREPOINT_ACTION_LITERAL);
			docActionType.setAttachPdf(false);
			// Attachments follow the routes: any route with a GenForms, Files or Data key turns
			// the matching attachment on for the action. PDF and signature attachments are always
			// off.
			docActionType.setAttachGenForms(attach(routes, SEND_GEN_FORMS) ? AttachmentSelection.ALL : AttachmentSelection.NONE);
			docActionType.setAttachSignature(false);
			docActionType.setAttachSnapshot(SnapshotFormat.get(config.optString(SNAPSHOT_FORMAT)));
			docActionType.setAttachUploadFiles(attach(routes, SEND_FILES));
			docActionType.setAttachXml(attach(routes, SEND_DATA));
		}
		return docActionType;
	}

	/**
	 * Returns true once any route has the key, whatever its value. For routes [{Data:...},{}] and
	 * key Data, the result is true at the first route.
	 */
	private boolean attach(JSONArray routes, String key) {
		boolean result = false;
		for (int i = 0; i < routes.length(); i++) {
			try {
				result |= routes.getJSONObject(i).has(key);
				if (result) {
					break;
				}
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return result;
	}

	/**
	 * Splits on single spaces, so "a b" becomes ["a","b"] and two spaces in a row give an empty
	 * entry.
	 */
	private JSONArray multiValue(String value) {
		return new JSONArray(Arrays.asList(value.split(" ")));
	}

	/**
	 * Joins the values with single spaces, the inverse of the String overload. The array must hold
	 * at least one element, since the first is read unconditionally.
	 */
	private String multiValue(JSONArray values) throws JSONException {
		int i = 0;
		StringBuilder value = new StringBuilder(values.getString(i++));
		while (i < values.length()) {
			value.append(" ").append(values.getString(i++));
		}
		return value.toString();
	}

	/**
	 * A visitor that gathers the ext ids of upload controls across one form type or every form
	 * type of a flow. results lives on the collector, so each call to collect adds to what earlier
	 * calls gathered.
	 */
	public class UploadControlCollector extends EVisitor<ControlType> {

		private Set<FormType> formTypes;
		private JSONArray results = new JSONArray();

		public UploadControlCollector(FormType formType) {
			formTypes = new HashSet<>(1);
			formTypes.add(formType);
		}

		public UploadControlCollector(FlowType flowType) {
			formTypes = flowType.formTypes();
		}

		/**
		 * Traverses from the root control type of each form type in turn, collecting everything
		 * into the shared results array.
		 */
		public JSONArray collect() {
			formTypes.stream().forEach(ft -> {
				ETraversor t = new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY,
						ETraversorCriteria.VISIT_NON_REPEAT_CONTROL_TYPE_STRATEGY);
				t.traverse(ft.getRootControlType(), null);
			});
			return results;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			// Upload controls without an ext id are left out.
			if (controlType instanceof UploadControlType && controlType.getExtId() != null) {
				results.put(controlType.getExtId());
			}
			return null;
		}
	}

	/**
	 * Builds the parameters for a submission: a bearer token under token, and under routes the
	 * routes JSON, with each field Value and any library Folder passed through
	 * FormsUtil.resolveUrl. aux1 is parsed afresh, so the stored configuration stays as it was.
	 */
	public static Map<String, String> docActionParameters(HttpServletRequest request,
			DocumentActionType dat, ValueResolver valueResolver) {
		Map<String, String> nvPairs = new HashMap<>();
		Tenant tenant = getTenant(request);
		DefaultOAuth2RestTemplate template = SharePointOAuth2RestTemplateFactory.instance().get(request, tenant);
		try {
			JSONObject config = new JSONObject(dat.getAux1());
			OAuth2AccessToken at = template.getAccessToken(request, "", tenant.getId());
			nvPairs.put("token", bearerToken(at));
			// Only routes is sent; SnapshotFormat and other top-level keys are not copied into the
			// parameters.
			JSONArray routes = config.getJSONArray(ROUTES);
			for (int i = 0; i < routes.length(); i++) {
				JSONArray fields = routes.getJSONObject(i).getJSONArray(FIELDS);
				for (int j = 0; j < fields.length(); j++) {
					String value = fields.getJSONObject(j).getString(VALUE);
					//resolve '/bindings'
					fields.getJSONObject(j).put(VALUE,
							FormsUtil.resolveUrl(value, valueResolver, false));
				}
				// the folder's control names in braces take their values too
				JSONObject library = routes.getJSONObject(i).optJSONObject(DT_LIBRARY);
				if (library != null && library.has(FOLDER)) {
					library.put(FOLDER, FormsUtil.resolveUrl(library.getString(FOLDER), valueResolver, false));
				}
			}
			nvPairs.put("routes", routes.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

		return nvPairs;
	}
}
