/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.property;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.emf.teneo.hibernate.mapping.identifier.IdentifierCacheHandler;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor of the synthetic id of a class without id attribute; the id is kept by the current
 * IdentifierCacheHandler.
 */
public class IdentifierPropertyHandler implements PropertyAccessor, Getter, Setter {

  private static final long serialVersionUID = 1L;

  public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
    return this;
  }

  public Object get(Object owner) throws HibernateException {
    return IdentifierCacheHandler.getInstance().getID(owner);
  }

  @SuppressWarnings("rawtypes")
  public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
    return get(owner);
  }

  public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
    IdentifierCacheHandler.getInstance().setID(target, value);
  }

  public Member getMember() {
    return null;
  }

  @SuppressWarnings("rawtypes")
  public Class getReturnType() {
    return Long.class;
  }

  public String getMethodName() {
    return null;
  }

  public Method getMethod() {
    return null;
  }
}
