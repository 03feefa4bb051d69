/*
 * Caches a flow instance with its flow type and keeps two extra strings about it: the submission
 * id and the id of the user holding its lock. Both getters read the live flow when one is held and
 * otherwise fall back to copies restored by readExternal, so a holder read back from a stream can
 * still report them. writeExternal and readExternal add these two strings after the superclass
 * state, in the same order, with an empty string standing for a missing value.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.type.DocumentTypeSet;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.util.FlowInstantiator;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.CollectionHelper;
import com.galranex.forms.storage.cache.impl.TypedHolderImpl;
import com.galranex.forms.storage.cache.impl.ValueHolderImpl;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.XMLCatalogAdapter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.xerces.util.XMLCatalogResolver;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowHolder extends TypedHolderImpl<Flow, FlowType, FlowHolder> {

    /**
     * Only set by readExternal; consulted only when no flow value is held.
     */
    private String submissionId;
    private String lockUserId;

    /**
     * Lets the holder be created empty so that readExternal can fill it.
     */
    public FlowHolder() {
    }

    /**
     * The version passed on is the type's version as an int, so the type and its version must both
     * be non-null.
     */
    public FlowHolder(Flow value, String extId, FlowType type, Subject subject, Tenant t, User owner, Application app) {
        super(value, extId,  type, type.getVersion().intValue(), subject, t, owner, app);
    }

    public String getSubmissionId() {
        if (getValue() != null) {
            return getValue().getSubmissionId();
        }
        return submissionId;
    }

    public String getLockUserId() {
        if (getValue() != null) {
            // The lock user is read through the configuration adapter of the held flow, viewed as
            // an Instance.
            return ConfigurationAdapter.get((Instance) getValue()).getLockUserIdentifier();
        }
        return lockUserId;
    }

    @Override
    public FlowType getType(final Application app) {
        // A null application yields null instead of a lookup; otherwise the type is found by the
        // stored type id.
        if (app == null) return null;
        return FormsService.getFlowType(app, getTypeId());
    }

    @Override
    public Flow getValue(final Application app) {
        return readValue(new ValueHolder.Unmarshaller<Flow, FlowHolder>() {
            @Override
            public Flow unmarshal(FlowHolder entry, ZipInputStream is) throws IOException {
                FlowType ft = app.getFlowType(FlowHolder.this.getTypeId());
                DocumentTypeSet docTypes = ft.getDocumentTypeSet();
                FlowInstantiator.newInstance(ft);
                ObjectInputStream ois = new ObjectInputStream(is);
                try {
                    // Load data if any
                    JSONObject data = null;
                    // The stream holds a UTF string of JSON data first, then a serialized list of
                    // entry parts, and they must be read in that order; an empty or malformed
                    // string leaves data null.
                    String dataStr = ois.readUTF();
                    if (dataStr != null && dataStr.length() > 0) {
                        try {
                            data = new JSONObject(dataStr);
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                    List<ValueHolderImpl.EntryPart> parts = (List<ValueHolderImpl.EntryPart>) ois.readObject();
                    // The resolver from the application's XML catalog is passed to
                    // CollectionHelper along with the parts and the flow type's document types.
                    XMLCatalogResolver resolver = XMLCatalogAdapter.get(app).getResolver();
                    CollectionHelper.getDocumentSet(parts, ft, docTypes, resolver);
                } catch (ClassNotFoundException ex) {
                    // unmarshal may only throw IOException, so a ClassNotFoundException from
                    // readObject is wrapped in one.
                    throw new IOException(ex);
                }
                return null;
            }
        });
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads must follow writeExternal's order: superclass state, then submission id, then lock
        // user id; an empty string, written in place of null, becomes null again.
        submissionId = in.readUTF();
        if (submissionId != null && submissionId.length() == 0) {
            submissionId = null;
        }
        lockUserId = in.readUTF();
        if (lockUserId != null && lockUserId.length() == 0) {
            lockUserId = null;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // writeUTF cannot take null, so a missing id is written as an empty string; for example, a
        // holder with no submission id writes "" and reads back null.
        out.writeUTF(getSubmissionId() != null ? getSubmissionId() : "");
        out.writeUTF(getLockUserId() != null ? getLockUserId() : "");
    }


    @Override
    public void marshall(FlowHolder entry, Flow value, ZipOutputStream os) throws IOException {
    }

    @Override
    protected StringBuilder toString(StringBuilder sb) {
         // Uses the getters, so a held flow's values take precedence over the restored copies.
         return super.toString(sb)
            .append(", submissionId=").append(getSubmissionId())
            .append(", lockUserId=").append(getLockUserId());
    }
    
}
