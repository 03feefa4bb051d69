/*
 * Serves the wizard for a save-to-file-system document action. GET either forwards to a wizard or
 * finish stylesheet, or returns the current action as XML. POST reads an uploaded XML file back
 * into a new document action. The action's URL is stored directly, its settings as a JSON object
 * in aux1 and its metadata entries as a JSON array in aux2. transform and its build helpers turn
 * these into XML elements, and parse turns the same element names back into JSON.
 * docActionParameters is the static path that turns a stored action into connector parameters
 * through a ValueResolver.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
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
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Both request handlers are registered in the constructor and read the request attributes named by
 * the caller; the class keeps no instance fields, so nothing is shared between requests.
 */
public class SaveToFileSystemWizardResource extends ResourceBean {
    

    /**
     * KEY_ constants are JSON keys stored in aux1 and aux2, while the capitalised-value constants
     * are XML element local names. Each SEND_ element and SUBMISSION_DIRECTORY pairs with one KEY_
     * for the same setting in both transform and parse.
     */
    private static final String KEY_VALUE = "value";
    private static final String KEY_NAME = "name";
    private static final String KEY_SUBMISSION_DIR = "submission.dir";
    private static final String VALUE = "Value";
    private static final String NAME = "Name";
    private static final String GROUP = "Group";
    private static final String CONNECTOR_URL = "URL";
    private static final String SEND_SNAPSHOT = "Snapshot";
    private static final String SEND_FILES = "Files";
    private static final String SEND_GEN_FORMS = "GenForms";
    private static final String SEND_DATA = "Data";
    private static final String SUBMISSION_DIRECTORY = "SubmissionDirectory";
    private static final String ENTRIES_ITEM = "EntriesItem";
    
    /**
     * One factory is shared by every parse call; the static block below runs after this
     * initializer, so its settings are in place before first use.
     */
    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();

