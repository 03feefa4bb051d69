/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.identifier;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the database id (and version) of objects whose class has no id attribute: the mapping
 * gives such classes a synthetic id property that is read and written through the current
 * instance. The default instance keeps them in weak identity maps; setInstance replaces it.
 */
public class IdentifierCacheHandler {

  private static IdentifierCacheHandler instance = new IdentifierCacheHandler();

  public static IdentifierCacheHandler getInstance() {
    return instance;
  }

  public static void setInstance(IdentifierCacheHandler handler) {
    instance = handler;
  }

  private final Map<Object, Object> ids = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

  private final Map<Object, Object> versions = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

  public Object getID(Object obj) {
    return ids.get(obj);
  }

  public void setID(Object obj, Object id) {
    if (id == null) {
      ids.remove(obj);
    } else {
      ids.put(obj, id);
    }
  }

  public Object getVersion(Object obj) {
    return versions.get(obj);
  }

  public void setVersion(Object obj, Object version) {
    if (version == null) {
      versions.remove(obj);
    } else {
      versions.put(obj, version);
    }
  }
}
