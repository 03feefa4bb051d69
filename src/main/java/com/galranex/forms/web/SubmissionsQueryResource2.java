/*
 * Answers GET queries for the submissions of one form or flow type, either as JSON or, with
 * action=export, as a CSV attachment. Sorting and paging come from request parameters, and the
 * type, user, application and tenant come from request attributes set earlier in the request. When
 * formId is given, a filter predicate is read from a textarea control of a stored query form and
 * passed to the search DAO. Without formId, no predicate is used; each result row instead has its
 * projected fields labelled and the documents of its latest submission attached. Any exception
 * ends in an empty JSON result.
 */
package com.galranex.forms.web;

import com.obvefen.forms.insight.client.DocumentTypeId;
import com.obvefen.forms.insight.client.SearchFieldType;
import com.obvefen.forms.insight.client.SubmissionSearchDAO;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.util.MimeUtil;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The constructor registers one GET handler; all the work runs in that handler on each request,
 * and the class keeps no per-request state.
 */
public class SubmissionsQueryResource2 extends ResourceBean {
    /** Logger instance */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.galranex.forms.web.SubmissionsQueryResource2");

    /**
     * The ID of the admin application through which the predicate query form is retrieved.
     */
    private static final String ADMIN_APP_ID = "_bDd4YX76EduXFsA4l9RQeQ";

    /**
     * The ID of the predicate control in the predicate query form.
     */
    private static final String QUERY_FILTER_FORM_PREDICATE_CONTROL_ID = "_ozLnFjpHEeaRJJ2O36X4mQ";


    /**
     * The handler reads this field at request time rather than in the constructor, so the value
     * set by field injection after construction is the one it uses.
     */
    @Autowired
    private SubmissionSearchDAO submissionSearchDAO;

    @Autowired
    private FormSubmissionService formSubmissionService;
    
