/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor of a single-valued EReference. A container reference (the opposite of a
 * containment) is the object's eContainer, so setting it sets the container.
 */
public class EReferencePropertyHandler implements PropertyAccessor, Getter, Setter {

  private static final long serialVersionUID = 1L;

  private final EReference eReference;

  public EReferencePropertyHandler(EReference eReference) {
    this.eReference = eReference;
  }

  public EReference getEReference() {
    return eReference;
  }

  public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Object get(Object owner) throws HibernateException {
    return ((EObject) owner).eGet(eReference, false);
  }

  @SuppressWarnings("rawtypes")
  public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
    return get(owner);
  }

  public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
    final EObject owner = (EObject) target;
    if (eReference.isContainer()) {
      if (value != null) {
        FeatureValues.setContainer(owner, (EObject) value, eReference.getEOpposite());
      } else if (owner.eContainer() != null
          && ((InternalEObject) owner).eContainerFeatureID() == owner.eClass().getFeatureID(eReference)) {
        ((InternalEObject) owner).eBasicSetContainer(null, -1, null);
      }
      return;
    }
    FeatureValues.rawSet(owner, eReference, value);
  }

  public Member getMember() {
    return getMethod();
  }

  @SuppressWarnings("rawtypes")
  public Class getReturnType() {
    final Class<?> c = eReference.getEReferenceType().getInstanceClass();
    return c != null ? c : EObject.class;
  }

  public String getMethodName() {
    return null;
  }

  public Method getMethod() {
    return null;
  }
}