    static {
        /* Uploaded wizard XML must not resolve DTDs or external entities */
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private static final String KEY_SNAPSHOT = "snapshot";

    private static final String KEY_FILES = "files";

    private static final String KEY_GEN_FORMS = "forms";

    private static final String KEY_DATA = "data";

    /**
     * idAttribute and instanceAttribute name request attributes that must already hold the
     * instance id and the Instance when a handler runs, and the Instance type must be an
     * ActionTypeContainer.
     */
    public SaveToFileSystemWizardResource(final String idAttribute, final String instanceAttribute) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                
                // The edit and finish flags take priority and only forward to a stylesheet;
                // neither of them reads the instance.
                if ("true".equals(request.getParameter("edit"))) {
                    new Redirector(
                            "/WEB-INF/xsl/app/wizards/saveToFileSystemWizard.xsl")
                            .forward().handle(path, request, response);
                    return;
                }
                
                if ("true".equals(request.getParameter("finish"))) {
                    new Redirector("/WEB-INF/xsl/app/wizards/finish.xsl")
                            .forward().handle(path, request, response);
                    return;
                }
                final Instance instance = (Instance) request
                        .getAttribute(instanceAttribute);
                
                final Application app = (Application) request
                        .getAttribute("com.galranex.forms.user.Application");
                final String id = (String) request.getAttribute(idAttribute);
                // d is null when the stored action is not save to file system, which answers 204
                // with no body; the content type is set in both cases.
                final Document d = transform(app, instance, id);
                
                response.setContentType("text/xml; charset=utf-8");
                
                if (d == null) {
                    response.setStatus(HttpStatus.NO_CONTENT.value());
                } else {
                    // The transformer output is encoded as UTF-8 to match the declared charset.
                    StringWriter sw = transform(d);
                    response.getOutputStream().write(sw.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                
                // Only the first uploaded item is read; a null or empty upload leaves the stored
                // action unchanged and writes no response body.
                final List<FileItem> items = Utilities.parseRequest(request);
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                
                final Instance instance = (Instance) request
                        .getAttribute(instanceAttribute);
                
                final ActionTypeContainer actionType = (ActionTypeContainer) instance
                        .getType();
                
                try {
                    // The parsed action replaces the stored one entirely, so settings absent from
                    // the upload are not carried over. Stream and JSON errors surface as
                    // IllegalStateException, while read errors propagate as IOException.
                    actionType.setDocumentAction(parse(items.get(0), instance));
                } catch (XMLStreamException | JSONException xse) {
                    throw new IllegalStateException(xse);
                }
            }
        });
    }

    /**
     * Builds the wizard's XML view of the stored action, in this order: URL, the optional config
     * elements, Metadata, then owner and instance identifiers.
     */
    private Document transform(Application app, Instance instance, String id) {
        final ActionTypeContainer actionType = (ActionTypeContainer) instance
                .getType();
        
        final DocumentActionType docAction = actionType.getDocumentAction();
        
        if (docAction.getAction() != DocumentActions.SAVE_TO_FILE_SYSTEM_ACTION_LITERAL) {
            return null;
        }
        
        /* Get a DOM document */
        final DocumentBuilderFactory docFactory = DocumentBuilderFactory
                .newInstance();

        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        final Document doc = docBuilder.newDocument();

        // Only the root is namespaced and every child is created without a namespace; parse
        // matches on local names alone, so it reads this output back.
        Element root = doc.createElementNS(
                "http://www.obvefen.com/schemas/_WEw_EAfREeauBvullLeREA", "p0:form");
        
        doc.appendChild(root);

        buildUrl(doc, root, docAction);

        try {
            buildConfig(doc, root, docAction);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Element eNode = addNode(doc, root, "Metadata");
        try {
            buildMetadata(doc, eNode, docAction);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Requires the application, its owner and the owner's tenant to be present; type is form
        // for a Form instance and flow for any other instance.
        addTextContentNode(doc, root, "tenantId", app.getOwner().getTenant().getId());
        addTextContentNode(doc, root, "ownerId", app.getOwner().getId());
        addTextContentNode(doc, root, "appId", app.getId());
        addTextContentNode(doc, root, "type", instance instanceof Form ? "form" : "flow");
        addTextContentNode(doc, root, "instanceId", id);
       
        return doc;
    }
    
    private Element addNode(Document doc, Element p, String elementName) {
        Element element = doc.createElement(elementName);
        p.appendChild(element);
        return element;
    }
    
    private void addTextContentNode(Document doc, Element p, String elementName,
            String textContent) {
        Element element = doc.createElement(elementName);
        element.setTextContent(textContent);
        p.appendChild(element);
    }
    
    private void addOptTextContentNode(Document doc, Element p, String elementName,
            String textContent) {
        if (textContent == null) {
            return;
        }
        addTextContentNode(doc, p, elementName, textContent);
    }
    
    /**
     * A URL stored on the action wins; otherwise the connector URL plus /submission is used, and
     * when both are null the URL element is still written but holds no text.
     */
    private void buildUrl(Document doc, Element p, DocumentActionType docAction) {
        final String defaultUrl = ConnectorsUtil
                .getFileSystemConnectorUrl() == null ? null : ConnectorsUtil
                .getFileSystemConnectorUrl() + "/submission";
        
        final String url = docAction.getUrl();
        
        addTextContentNode(doc, p, CONNECTOR_URL,
                url == null ? defaultUrl : url);
    }

    /**
     * aux1 holds a JSON object, and a null aux1 writes no config elements. Each key missing from
     * the object omits its element, so {"submission.dir":"out"} yields only SubmissionDirectory
     * with the text out.
     */
    private void buildConfig(Document doc, Element p, DocumentActionType docAction) throws JSONException {
        String config = docAction.getAux1();
        if (config == null) {
            return;
        }
        JSONObject data = new JSONObject(config);
        addOptTextContentNode(doc, p, SUBMISSION_DIRECTORY,
                data.optString(KEY_SUBMISSION_DIR, null));
        addOptTextContentNode(doc, p, SEND_SNAPSHOT,
                data.optString(KEY_SNAPSHOT, null));
        addOptTextContentNode(doc, p, SEND_FILES,
                data.optString(KEY_FILES, null));
        addOptTextContentNode(doc, p, SEND_GEN_FORMS,
                data.optString(KEY_GEN_FORMS, null));
        addOptTextContentNode(doc, p, SEND_DATA,
                data.optString(KEY_DATA, null));
    }

    /**
     * aux2 holds a JSON array of name/value entries. A string value gives one EntriesItem with
     * Name and Value. An object value is a group and gives one EntriesItem per key, with Group set
     * to the entry's name. For example,
     * [{"name":"g","value":{"a":"1","b":"2"}},{"name":"x","value":"y"}] yields three items: a/1/g,
     * b/2/g and x/y.
     */
    private void buildMetadata(Document doc, Element p, DocumentActionType docAction) throws JSONException {

        if (docAction.getAction() != DocumentActions.SAVE_TO_FILE_SYSTEM_ACTION_LITERAL) {
            return;
        }
        
        final String metadata = docAction.getAux2();
        
        if (metadata == null) {
            return;
        }

        final JSONArray entries = new JSONArray(metadata);
        
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.getJSONObject(i);
            
            // A missing value key throws JSONException, which transform rethrows as
            // IllegalStateException.
            if (entry.get(KEY_VALUE) instanceof JSONObject) {
                final JSONObject attributes = entry.getJSONObject(KEY_VALUE);
                Iterator<String> iterator = attributes.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Element entryNode = addNode(doc, p, ENTRIES_ITEM);
                    addTextContentNode(doc, entryNode, NAME, key);
                    addTextContentNode(doc, entryNode, VALUE,
                            attributes.getString(key));
                    addTextContentNode(doc, entryNode, GROUP, entry.getString(KEY_NAME));
                }
            } else {
                Element entryNode = addNode(doc, p, ENTRIES_ITEM);
                addTextContentNode(doc, entryNode, NAME, entry.getString(KEY_NAME));
                addTextContentNode(doc, entryNode, VALUE, entry.getString(KEY_VALUE));
            }
        }
    }

    /**
     * Serialises the DOM with an identity transformer using its default output settings and wraps
     * any failure in a RuntimeException.
     */
    private StringWriter transform(Document doc) {

        DOMSource ds = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        Transformer t;
        try {
            t = TransformerFactory.newInstance().newTransformer();
            t.transform(ds, sr);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        return sw;
    }

    /**
     * Streams the uploaded XML with StAX, collects each element's text and acts on it at the
     * element's end tag. It then fills a new document action: settings become aux1, metadata
     * entries become aux2, and the attach flags are derived from the settings.
     */
    private DocumentActionType parse(FileItem fileItem, Instance instance) throws IOException, XMLStreamException, JSONException {

        DocumentActionType docActionType = ActionTypeFactory.eINSTANCE
                .createDocumentActionType();
        
        try (InputStream is = fileItem.getInputStream()) {
            final XMLEventReader reader = XML_INPUT_FACTORY
                    .createXMLEventReader(is);
            
            // text gathers the current element's character data, while name, value and group carry
            // state from one EntriesItem to the next.
            String text = null;
            
            final JSONObject config = new JSONObject();
            final JSONArray metadata = new JSONArray();
            JSONObject attributes = null;
            String name = null;
            String value = null;
            String group = null;
            
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT: {
                        // Resetting text at each start tag ties it to the innermost element being
                        // read.
                        text = null;
                        break;
                    }
                    case XMLStreamConstants.CHARACTERS: {
                        final Characters ch = event.asCharacters();
                        // The reader may deliver character data in several chunks, so
                        // non-whitespace chunks are appended. Whitespace-only chunks are dropped,
                        // so an element holding only spaces reads as null.
                        if (!ch.isWhiteSpace() && !ch.isIgnorableWhiteSpace()) {
                            text = text == null ? ch.getData() : text + ch.getData();
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        EndElement end = event.asEndElement();
                        // Elements are matched by local name only, so neither namespace nor
                        // nesting is checked; names not listed, such as Metadata or EntriesItem,
                        // are ignored.
                        String elName = end.getName().getLocalPart();
                        
                        switch (elName) {
                            case CONNECTOR_URL:
                                docActionType.setUrl(text);
                                break;
                            case SUBMISSION_DIRECTORY:
                                config.put(KEY_SUBMISSION_DIR, text);
                                break;
                            case SEND_SNAPSHOT:
                                config.put(KEY_SNAPSHOT, text);
                                break;
                            case SEND_FILES:
                                config.put(KEY_FILES, text);
                                break;
                            case SEND_GEN_FORMS:
                                config.put(KEY_GEN_FORMS, text);
                                break;
                            case SEND_DATA:
                                config.put(KEY_DATA, text);
                                break;
                            case NAME:
                                name = text;
                                break;
                            case VALUE:
                                value = text;
                                // nextTag consumes the following tag, so the loop never sees it.
                                // When that tag is the start of Group, no START_ELEMENT resets
                                // text, so text is set to an empty string here to keep Group's
                                // characters from being appended to the value.
                                XMLEvent next = reader.nextTag();
                                text = "";
                                // An entry without a Group closes right after its Value
                                if (next.isEndElement() && ENTRIES_ITEM.equals(next
                                        .asEndElement().getName()
                                        .getLocalPart())) {
                                    // The entry is added to the array before it is filled, and the
                                    // array holds that same object. A missing Value text is stored
                                    // as an empty string.
                                    JSONObject entry = new JSONObject();
                                    metadata.put(entry);
                                    entry.put(KEY_NAME, name);
                                    entry.put(KEY_VALUE, value == null ? "" : value);
                                }
                                break;
                            case GROUP:
                                // group holds only the last Group text. Consecutive items with the
                                // same Group share one entry, while a repeat after a different
                                // group starts a new one: items in g1, g2, g1 give three entries.
                                // Flat items leave group unchanged, so g1, then a flat item, then
                                // g1 adds both g1 items to the first entry.
                                if (!text.equals(group)) {
                                    final JSONObject entry = new JSONObject();
                                    metadata.put(entry);
                                    entry.put(KEY_NAME, text);
                                    attributes = new JSONObject();
                                    entry.put(KEY_VALUE, attributes);
                                    group = text;
                                }
                                // Uses the name and value read earlier from this item's Name and
                                // Value elements.
                                attributes.put(name, value);
                                break;
                        }
                        break;
                    }
                }
            }
            // Reached only when the whole document was read; config and metadata are stored as
            // JSON text in the shapes that transform and docActionParameters read back.
            docActionType.setAux1(config.toString());
            docActionType.setAux2(metadata.toString());
            docActionType.setAction(DocumentActions.SAVE_TO_FILE_SYSTEM_ACTION_LITERAL);
            // PDF attachment is always off. Files, generated forms and data are enabled only by
            // the exact text true; any other text or a missing setting turns them off.
            docActionType.setAttachPdf(false);
            docActionType.setAttachSnapshot(SnapshotFormat.get(
                    config.optString(KEY_SNAPSHOT)));
            docActionType.setAttachUploadFiles("true".equals(
                    config.optString(KEY_FILES)));
            docActionType.setAttachGenForms("true".equals(
                    config.optString(KEY_GEN_FORMS)) ? 
                            AttachmentSelection.ALL : AttachmentSelection.NONE);
            docActionType.setAttachXml("true".equals(
                    config.optString(KEY_DATA)));
        }
        return docActionType;
    }

    /**
     * Builds connector parameters from a stored action. The submission directory, when set, is
     * resolved through valueResolver and stored under submission.dir. Each aux2 entry is stored
     * under the connector metadata prefix followed by the entry name, with its value passed
     * through resolveTemplate. aux1 must hold a JSON object, while aux2 may be null, and JSON
     * errors become IllegalStateException.
     */
    public static Map<String, String> docActionParameters(DocumentActionType dat, ValueResolver valueResolver) {
        final Map<String, String> nvPairs = new HashMap<>();
        try {
            JSONObject aux1 = new JSONObject(dat.getAux1());
            final String submissionDir = aux1.optString(KEY_SUBMISSION_DIR, null);
            if (submissionDir != null) {
                nvPairs.put(KEY_SUBMISSION_DIR, FormsUtil.resolveUrl(submissionDir,
                        valueResolver, false));
            }

            if (dat.getAux2() != null) {
                final JSONArray entries = new JSONArray(dat.getAux2());
                final String prefix = ConnectorsUtil
                        .getFileSystemConnectorMetadataPrefix();
                for (int i = 0; i < entries.length(); i++) {
                    final JSONObject entry = entries.getJSONObject(i);
                    // A later entry with the same name overwrites an earlier one, since the map
                    // keeps one value per key.
                    nvPairs.put(prefix + entry.getString(KEY_NAME),
                            resolveTemplate(entry.get(KEY_VALUE), valueResolver));
                }
            }
        } catch (JSONException je) {
            throw new IllegalStateException(je);    
        }
        return nvPairs;
    }

    /**
     * A flat value is resolved as its string text. A group value is serialised as JSON, every
     * leading { and trailing } is stripped so only the inner text is resolved, and the result is
     * wrapped in single braces again. For {"a":"b"} the resolver receives "a":"b", and the result
     * is { plus the resolved text plus }.
     */
    private static String resolveTemplate(Object value, ValueResolver valueResolver) {
        boolean json = false;
        if (value instanceof JSONObject) {
            json = true;
        }
        final String data = value.toString();
        final String input = json ? StringUtils.stripEnd(StringUtils
                .stripStart(data, "{"), "}") : data;
        final String output = FormsUtil.resolveUrl(input, valueResolver, false);
        return json ? "{" + output + "}" : output;
    }
}
