/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a user replace a default implementation class (an extension point, named by the class
 * name of the default) by a subclass of it.
 */
public class ExtensionManager {

  private final Map<String, String> extensions = new HashMap<String, String>();

  /** Registers className as the implementation of the extension point point (a class name). */
  public synchronized void registerExtension(String point, String className) {
    extensions.put(point, className);
  }

  /** Creates the registered implementation of defaultClass, or defaultClass itself. */
  public synchronized <T> T getExtension(Class<T> defaultClass) {
    final String className = extensions.containsKey(defaultClass.getName())
        ? extensions.get(defaultClass.getName()) : defaultClass.getName();
    try {
      final ClassLoader cl = Thread.currentThread().getContextClassLoader() != null
          ? Thread.currentThread().getContextClassLoader() : defaultClass.getClassLoader();
      Class<?> cls;
      try {
        cls = Class.forName(className, true, cl);
      } catch (ClassNotFoundException e) {
        cls = Class.forName(className, true, defaultClass.getClassLoader());
      }
      return defaultClass.cast(cls.getConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create extension " + className + " for " + defaultClass.getName(), e);
    }
  }
}
