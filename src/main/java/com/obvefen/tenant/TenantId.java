package com.obvefen.tenant;

import java.io.Serializable;

/**
 * The id of the tenant a thread is working for (see {@link TenantScope}). Two ids are equal when
 * their tenant ids are equal.
 */
public class TenantId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public TenantId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TenantId)) {
            return false;
        }
        String other = ((TenantId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
