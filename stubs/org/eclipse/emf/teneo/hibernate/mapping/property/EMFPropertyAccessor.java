/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.teneo.hibernate.HbContext;
import org.hibernate.PropertyNotFoundException;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * The property accessor named in the generated mapping (access="..."). Hibernate creates it by
 * class name, so it finds the EClass of the mapped class in a registry filled by the data store
 * and lets the data store's HbContext create the accessor of the feature.
 */
public class EMFPropertyAccessor implements PropertyAccessor {

  /** Name of the synthetic id property of classes without id attribute. */
  public static final String SYNTHETIC_ID = "e_id";

  private static final Map<Class<?>, Object[]> REGISTRY = new ConcurrentHashMap<Class<?>, Object[]>();

  /** Registers the EClass and context of a mapped (implementation) class. */
  public static void register(Class<?> mappedClass, EClass eClass, HbContext context) {
    REGISTRY.put(mappedClass, new Object[] { eClass, context });
  }

  public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return accessor(theClass, propertyName).getGetter(theClass, propertyName);
  }

  public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return accessor(theClass, propertyName).getSetter(theClass, propertyName);
  }

  private static PropertyAccessor accessor(Class<?> theClass, String propertyName) {
    Object[] entry = null;
    for (Class<?> c = theClass; c != null && entry == null; c = c.getSuperclass()) {
      entry = REGISTRY.get(c);
    }
    if (entry == null) {
      throw new PropertyNotFoundException("No EClass registered for " + theClass.getName());
    }
    final EClass eClass = (EClass) entry[0];
    final HbContext context = (HbContext) entry[1];
    final EStructuralFeature f = eClass.getEStructuralFeature(propertyName);
    if (f == null) {
      if (SYNTHETIC_ID.equals(propertyName)) {
        return context.createIdentifierAccessor(eClass);
      }
      throw new PropertyNotFoundException("No feature " + propertyName + " in " + eClass.getName());
    }
    if (f.isMany()) {
      return context.createEListAccessor(f);
    }
    if (f instanceof EAttribute) {
      return context.createEAttributeAccessor((EAttribute) f);
    }
    return context.createEReferenceAccessor((EReference) f);
  }
}
