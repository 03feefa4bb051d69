/*
 * Caches a flow being edited, stored against its flow type together with an external id, subject,
 * tenant, owner and application. The flow type is resolved from the application by the stored type
 * id rather than being kept in the holder.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.TypedHolderImpl;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FlowTypeHolder extends TypedHolderImpl<Flow, FlowType, FlowTypeHolder> {

    /**
     * Lets the holder be created empty before the superclass fills its state.
     */
    public FlowTypeHolder() {
    }

    public FlowTypeHolder(Flow editingFlow, String extId, FlowType type, Subject subject, Tenant t, User owner, Application app) {
        // The stored version comes from the type's version as an int, so the type and its version
        // must be non-null.
        super(editingFlow, extId, type, type.getVersion().intValue(), subject, t, owner, app);
    }

    @Override
    public Flow getValue(final Application app) {
        return readValue(new ValueHolder.Unmarshaller<Flow, FlowTypeHolder>() {
            @Override
            public Flow unmarshal(FlowTypeHolder entry, ZipInputStream is) throws IOException {
                return null;
            }
        });
    }

    @Override
    public FlowType getType(final Application app) {
        // A null application gives null rather than a lookup.
        if (app == null) return null;
        return FormsService.getFlowType(app, getTypeId());
    }

    @Override
    public void marshall(FlowTypeHolder entry, Flow value, ZipOutputStream os) throws IOException {
    }

}
