/*
 * Caches a Space by handing both writing and reading to an EObjectMarshaller built for the Space
 * class.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.forms.space.Space;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.EObjectMarshaller;
import com.galranex.forms.storage.cache.impl.ValueHolderImpl;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class SpaceHolder extends ValueHolderImpl<Space, SpaceHolder> {

    public SpaceHolder() {
    }

    public SpaceHolder(Space value, Subject subject, Tenant t, User owner) {
        // Passes no external id to the base holder.
        super(value, null, subject, t , owner);
    }

    public Space getValue(User user) {
        return readValue((ValueHolder.Unmarshaller) new EObjectMarshaller(Space.class));
    }

    @Override
    public void marshall(SpaceHolder value, Space obj, ZipOutputStream os) throws IOException {
        // Writing and reading both use an EObjectMarshaller for Space, so the stored format
        // matches on both sides.
        new EObjectMarshaller(Space.class).marshall(value, obj, os);
    }


}
