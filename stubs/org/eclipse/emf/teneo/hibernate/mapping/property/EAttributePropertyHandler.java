/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor of a single-valued EAttribute: reads with eGet (so unset primitives give their
 * default) and stores the loaded value as is.
 */
public class EAttributePropertyHandler implements PropertyAccessor, Getter, Setter {

  private static final long serialVersionUID = 1L;

  private final EAttribute eAttribute;

  public EAttributePropertyHandler(EAttribute eAttribute) {
    this.eAttribute = eAttribute;
  }

  public EAttribute getEAttribute() {
    return eAttribute;
  }

  public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Object get(Object owner) throws HibernateException {
    return ((EObject) owner).eGet(eAttribute);
  }

  @SuppressWarnings("rawtypes")
  public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
    return get(owner);
  }

  public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
    FeatureValues.rawSet((EObject) target, eAttribute, value);
  }

  public Member getMember() {
    return getMethod();
  }

  @SuppressWarnings("rawtypes")
  public Class getReturnType() {
    final Class<?> c = eAttribute.getEAttributeType().getInstanceClass();
    return c != null ? c : Object.class;
  }

  public String getMethodName() {
    return null;
  }

  public Method getMethod() {
    return null;
  }
}
