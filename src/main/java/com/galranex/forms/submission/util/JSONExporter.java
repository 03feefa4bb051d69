/*
 * Turns a list of form submissions into one JSON document written to an output stream. The
 * document holds an "items" array of row objects, an optional "totalCount", and, on refresh
 * requests, a "metaData" block describing columns, sort order and query parameters. export first
 * builds one shared column array from the form types of the submissions, then builds every row
 * against that array. Each row is seeded with an empty string per column and filled through
 * exportSubmission(JSONObject, String, Object), which writes only keys already present, so the
 * column list decides which values appear. Control-level methods walk nested groups recursively
 * and hold repeating controls as arrays.
 */
package com.galranex.forms.submission.util;

import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.GroupControlSubmission;
import com.galranex.forms.submission.instance.SubmissionPackage;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.GroupControlSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypePackage;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.SubmissionResource;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class exports a collection of form submissions to JSON
 */
public class JSONExporter extends SubmissionExporter {
    /**
     * Column names come from the feature names in SubmissionPackage.eINSTANCE, so they follow the
     * model's attribute names; the same strings key both the column metadata and the row objects.
     */
    public static final String COL_ID = SubmissionPackage.eINSTANCE.getFormSubmission_Id().getName();
    public static final String COL_CREATED_DATE = SubmissionPackage.eINSTANCE.getFormSubmission_Created().getName();
    public static final String COL_SUBMITTED_DATE = SubmissionPackage.eINSTANCE.getFormSubmission_SubmittedDate().getName();
    public static final String COL_ERROR = SubmissionPackage.eINSTANCE.getFormSubmission_Error().getName();
    public static final String COL_ERROR_DESCRIPTION = SubmissionPackage.eINSTANCE.getFormSubmission_ErrorDescription().getName();
    public static final String COL_FORM_ID = SubmissionPackage.eINSTANCE.getFormSubmission_FormId().getName();
    public static final String COL_REVISION = SubmissionPackage.eINSTANCE.getFormSubmission_Revision().getName();
    public static final String COL_SUBMITTER_ID = SubmissionPackage.eINSTANCE.getFormSubmission_SubmitterId().getName();
    public static final String COL_SUBMITTER_NAME = SubmissionPackage.eINSTANCE.getFormSubmission_SubmitterInfo().getName();
    public static final String COL_SUBMITTER_IP = SubmissionPackage.eINSTANCE.getFormSubmission_SubmitterIp().getName();
    /**
     * Literal name for a value with no model feature, the submission link; COL_AGE below is
     * likewise a computed value.
     */
    public static final String COL_URL = "url";
    public static final String COL_STATE = SubmissionPackage.eINSTANCE.getFormSubmission_State().getName();
    public static final String COL_LOCK_DATE = SubmissionPackage.eINSTANCE.getFormSubmission_LockDate().getName();
    public static final String COL_LOCK_USER_IDENTIFIER = SubmissionPackage.eINSTANCE.getFormSubmission_LockUserIdentifier().getName();
    public static final String COL_LOCK_USER_NAME = SubmissionPackage.eINSTANCE.getFormSubmission_LockUserInfo().getName();
    public static final String COL_AGE = "age";
    /**
     * Form type columns take their names from SubmissionTypePackage instead.
     */
    public static final String COL_FORMTYPE_ID = SubmissionTypePackage.eINSTANCE.getFormSubmissionType_FormTypeId().getName();
    public static final String COL_FORMTYPE_NAME = SubmissionTypePackage.eINSTANCE.getFormSubmissionType_Name().getName();
    public static final String COL_FORMTYPE_VERSION = SubmissionTypePackage.eINSTANCE.getFormSubmissionType_FormTypeVersion().getName();
    public static final String COL_FORMTYPE_DESCRIPTION = SubmissionTypePackage.eINSTANCE.getFormSubmissionType_Description().getName();
    public static final String COL_OWNER_ID = SubmissionTypePackage.eINSTANCE.getFormSubmissionType_OwnerId().getName();


    /**
     * Formats the lock, submitted and created dates in each row; SimpleDateFormat keeps mutable
     * state, so one exporter should not format on several threads at once.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Charset name for the output bytes; null falls back to the platform default charset.
     */
    private String encoding;

    public JSONExporter(SimpleDateFormat formatter, String enc) {
        dateFormatter = formatter;
        encoding = enc;
    }