    /**
     * typeIdAttribute_ names the request attribute that holds the submission type id, so one class
     * can serve routes that store that id under different names.
     */
    public SubmissionsQueryResource2(final String typeIdAttribute_ ) {
        
        handle("GET", new Handler() {
            
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) 
                throws ServletException, IOException {
                
                // These attributes are expected to be set upstream; user, app and tenant are later
                // dereferenced inside the try block, so a missing one raises an exception that
                // ends in the empty JSON result.
                final Subject subject = AuthUtil.getCurrentSubject(request);
                final User user = (User) request.getAttribute(User.class.getName());
                final Application app = (Application) request.getAttribute(Application.class.getName());
                final Tenant tenant = (Tenant) request.getAttribute(Tenant.class.getName());
                final String typeId = (String) request.getAttribute(typeIdAttribute_);
                final FormType formType = (FormType) request.getAttribute(FormType.class.getName());
                final FlowType flowType = (FlowType) request.getAttribute(FlowType.class.getName());
                final String actionStr = request.getParameter("action");
                // Only the exact value "export" selects CSV output; any other or absent action
                // produces JSON.
                final boolean exportAsCsv = actionStr != null && "export".equals(actionStr);
                final String locale = request.getParameter("locale");
                LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
                // Resolves the locale from the request's locale and the "locale" parameter, and
                // stores the result so later code in the same request sees the same LocaleInfo.
                if (localeInfo == null) {
                    //just in case wasn't resolved upstream
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                final String xmlLocale = localeInfo.getLocalePrefString();
                final String formId = request.getParameter("formId");
                
                final String sortField;
                final String sortDir;
                {
                    String s = request.getParameter("sortField");
                    sortField = s;
                    s = request.getParameter("sortDir");
                    sortDir = s;
                }
                
                try {
                    // Missing or empty sort parameters default to field "submitteddate" in "asc"
                    // order.
                    String sf = sortField;
                    if( sf == null || sf.length() == 0 ) {
                        sf = "submitteddate";
                    }
                    
                    String sd = sortDir;
                    if( sd == null || sd.length() == 0 ) {
                        sd = "asc";
                    }
                    
                    int i;
                    // Integer.valueOf throws on null or non-numeric text, so "?start=abc" or no
                    // start gives 0 with a warning logged.
                    String pStr = request.getParameter("start");
                    try {
                        i = Integer.valueOf(pStr);
                    } catch( Exception e_ ) {
                        LOGGER.warn("'start' parameter not found or invalid: " + pStr);
                        i = 0;
                    }
                    int start = i;
                    pStr = request.getParameter("rows");
                    try {
                        // A missing or invalid rows value becomes Integer.MAX_VALUE, which is
                        // passed to the DAO as the row count.
                        i = Integer.valueOf(pStr);
                    } catch( Exception e_ ) {
                        LOGGER.warn("'rows' parameter not found or invalid: " + pStr);
                        i = Integer.MAX_VALUE;
                    }
                    int rows = i;  
                    
                    // A non-empty formId selects the predicate branch; otherwise the else branch
                    // runs with a null predicate and enriched rows.
                    if( formId != null && formId.length() > 0 ) {
                        
                        // The query form holder is looked up under the default tenant's id, not
                        // the request's tenant.
                        final FormHolder formHolder = (FormHolder) 
                                                      CollectionManager.get().get( subject, 
                                                                                   FormHolder.class,
                                                                                   UserUtil.getDefaultTenant().getId(),
                                                                                   formId );
                        
                        // Throwing here sends control to the outer catch, so the client gets an
                        // empty result instead of an error status.
                        if( formHolder == null ) {
                            throw new Exception("Cannot find predicate query form instance in instance collection.");
                        }
                        
                        // retrieve predicate query form instance
                        final Application adminApp = user.getApplication(ADMIN_APP_ID);
                        // The form instance is obtained through the admin application taken from
                        // the current user, not through the request's application.
                        Form form = formHolder.getValue(adminApp);
                        Control control = FormsService.getControl(form, QUERY_FILTER_FORM_PREDICATE_CONTROL_ID);
                        // instanceof is also false for null, so a missing control and a control of
                        // another kind fail the same way.
                        if( !(control instanceof TextareaControl) ) {
                            throw new Exception("Cannot find predicate control in predicate query form instance.");
                        }
                        final String predicateStr = (String) ((TextareaControl) control).getValue();
                        JSONObject predicate;
                        // The predicate is kept only when its "rules" array exists and is
                        // non-empty, so {"rules":[]} becomes null and no filter is applied; text
                        // that is not valid JSON throws JSONException and yields the empty result.
                        if( predicateStr != null ) {
                            predicate = new JSONObject(predicateStr);
                            JSONArray rules = predicate.optJSONArray("rules");
                            if( rules == null || rules.length() == 0 ) predicate = null;
                        } else {
                            predicate = null;
                        }
                    
                        // Builds a one-element sort list, e.g.
                        // [{"field":"submitteddate","order":"asc"}] with the defaults.
                        JSONObject sort = new JSONObject();
                        sort.put("field", sf);
                        sort.put("order", sd);
                        JSONArray sorts = new JSONArray();
                        sorts.put(sort);                    
                        
                        LOGGER.info("Submission Query Predicate: " + (predicate != null ? predicate.toString() : "null"));
                        
                        // The document type id passed to the DAO combines the type id, the
                        // application id and the user id.
                        final String id = DocumentTypeId.value(typeId, app.getId(), user.getId());                   
                        
                        // Whether the user may access all submissions of the type
                        final boolean typeAccess = formSubmissionService.isResourceAccessible(user, subject, 
                                                                                              SecuredUtil.makeResourceId(tenant.getId(), user.getId(), 
                                                                                                                         app.getId(), typeId), 
                                                                                              Operation.SUBMISSION_EDIT,
                                                                                              Operation.SUBMISSION_VIEW, 
                                                                                              Operation.EDIT ); 
                        
                        if( exportAsCsv) {
                            
                            // Headers must be set before the writer touches the output stream;
                            // OutputStreamWriter without a charset uses the platform default
                            // encoding.
                            response.setContentType("text/csv");
                            response.setHeader("Content-Disposition", "attachment; filename=submissions.csv");
                            final Writer writer = new OutputStreamWriter(response.getOutputStream());

                            // Anonymous subjects and subjects from another tenant still get the
                            // CSV response, but with rows forced to 0.
                            if (subject.isAnonymous() || !tenant.getId().equals(subject.getTenantId())) rows = 0;
                            // When typeAccess is true, null owner and roles are passed; otherwise
                            // the subject's id and roles are passed so the DAO can limit results
                            // to what that subject may see.
                            submissionSearchDAO.exportSubmissions(writer, tenant.getId(), id, typeAccess ? null : subject.getId(), typeAccess ? null : subject.getRoles(), null, 
                                                                  predicate, sorts, start, rows);

                        } else {
                            final JSONObject results;
                            // Same tenant and anonymity rule as the export path, but here the DAO
                            // is not called at all; org.json's parser accepts the single-quoted
                            // literal.
                            if (subject.isAnonymous() || !tenant.getId().equals(subject.getTenantId())) {
                                results = new JSONObject("{'count':0,'results':[]}");
                            } else {
                                results = submissionSearchDAO.findSubmissions(tenant.getId(), id, typeAccess ? null : subject.getId(), typeAccess ? null : subject.getRoles(), null, 
                                                                              predicate, sorts, start, rows);                            
                            }
                            // The body is encoded explicitly as UTF-8 to match the declared
                            // charset.
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(results.toString().getBytes("utf-8"));
                        }
                    } else {
                        // No query form is involved here, so every submission visible under the
                        // access rule is searched.
                        JSONObject predicate = null;

                        JSONObject sort = new JSONObject();
                        sort.put("field", sf);
                        sort.put("order", sd);
                        JSONArray sorts = new JSONArray();
                        sorts.put(sort);

                        final String id = DocumentTypeId.value(typeId, app.getId(), user.getId());

                        // Whether the user may access all submissions of the type
                        final boolean typeAccess = formSubmissionService.isResourceAccessible(user, subject, 
                                                                                              SecuredUtil.makeResourceId(tenant.getId(), user.getId(), 
                                                                                                                         app.getId(), typeId), 
                                                                                              Operation.SUBMISSION_EDIT,
                                                                                              Operation.SUBMISSION_VIEW, 
                                                                                              Operation.EDIT ); 

                        // The projection fields give each result column's id and display name,
                        // used below to label row values.
                        final List<SearchFieldType> fields = submissionSearchDAO.projectionFields(tenant.getId(), id);
                        final JSONObject resultData = submissionSearchDAO.findSubmissions(tenant.getId(), id, typeAccess ? null : subject.getId(), typeAccess ? null : subject.getRoles(), null, 
                                                                                          predicate, sorts, start, rows);
                        JSONArray results = resultData.optJSONArray("results");
                        // Each row is changed in place, so the resultData written at the end
                        // already holds the labelled values and documents.
                        for( int r = 0; r < results.length(); r++ ) {
                            JSONObject row = results.getJSONObject(r);

                            // wrap each projected value together with its field name
                            for( SearchFieldType field : fields ) {
                                try {
                                    // row.get throws JSONException for an absent key; that field
                                    // is then left out of this row. A present value, e.g. {"f1":5}
                                    // with name "Age", becomes {"f1":{"value":5,"name":"Age"}}.
                                    Object value = row.get(field.id);
                                    row.put(field.id, new JSONObject().put("value", value).put("name", field.name));
                                } catch( JSONException e_ ) {
                                    // field not present in this row
                                }
                            }

                            // attach the documents of the latest submission of this instance
                            String instanceId = row.optString("instanceid");
                            // The latest submission of the row's instance supplies the documents;
                            // rows without a submission get no submissionDocuments entry.
                            if( instanceId != null ) {
                                FormSubmission submission = formSubmissionService.findLatestByFormId(instanceId);
                                if( submission != null ) {
                                    // A flow type, when present, takes priority over the form type
                                    // for both the path segment and the id, e.g.
                                    // "/tn/T/u/U/app/A/flowtype/F/document/".
                                    String fType = "/formtype/";
                                    if( flowType != null ) {
                                        fType = "/flowtype/";
                                    }
                                    String containerPath = "/tn/" + tenant.getId() + "/u/" + user.getUuid() + "/app/"
                                                           + app.getId() + fType
                                                           + (flowType != null ? flowType.getId() : formType.getId()) + "/document/";
                                    // The internal URL uses the "obvefen:" scheme with the context
                                    // and servlet path. The external URL is built from the
                                    // request.
                                    String docBaseObvefen = "obvefen:/" + request.getContextPath()
                                                           + request.getServletPath() + containerPath;
                                    // The external base comes from the current request, so its
                                    // host and scheme follow how the client reached the server.
                                    String docBaseExternal = ApplicationContainer.generateUrl(request, containerPath);
                                    JSONObject jDocuments = new JSONObject();
                                    // The object is attached before it is filled; later puts on
                                    // jDocuments are visible through the row because the same
                                    // reference is stored.
                                    row.put("submissionDocuments", jDocuments);
                                    for( DocumentSubmission ds : submission.getDocuments() ) {
                                        JSONObject docJson = new JSONObject();
                                        String name = ds.getName();
                                        // mimeType is set only when the content type has
                                        // parameters, e.g. "text/xml; filename=a.xml" gives
                                        // "text/xml"; a bare "text/xml" gives no mimeType.
                                        if( ds.getContentType() != null ) {
                                            if( ds.getContentType().indexOf(';') >= 0 ) {
                                                docJson.put("mimeType",
                                                            ds.getContentType().substring(0, ds.getContentType().indexOf(';')));
                                            }
                                            // Documents are keyed by name and put overwrites equal
                                            // keys, so attachments append their index parameter,
                                            // e.g. "photo" with index 2 becomes "photo_2", keeping
                                            // several attachments apart.
                                            if( ds instanceof AttachmentSubmission ) {
                                                String index = MimeUtil.getContentTypeParameter(ds.getContentType(), "index", null);
                                                if( index != null ) {
                                                    name = name + "_" + index;
                                                }
                                            }
                                        }
                                        // The content type parameters are read even when the
                                        // content type is null.
                                        String filename = MimeUtil.getContentTypeParameter(ds.getContentType(), "filename", null);
                                        if( filename != null ) {
                                            docJson.put("filename", filename);
                                        }
                                        String targetNamespace = MimeUtil.getContentTypeParameter(ds.getContentType(), "target-namespace", null);
                                        if( targetNamespace != null ) {
                                            // The target-namespace parameter is stored URL-encoded
                                            // in the content type and is decoded as UTF-8 here.
                                            docJson.put("targetNamespace", URLDecoder.decode(targetNamespace, "UTF8"));
                                        }
                                        // Both URLs are the container base plus the document id,
                                        // so internal and external forms point at the same
                                        // document.
                                        docJson.put("internalUrl", docBaseObvefen + ds.getId());
                                        docJson.put("externalUrl", docBaseExternal + ds.getId());
                                        jDocuments.put(name, docJson);
                                    }
                                }
                            }
                        }
                        // Writes the whole DAO result, including count and the rows changed above.
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(resultData.toString().getBytes("utf-8"));
                    }
                } catch( Exception e_ ) {
                    // Any failure above is logged and answered with {"results":[],"count":0};
                    // errors while writing that fallback are ignored, since nothing more can be
                    // sent.
                    LOGGER.error("Unexpected problem while querying submissions, details: ", e_);
                    JSONObject noResults = new JSONObject();
                    try {
                    	noResults.put("results", new JSONArray());
                    	noResults.put("count", 0);
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(noResults.toString().getBytes("utf-8"));
                    } catch( Exception e2_ ) {
                       //NOP
                    }
                }
            }
        });

    }
    
}
