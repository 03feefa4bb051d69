/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.teneo.hibernate.mapping.elist.PersistableEList;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor of a many-valued feature. The object's list becomes a PersistableEList whose
 * delegate is the list Hibernate reads and replaces by its own collection.
 */
public class EListPropertyHandler implements PropertyAccessor, Getter, Setter {

  private static final long serialVersionUID = 1L;

  private final EStructuralFeature feature;

  public EListPropertyHandler(EStructuralFeature feature) {
    this.feature = feature;
  }

  public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Object get(Object owner) throws HibernateException {
    final EObject o = (EObject) owner;
    final Object current = FeatureValues.rawGet(o, feature);
    if (current instanceof PersistableEList) {
      return ((PersistableEList) current).getDelegate();
    }
    final List<Object> elements = new ArrayList<Object>();
    if (current != null) {
      elements.addAll((List) current);
    }
    FeatureValues.rawSet(o, feature, new PersistableEList<Object>((InternalEObject) o, feature, elements));
    return elements;
  }

  @SuppressWarnings("rawtypes")
  public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
    return get(owner);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
    final EObject o = (EObject) target;
    final Object current = FeatureValues.rawGet(o, feature);
    if (current instanceof PersistableEList) {
      ((PersistableEList) current).setDelegate((List) value);
    } else {
      FeatureValues.rawSet(o, feature, new PersistableEList<Object>((InternalEObject) o, feature, (List) value));
    }
  }

  public Member getMember() {
    return null;
  }

  @SuppressWarnings("rawtypes")
  public Class getReturnType() {
    return List.class;
  }

  public String getMethodName() {
    return null;
  }

  public Method getMethod() {
    return null;
  }
}