    /**
     * Builds the column array, then one row per submission in list order, then the metadata block,
     * and writes the whole document with one write call; a JSONException is wrapped in a plain
     * Exception.
     */
    public void export(HttpServletRequest req,Application app, List<FormSubmission> submissions, QueryParameters params, Long total, OutputStream os) throws Exception {
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", COL_ID);
            JSONArray fields = null;
            JSONArray items = new JSONArray();

            // Column pass: one metadata call per form type and version group, using the first
            // submission of the group as the source of the type.
            Map<String, Map<Integer, List<FormSubmission>>> byFormTypeId = groupByTypeByVersion(submissions);
            for (String formTypeId : byFormTypeId.keySet()) {
                Map<Integer, List<FormSubmission>> byVersion = byFormTypeId.get(formTypeId);
                if (byVersion != null && !byVersion.isEmpty()) {
                    for (Integer version : byVersion.keySet()) {
                        List<FormSubmission> fss = byVersion.get(version);
                        if (fss != null && !fss.isEmpty()) {
                            if (fields == null) {
                                // The first non-empty group creates the array with all base
                                // columns plus its key columns; each later group only appends key
                                // columns not yet present, e.g. types keyed by Region and by
                                // Region and Code end with key_Region and key_Code once each.
                                fields = exportMetadata(fss.get(0).getFormType());
                            } else {
                                exportMetadata(fields, fss.get(0).getFormType());
                            }
                        }
                    }
                }
            }

            // Every row is built against the same fields array, so a row carries the key columns
            // of every type, left as "" where its own type lacks them; the application owner is
            // passed as the user for the URL and tenant checks.
            for (FormSubmission fss : submissions)
                items.put(exportSubmission(req, app.getOwner(), app, fields, params.from, params.to, fss.getFormType(), fss));

            // With no submissions the column array is rebuilt with base columns only, since there
            // is no type to supply key columns.
            if (submissions.size() == 0) {
                // no submissions to export, only metadata
                fields = exportMetadata(null);
            }

            JSONObject metadata = new JSONObject();
            metadata.put("id", COL_ID);
            JSONObject p = new JSONObject();
            // Query parameters are echoed back so the client can reissue the same query.
            p.put("ftid", params.ftid);
            p.put("ftver", params.ftver);
            p.put("fname", params.fname);
            metadata.put("params", p);

            metadata.put("totalProperty", "totalCount");
            metadata.put("autoExpandColumn", COL_FORMTYPE_NAME);

            // Stays an empty object when no order is given, but is always present in the metadata.
            JSONObject sortInfo = new JSONObject();
            if (params.order != null) {
                sortInfo.put("field", params.order.getField());
                sortInfo.put("direction", params.order.isAscending() ? "ASC" : "DESC");
            }
            metadata.put("sortInfo", sortInfo);

            if (total != null)
                metadata.put("totalProperty", "totalCount");

            // Points the client at the "items" key written below, just as totalProperty points at
            // "totalCount".
            metadata.put("root", "items");
            metadata.put("fields", fields);

            // write out to client
            json.put("items", items);
            if (total != null)
                json.put("totalCount", total);
            // Metadata is sent only on refresh requests; otherwise only rows and the count are
            // written.
            if (params.refresh)
                json.put("metaData", metadata);
            if (encoding != null)
                os.write(json.toString().getBytes(encoding));
            else
                os.write(json.toString().getBytes());
        } catch (JSONException e) {
            throw new Exception(e);
        }
    }

    /**
     * Adds the key columns of another form type to an existing array, skipping names already
     * there.
     */
    public void exportMetadata(JSONArray meta, FormSubmissionType fst) throws JSONException {
        // metadata for specific form
        exportMetadataKeys(fst, meta);
    }

    /**
     * Builds columns in a fixed order: hidden url, error flag and description, identity columns,
     * form type columns, status and lock columns, submitter columns, then the type's keys. The
     * first boolean argument is show; error description, form type id, owner id and description
     * are hidden.
     */
    public JSONArray exportMetadata(FormSubmissionType fst) throws JSONException {
        JSONArray meta = new JSONArray();

        // url column used internally - not shown to client
        meta.put(exportColumn(false, COL_URL, "string", null, false, false));

        // Error columns
        meta.put(exportColumn(true, COL_ERROR, "string", null, "Err", 50, true, null, false, false));
        meta.put(exportColumn(false, COL_ERROR_DESCRIPTION, "string", null, false, true));

        meta.put(exportColumn(false, COL_ID, "string", null, "Submission Id", 220, true, false, false, false));
        meta.put(exportColumn(false, COL_FORM_ID, "string", null, "Form Id", 220, true, false, false, false));
        meta.put(exportColumn(false, COL_REVISION, "string", null, "Rev.", 60, true, null, false, true));
        meta.put(exportColumn(false, COL_FORMTYPE_ID, "string", null, false, true));

        meta.put(exportColumn(false, COL_OWNER_ID, "string", null, false, true));
        meta.put(exportColumn(false, COL_FORMTYPE_NAME, "string", null, "Form Name", null, true, null, false, false));
        meta.put(exportColumn(false, COL_FORMTYPE_VERSION, "string", null, "Form Ver.", 85, true, null, false, true));
        meta.put(exportColumn(false, COL_FORMTYPE_DESCRIPTION, "string", null, false, true));

        // submission status columns
        meta.put(exportColumn(true, COL_SUBMITTED_DATE, "date", "Y-m-d\\TH:i:s", "Submitted", 120, true, true, false, true));
        // Date columns carry a client-side parse pattern that has to match the text dateFormatter
        // writes into each row.
        meta.put(exportColumn(false, COL_CREATED_DATE, "date", "Y-m-d\\TH:i:s", "Started", 120, true, true, false, true));
        meta.put(exportColumn(true, COL_STATE, "string", null, "State", 90, true, true, false, true));
        meta.put(exportColumn(true, COL_AGE, "string", null, "Age/Duration", 120, true, true, false, true));

        // Lock attributes
        meta.put(exportColumn(true, COL_LOCK_USER_IDENTIFIER, "string", null, "Lock User ID", 120, true, true, false, true));
        meta.put(exportColumn(false, COL_LOCK_USER_NAME, "string", null, "Lock User Name", 120, true, true, false, true));
        meta.put(exportColumn(true, COL_LOCK_DATE, "date", "Y-m-d\\TH:i:s", "Lock Date", 120, true, true, false, true));

        // submission originator
        meta.put(exportColumn(false, COL_SUBMITTER_ID, "string", null, "Submitter ID", null, true, null, false, true));
        meta.put(exportColumn(false, COL_SUBMITTER_NAME, "string", null, "Submitter Name", null, true, null, false, true));
        meta.put(exportColumn(false, COL_SUBMITTER_IP, "string", null, "IP Address", null, true, null, false, true));

        // Keys
        exportMetadataKeys(fst, meta);

        return meta;
    }

    /**
     * A null type adds nothing, which the empty-submission path relies on.
     */
    private void exportMetadataKeys(FormSubmissionType fst, JSONArray meta) throws JSONException {
        if (fst == null)
            return;

        // key columns are named key_XXX and appended only once
        String key1Name = null;
        String key2Name = null;
        String key3Name = null;
        String key4Name = null;
        String key5Name = null;
        if (fst.getKey1Name() != null) {
            // Key labels become column names by prefixing key_ and dropping dots, e.g. label
            // Order.No gives key_OrderNo, while the header keeps the raw label.
            key1Name = getName("key_" + fst.getKey1Name());
            // The duplicate check keeps one column per name when several types share a key label.
            if (!hasColumn(key1Name, meta))
                meta.put(exportColumn(true, key1Name, "string", null, fst.getKey1Name(), null, true, null, false, true));
        }
        if (fst.getKey2Name() != null) {
            key2Name = getName("key_" + fst.getKey2Name());
            if (!hasColumn(key2Name, meta))
                meta.put(exportColumn(true, key2Name, "string", null, fst.getKey2Name(), null, true, null, false, true));
        }
        if (fst.getKey3Name() != null) {
            key3Name = getName("key_" + fst.getKey3Name());
            if (!hasColumn(key3Name, meta))
                meta.put(exportColumn(true, key3Name, "string", null, fst.getKey3Name(), null, true, null, false, true));
        }
        if (fst.getKey4Name() != null) {
            key4Name = getName("key_" + fst.getKey4Name());
            if (!hasColumn(key4Name, meta))
                meta.put(exportColumn(true, key4Name, "string", null, fst.getKey4Name(), null, true, null, false, true));
        }
        if (fst.getKey5Name() != null) {
            key5Name = getName("key_" + fst.getKey5Name());
            if (!hasColumn(key5Name, meta))
                meta.put(exportColumn(true, key5Name, "string", null, fst.getKey5Name(), null, true, null, false, true));
        }
    }

    /**
     * Adds one column per leaf control, walking group children recursively; groups themselves get
     * no column.
     */
    public void exportMetadata(JSONArray items, ControlSubmissionType cst, boolean isRepeating) throws JSONException {
        if (cst.isRepeating()) {
            if (cst instanceof GroupControlSubmissionType) {
                // iterate over group control's children
                GroupControlSubmissionType gcst = (GroupControlSubmissionType) cst;
                // Children receive this group's own repeating flag, so a leaf is marked repeating
                // when it or the group directly above it repeats.
                for (ControlSubmissionType current : gcst.getControlTypes())
                    exportMetadata(items, current, cst.isRepeating());
            } else {
                // Repeating leaves get no type attribute, since their row value is an array;
                // non-repeating leaves below are typed as string.
                if (!hasColumn(getName(cst), items))
                    items.put(exportColumn(true, getName(cst), null, null, cst.getLabel(), null, true, null, cst.isRepeating() || isRepeating, true));
            }
        } else {
            if (cst instanceof GroupControlSubmissionType) {
                // iterate over group control's children
                GroupControlSubmissionType gcst = (GroupControlSubmissionType) cst;
                for (ControlSubmissionType current : gcst.getControlTypes())
                    exportMetadata(items, current, cst.isRepeating());
            } else {
                if (!hasColumn(getName(cst), items)) {
                    items.put(exportColumn(true, getName(cst), "string", null, cst.getLabel(), null, true, null, cst.isRepeating() || isRepeating, true));
                }
            }
        }
    }

    /**
     * Linear scan by the "name" attribute; every element must be a JSONObject or the cast fails,
     * and a null name throws.
     */
    private boolean hasColumn(String name, JSONArray arr) throws JSONException {
        JSONObject obj = null;
        for (int i = 0; i < arr.length(); i++) {
            obj = (JSONObject) arr.get(i);
            if (name.equals(obj.optString("name")))
                return true;
        }
        return false;
    }

    /**
     * Short form for columns without header, width, sortable or resizable settings; those
     * attributes are left out of the column.
     */
    public JSONObject exportColumn(boolean show, String name, String type, String dateFormat, boolean repeating, boolean truncate) throws JSONException {
        return exportColumn(show, name, type, dateFormat, null, null, null, null, repeating, truncate);
    }

    /**
     * Null optional arguments are omitted from the column object instead of being written as null;
     * the header is passed through FormsUtil.removeXMLTags first.
     */
    public JSONObject exportColumn(boolean show, String name, String type, String dateFormat, String header, Integer width, Boolean sortable, Boolean resizable, boolean repeating, boolean truncate) throws JSONException {
        header = FormsUtil.removeXMLTags(header);
        JSONObject column = new JSONObject();
        column.put("name", name);
        if (type != null)
            column.put("type", type);
        column.put("header", header);
        if (width != null)
            column.put("width", width);
        if (sortable != null) {
            column.put("sortable", sortable);
        }
        if (resizable != null)
            column.put("resizable", resizable);

        // specific to date columns
        if (dateFormat != null)
            column.put("dateFormat", dateFormat);

        // is the column displayed in the UI?
        if (!show)
            column.put("hidden", true);

        // is the column associated with a repeating control in the form?
        if (repeating)
            column.put("repeating", true);
        // Written for every column, unlike hidden and repeating, which appear only when true and
        // are otherwise absent rather than false.
        column.put("truncate", truncate);
        return column;
    }

    /**
     * Fills one row object: seeded with every column name, then overwritten field by field, so
     * values whose names are not in fields are dropped. Needs non-null fields and user.
     */
    public JSONObject exportSubmission(HttpServletRequest req, User user, Application app, JSONArray fields, Date from, Date to, FormSubmissionType fst, FormSubmission fs) throws JSONException {
        // blank data -- every column starts as an empty string
        JSONObject sJson = new JSONObject();
        // Seeding is what lets the later writes take effect, since they only replace keys already
        // present.
        for (int i = 0; i < fields.length(); i++) {
            if (fields.get(i) instanceof JSONObject)
                sJson.put(fields.getJSONObject(i).getString("name"), "");
            else
                sJson.put(fields.getJSONObject(i).getString("name"), "");
        }
        // submission values
        exportSubmission(sJson, COL_ID, fs.getId());
        exportSubmission(sJson, COL_FORM_ID, fs.getFormId());
        exportSubmission(sJson, COL_REVISION, fs.getRevision());
        exportSubmission(sJson, COL_STATE, fs.getState());
        // A missing lock date becomes "" instead of a formatted value.
        exportSubmission(sJson, COL_LOCK_DATE, fs.getLockDate() != null ? dateFormatter.format(fs.getLockDate()) : "");
        exportSubmission(sJson, COL_LOCK_USER_IDENTIFIER, fs.getLockUserIdentifier());
        exportSubmission(sJson, COL_LOCK_USER_NAME, fs.getLockUserInfo());
        // The row URL is built from the form type id of fst and lands in the hidden url column.
        exportSubmission(sJson, COL_URL, SubmissionResource.getSubmissionUrl(req, user, app, fst.getFormTypeId(), fs));
        // submission type values
        if (fs.getFormType() != null) {
            exportSubmission(sJson, COL_FORMTYPE_ID, fs.getFormType().getFormTypeId());
            exportSubmission(sJson, COL_FORMTYPE_NAME, fs.getFormType().getName());
            exportSubmission(sJson, COL_FORMTYPE_VERSION, fs.getFormType().getFormTypeVersion());
            exportSubmission(sJson, COL_FORMTYPE_NAME, fs.getFormType().getName());
            exportSubmission(sJson, COL_FORMTYPE_DESCRIPTION, fs.getFormType().getDescription());
            exportSubmission(sJson, COL_OWNER_ID, fs.getFormType().getOwnerId());

            // Keys: only written when the key column exists
            String key1Name = null;
            String key2Name = null;
            String key3Name = null;
            String key4Name = null;
            String key5Name = null;
            // A key value is written only when a column with that key name exists in this row.
            if (fs.getFormType().getKey1Name() != null) {
                key1Name = getName("key_" + fst.getKey1Name());
                if (sJson.has(key1Name))
                    exportSubmission(sJson, key1Name, fs.getKey1Value());
            }
            if (fs.getFormType().getKey2Name() != null) {
                key2Name = getName("key_" + fst.getKey2Name());
                if (sJson.has(key2Name))
                    exportSubmission(sJson, key2Name, fs.getKey2Value());
            }
            if (fs.getFormType().getKey3Name() != null) {
                key3Name = getName("key_" + fst.getKey3Name());
                if (sJson.has(key3Name))
                    exportSubmission(sJson, key3Name, fs.getKey3Value());
            }
            if (fs.getFormType().getKey4Name() != null) {
                key4Name = getName("key_" + fst.getKey4Name());
                if (sJson.has(key4Name))
                    exportSubmission(sJson, key4Name, fs.getKey4Value());
            }
            if (fs.getFormType().getKey5Name() != null) {
                key5Name = getName("key_" + fst.getKey5Name());
                if (sJson.has(key5Name))
                    exportSubmission(sJson, key5Name, fs.getKey5Value());
            }
        }
        // submission status data
        if (fs.getError() != null && fs.getError())
            exportSubmission(sJson, COL_ERROR, "<span class='submission-err' title='Form submission failed : " + escapeAttribute(JSONObject.quote(fs.getErrorDescription())) + "'><span>Error</span></span>");
        else
            exportSubmission(sJson, COL_ERROR, "");
        // The visible error cell above is an HTML fragment whose description is JSON-quoted and
        // then escaped for the single-quoted title attribute; here the raw description goes into
        // its hidden column.
        exportSubmission(sJson, COL_ERROR_DESCRIPTION, fs.getErrorDescription());
        exportSubmission(sJson, COL_SUBMITTED_DATE, dateFormatter.format(fs.getSubmittedDate()));
        exportSubmission(sJson, COL_CREATED_DATE, fs.getCreated() != null ? dateFormatter.format(fs.getCreated()) : "");
        exportSubmission(sJson, COL_AGE, Long.toString(fs.getAgeOrDuration()));

        // submitter info
        String submitterId = null;
        // An empty or null submitter id is stored as "".
        if (fs.getSubmitterId() != null && fs.getSubmitterId().length() > 0) {
            submitterId = fs.getSubmitterId();
            // append the tenant when the submission belongs to another tenant
            if (!user.getTenant().getId().equals(fs.getTenantId())) {
                // Example: submitter u1 from tenant t2 seen by a user of tenant t1 shows as u1@t2;
                // a user of tenant t2 sees u1.
                submitterId += ("@" + fs.getTenantId());
            }
        }
        exportSubmission(sJson, COL_SUBMITTER_ID, submitterId);
        exportSubmission(sJson, COL_SUBMITTER_NAME, fs.getSubmitterInfo());
        exportSubmission(sJson, COL_SUBMITTER_IP, fs.getSubmitterIp());
        return sJson;
    }

    // escapes text placed inside a single-quoted HTML attribute
    private static String escapeAttribute(String value) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again, e.g. a'b gives a&#39;b, not a&amp;#39;b.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes a control's value into json: repeating controls append to an array under the control
     * name, and non-repeating groups flatten their children into the same object. Controls without
     * a type are skipped.
     */
    public void exportSubmission(JSONObject json, ControlSubmission cs) throws JSONException {
        if (cs.getControlType() == null)
            return;

        if (cs.getControlType().isRepeating()) {
            String name = getName(cs.getControlType());
            Object items = json.opt(name);
            // The instanceof test also replaces a "" placed by row seeding or seedKeys, turning it
            // into an array on first use.
            if (!(items instanceof JSONArray)) {
                items = new JSONArray();
                json.put(name, items);
            }
            if (cs instanceof GroupControlSubmission) {
                // create a new sub-JSON object
                JSONObject subJson = new JSONObject();
                // iterate over group control's children
                GroupControlSubmission gcs = (GroupControlSubmission) cs;

                // Children are seeded before being exported because exportSubmission only writes
                // existing keys; without this the sub-object stays empty. Example: a repeating
                // group Items with children qty and price appends one object holding both keys per
                // group instance.
                for (ControlSubmission current : gcs.getControls())
                    seedKeys(subJson, current);
                for (ControlSubmission current : gcs.getControls())
                    exportSubmission(subJson, current);
                ((JSONArray) items).put(subJson);
            } else
                ((JSONArray) items).put(getValue(cs));
        } else {
            // A non-repeating leaf lands only if its name is already a key, such as a seeded
            // column or a seedKeys entry.
            if (cs instanceof GroupControlSubmission) {
                // iterate over group control's children
                GroupControlSubmission gcs = (GroupControlSubmission) cs;
                for (ControlSubmission current : gcs.getControls())
                    exportSubmission(json, current);
            } else
                exportSubmission(json, getName(cs.getControlType()), getValue(cs));
        }
    }

    // adds an empty entry for each leaf under cs so its value can be written into json
    private void seedKeys(JSONObject json, ControlSubmission cs) throws JSONException {
        if (cs.getControlType() == null)
            return;
        // Non-repeating groups are flattened; repeating groups and leaves get one "" entry under
        // their own name.
        if (cs instanceof GroupControlSubmission && !cs.getControlType().isRepeating()) {
            for (ControlSubmission current : ((GroupControlSubmission) cs).getControls())
                seedKeys(json, current);
        } else if (!json.has(getName(cs.getControlType())))
            json.put(getName(cs.getControlType()), "");
    }

    /**
     * Reads the control's stored value unchanged.
     */
    private Object getValue(ControlSubmission cs) {
        return cs.getValue();
    }

    /**
     * Null becomes "" so the key stays; JSONObject.put with a null value would remove it.
     */
    public void exportSubmission(JSONObject item, String key, Object value) throws JSONException {
        // only columns already present in the item are written
        if (item.has(key))
            item.put(key, value != null ? value : "");
    }

    /**
     * Example: a.b.c becomes abc; key column names pass through here too.
     */
    public String getName(String name) {
        //convert the names with . to non dotted names
        if (name.contains("."))
            name = name.replace(".", "");
        return name;
    }

    /**
     * The label stands in when the control type has no name.
     */
    public String getName(ControlSubmissionType cst) {
        // use the label when there is no name
        String name = cst.getName();
        if (name == null)
            name = cst.getLabel();
        return getName(name);
    }
}
