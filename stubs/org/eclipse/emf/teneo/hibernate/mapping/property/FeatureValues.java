/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Reads and writes the stored value of a feature without EMF's inverse handling and
 * notifications: values that Hibernate loads are already consistent on both ends, since both
 * ends of an opposite pair are mapped.
 */
public final class FeatureValues {

  private static final Map<Class<?>, Integer> STATIC_COUNTS = new ConcurrentHashMap<Class<?>, Integer>();

  private FeatureValues() {
  }

  /** The stored value (null when never set); many-valued features give their list. */
  public static Object rawGet(EObject owner, EStructuralFeature f) {
    if (owner instanceof MinimalEObjectImpl) {
      return ((MinimalEObjectImpl) owner).dynamicGet(dynamicIndex(owner, f));
    }
    return owner.eGet(f, false);
  }

  /** Stores value as the feature's value as is. */
  public static void rawSet(EObject owner, EStructuralFeature f, Object value) {
    if (owner instanceof MinimalEObjectImpl) {
      final MinimalEObjectImpl o = (MinimalEObjectImpl) owner;
      final int index = dynamicIndex(owner, f);
      if (value == null) {
        o.dynamicUnset(index);
      } else {
        o.dynamicSet(index, value);
      }
      return;
    }
    owner.eSet(f, value);
  }

  /** Makes container the container of child through the containment (or container) feature. */
  public static void setContainer(EObject child, EObject container, EReference containment) {
    final InternalEObject c = (InternalEObject) child;
    final int featureId = containment.getEOpposite() != null
        ? child.eClass().getFeatureID(containment.getEOpposite())
        : InternalEObject.EOPPOSITE_FEATURE_BASE - container.eClass().getFeatureID(containment);
    if (c.eInternalContainer() != container || c.eContainerFeatureID() != featureId) {
      c.eBasicSetContainer((InternalEObject) container, featureId, null);
    }
  }

  private static int dynamicIndex(EObject owner, EStructuralFeature f) {
    final int id = owner.eClass().getFeatureID(f);
    if (id < 0) {
      throw new IllegalArgumentException(f.getName() + " is not a feature of " + owner.eClass().getName());
    }
    return id - staticFeatureCount(owner);
  }

  private static int staticFeatureCount(EObject owner) {
    Integer count = STATIC_COUNTS.get(owner.getClass());
    if (count == null) {
      try {
        final Method m = BasicEObjectImpl.class.getDeclaredMethod("eStaticFeatureCount");
        m.setAccessible(true);
        count = (Integer) m.invoke(owner);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      STATIC_COUNTS.put(owner.getClass(), count);
    }
    return count;
  }
}
