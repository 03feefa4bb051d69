/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Stores an EEnum value as its literal (HQL compares the literal, e.g. fs.state = 'SUBMITTED').
 * Parameters: epackage (the nsURI) and eenum (the EEnum's name).
 */
public class EEnumUserType implements UserType, ParameterizedType {

  private EEnum eEnum;

  private Class<?> returnedClass = Enumerator.class;

  public void setParameterValues(Properties parameters) {
    final EPackage p = EPackage.Registry.INSTANCE.getEPackage(parameters.getProperty("epackage"));
    if (p == null) {
      throw new HibernateException("Unknown EPackage " + parameters.getProperty("epackage"));
    }
    eEnum = (EEnum) p.getEClassifier(parameters.getProperty("eenum"));
    if (eEnum == null) {
      throw new HibernateException("Unknown EEnum " + parameters.getProperty("eenum"));
    }
    if (eEnum.getInstanceClass() != null) {
      returnedClass = eEnum.getInstanceClass();
    }
  }

  public int[] sqlTypes() {
    return new int[] { Types.VARCHAR };
  }

  @SuppressWarnings("rawtypes")
  public Class returnedClass() {
    return returnedClass;
  }

  public boolean equals(Object x, Object y) {
    return x == y || (x != null && x.equals(y));
  }

  public int hashCode(Object x) {
    return x.hashCode();
  }

  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
      throws SQLException {
    final String literal = rs.getString(names[0]);
    if (literal == null || rs.wasNull()) {
      return null;
    }
    final Object[] constants = returnedClass.getEnumConstants();
    if (constants != null) {
      for (Object c : constants) {
        if (c instanceof Enumerator && literal.equals(((Enumerator) c).getLiteral())) {
          return c;
        }
      }
    }
    final EEnumLiteral l = eEnum.getEEnumLiteralByLiteral(literal);
    if (l == null) {
      throw new HibernateException("No literal " + literal + " in " + eEnum.getName());
    }
    return l.getInstance();
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
      throws SQLException {
    if (value == null) {
      st.setNull(index, Types.VARCHAR);
    } else if (value instanceof Enumerator) {
      st.setString(index, ((Enumerator) value).getLiteral());
    } else {
      st.setString(index, value.toString());
    }
  }

  public Object deepCopy(Object value) {
    return value;
  }

  public boolean isMutable() {
    return false;
  }

  public Serializable disassemble(Object value) {
    return value == null ? null : ((Enumerator) value).getLiteral();
  }

  public Object assemble(Serializable cached, Object owner) {
    if (cached == null) {
      return null;
    }
    final Object[] constants = returnedClass.getEnumConstants();
    if (constants != null) {
      for (Object c : constants) {
        if (cached.equals(((Enumerator) c).getLiteral())) {
          return c;
        }
      }
    }
    return eEnum.getEEnumLiteralByLiteral((String) cached).getInstance();
  }

  public Object replace(Object original, Object target, Object owner) {
    return original;
  }
}
