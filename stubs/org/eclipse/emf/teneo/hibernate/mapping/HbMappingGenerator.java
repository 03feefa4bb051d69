/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.teneo.hibernate.mapping.property.EMFPropertyAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the Hibernate (hbm.xml) mapping of the EClasses of some EPackages.
 * <ul>
 * <li>Every EClass that is not an interface is an entity named as the EClass (queries use these
 * names); its Java class is the generated implementation class, whose features are read and
 * written through {@link EMFPropertyAccessor}. Properties are named as the features.</li>
 * <li>A hierarchy is one table with a discriminator column (dtype, values the entity names),
 * or, with the TABLE_PER_CLASS strategy, one table per class (union-subclass). The strategy is
 * teneo.mapping.inheritance.&lt;root EClass&gt;, else teneo.mapping.inheritance, else
 * SINGLE_TABLE; DocumentSubmission defaults to TABLE_PER_CLASS because the program deletes
 * attachments by native SQL on their own table (attachmentsubmission).</li>
 * <li>The id is the class's id attribute (assigned by the program); a class without one gets a
 * generated synthetic id e_id kept by the IdentifierCacheHandler.</li>
 * <li>Table and column names are the class and feature names in lower case
 * (teneo.naming.sql_case_strategy: lowercase, uppercase or none), shortened to
 * teneo.naming.max_sql_name_length when set. A reference's foreign key column is
 * &lt;target class&gt;_&lt;reference&gt;_&lt;target id column&gt;, shared by both ends of an
 * opposite pair.</li>
 * <li>Many-valued features are lists: containment and opposite pairs by foreign key and index
 * column in the element table (the list end writes them), others through a join table;
 * many-valued attributes in a table of their own. Containment cascades (with orphan removal),
 * other references don't. Enumerations are stored as their literal, strings as
 * varchar(teneo.mapping.default_varchar_length, 255), blobs at the largest length. With
 * hibernate.globally_quoted_identifiers, column names are quoted like the table names.</li>
 * <li>Transient, volatile and derived features, and references to classes without entity,
 * are not stored.</li>
 * </ul>
 */
public class HbMappingGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(HbMappingGenerator.class);

  public static final String INHERITANCE = "teneo.mapping.inheritance";

  public static final String SQL_CASE_STRATEGY = "teneo.naming.sql_case_strategy";

  public static final String MAX_SQL_NAME_LENGTH = "teneo.naming.max_sql_name_length";

  public static final String DEFAULT_VARCHAR_LENGTH = "teneo.mapping.default_varchar_length";

  public static final String SINGLE_TABLE = "SINGLE_TABLE";

  public static final String TABLE_PER_CLASS = "TABLE_PER_CLASS";

  public static final String DISCRIMINATOR_COLUMN = "dtype";

  /** Strategies of hierarchies of this project that differ from SINGLE_TABLE. */
  private static final Map<String, String> DEFAULT_STRATEGIES = Collections.singletonMap("DocumentSubmission",
      TABLE_PER_CLASS);

  private static final String ACCESS = EMFPropertyAccessor.class.getName();

  private final Properties props;

  private final Map<EClass, Entity> entities = new LinkedHashMap<EClass, Entity>();

  private final Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();

  private final int varcharLength;

  private static class Entity {
    EClass eClass;
    Class<?> implClass;
    String name;
    Entity parent;
    final List<Entity> children = new ArrayList<Entity>();
  }

  public HbMappingGenerator(EPackage[] packages, Properties props) {
    this.props = props != null ? props : new Properties();
    this.varcharLength = Integer.parseInt(this.props.getProperty(DEFAULT_VARCHAR_LENGTH, "255"));
    final Set<String> names = new HashSet<String>();
    for (EPackage p : packages) {
      for (EClassifier c : p.getEClassifiers()) {
        if (!(c instanceof EClass) || ((EClass) c).isInterface()) {
          continue;
        }
        final Class<?> impl = implementationClass((EClass) c);
        if (impl == null) {
          LOG.warn("No implementation class for EClass {}; it is not mapped", c.getName());
          continue;
        }
        final Entity e = new Entity();
        e.eClass = (EClass) c;
        e.implClass = impl;
        // Entity names are the EClass names; a clash between packages is prefixed by the package.
        e.name = names.add(c.getName()) ? c.getName() : p.getNsPrefix() + "_" + c.getName();
        entities.put(e.eClass, e);
      }
    }
    for (Entity e : entities.values()) {
      for (EClass s : e.eClass.getESuperTypes()) {
        final Entity p = entities.get(s);
        if (p != null && p.implClass.isAssignableFrom(e.implClass)) {
          e.parent = p;
          p.children.add(e);
          break;
        }
      }
    }
  }

  /** The mapped implementation classes by EClass. */
  public Map<EClass, Class<?>> getMappedClasses() {
    final Map<EClass, Class<?>> result = new LinkedHashMap<EClass, Class<?>>();
    for (Entity e : entities.values()) {
      result.put(e.eClass, e.implClass);
    }
    return result;
  }

  /** The entity name of an EClass, or null when the EClass is not mapped. */
  public String getEntityName(EClass eClass) {
    final Entity e = entities.get(eClass);
    return e != null ? e.name : null;
  }

  public String generate() {
    final StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\"\n");
    sb.append("  \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">\n");
    sb.append("<hibernate-mapping auto-import=\"false\">\n");
    for (Entity e : entities.values()) {
      if (e.parent == null) {
        writeRoot(sb, e);
      }
    }
    sb.append("</hibernate-mapping>\n");
    String xml = sb.toString();
    // Hibernate quotes the tables of hbm mappings globally but not their columns: quote those here.
    if (Boolean.parseBoolean(props.getProperty("hibernate.globally_quoted_identifiers", "false"))) {
      xml = xml.replaceAll("(column=\"|<column name=\")([^\"`]+)\"", "$1`$2`\"");
    }
    return xml;
  }

  private void writeRoot(StringBuilder sb, Entity e) {
    final boolean single = !TABLE_PER_CLASS.equals(strategy(e));
    sb.append("  <class entity-name=\"").append(e.name).append("\" name=\"").append(e.implClass.getName())
        .append("\" table=\"").append(table(e)).append("\" lazy=\"false\"");
    if (e.eClass.isAbstract()) {
      sb.append(" abstract=\"true\"");
    }
    if (single) {
      sb.append(" discriminator-value=\"").append(e.name).append("\"");
    }
    sb.append(">\n");
    final EAttribute idAttribute = e.eClass.getEIDAttribute();
    if (idAttribute != null) {
      sb.append("    <id name=\"").append(idAttribute.getName()).append("\" access=\"").append(ACCESS)
          .append("\" type=\"").append(basicType(idAttribute.getEAttributeType())).append("\">");
      sb.append("<column name=\"").append(idColumn(e)).append("\"");
      if (idAttribute.getEAttributeType().getInstanceClass() == String.class) {
        sb.append(" length=\"").append(varcharLength).append("\"");
      }
      sb.append("/><generator class=\"assigned\"/></id>\n");
    } else {
      sb.append("    <id name=\"").append(EMFPropertyAccessor.SYNTHETIC_ID).append("\" access=\"").append(ACCESS)
          .append("\" type=\"long\" column=\"").append(idColumn(e)).append("\"><generator class=\"")
          .append(single ? "native" : "increment").append("\"/></id>\n");
    }
    used(table(e)).add(idColumn(e));
    if (single) {
      sb.append("    <discriminator column=\"").append(sqlName(DISCRIMINATOR_COLUMN))
          .append("\" type=\"string\" length=\"255\"/>\n");
      used(table(e)).add(sqlName(DISCRIMINATOR_COLUMN));
    }
    writeFeatures(sb, e, "    ");
    writeChildren(sb, e, single, "    ");
    sb.append("  </class>\n");
  }

  private void writeChildren(StringBuilder sb, Entity parent, boolean single, String indent) {
    for (Entity c : parent.children) {
      sb.append(indent).append(single ? "<subclass" : "<union-subclass").append(" entity-name=\"").append(c.name)
          .append("\" name=\"").append(c.implClass.getName()).append("\" lazy=\"false\"");
      if (c.eClass.isAbstract()) {
        sb.append(" abstract=\"true\"");
      }
      if (single) {
        sb.append(" discriminator-value=\"").append(c.name).append("\"");
      } else {
        sb.append(" table=\"").append(table(c)).append("\"");
      }
      sb.append(">\n");
      writeFeatures(sb, c, indent + "  ");
      writeChildren(sb, c, single, indent + "  ");
      sb.append(indent).append(single ? "</subclass>\n" : "</union-subclass>\n");
    }
  }

  private void writeFeatures(StringBuilder sb, Entity e, String indent) {
    final List<EStructuralFeature> inherited = e.parent != null
        ? e.parent.eClass.getEAllStructuralFeatures() : Collections.<EStructuralFeature> emptyList();
    for (EStructuralFeature f : e.eClass.getEAllStructuralFeatures()) {
      if (inherited.contains(f) || f == e.eClass.getEIDAttribute() || f.isTransient() || f.isVolatile()
          || f.isDerived()) {
        continue;
      }
      if (f instanceof EAttribute) {
        writeAttribute(sb, e, (EAttribute) f, indent);
      } else {
        writeReference(sb, e, (EReference) f, indent);
      }
    }
  }

  private void writeAttribute(StringBuilder sb, Entity e, EAttribute a, String indent) {
    final EDataType type = a.getEAttributeType();
    final String basic = type instanceof EEnum ? null : basicType(type);
    if (!(type instanceof EEnum) && basic == null) {
      LOG.warn("Attribute {}.{} of type {} is not stored", e.eClass.getName(), a.getName(), type.getName());
      return;
    }
    if (a.isMany()) {
      sb.append(indent).append("<list name=\"").append(a.getName()).append("\" access=\"").append(ACCESS)
          .append("\" table=\"").append(sqlName(e.name + "_" + a.getName())).append("\" lazy=\"true\" cascade=\"all\">");
      sb.append("<key column=\"").append(sqlName(e.name + "_" + idColumn(root(e)))).append("\"/>");
      sb.append("<list-index column=\"").append(sqlName(a.getName() + "_idx")).append("\"/>");
      sb.append("<element").append(basic != null ? " type=\"" + basic + "\"" : "").append(">");
      sb.append(column(sqlName(a.getName()), type));
      if (basic == null) {
        sb.append(enumType((EEnum) type));
      }
      sb.append("</element></list>\n");
      return;
    }
    sb.append(indent).append("<property name=\"").append(a.getName()).append("\" access=\"").append(ACCESS)
        .append("\"").append(basic != null ? " type=\"" + basic + "\"" : "").append(">");
    sb.append(column(column(e, a.getName()), type));
    if (basic == null) {
      sb.append(enumType((EEnum) type));
    }
    sb.append("</property>\n");
  }

  private void writeReference(StringBuilder sb, Entity e, EReference r, String indent) {
    final Entity target = target(r.getEReferenceType());
    if (target == null) {
      LOG.warn("Reference {}.{} to {} is not stored: no single entity for its type", e.eClass.getName(),
          r.getName(), r.getEReferenceType().getName());
      return;
    }
    final EReference o = r.getEOpposite();
    if (!r.isMany()) {
      sb.append(indent).append("<many-to-one name=\"").append(r.getName()).append("\" access=\"").append(ACCESS)
          .append("\" entity-name=\"").append(target.name).append("\" column=\"").append(foreignKey(r))
          .append("\" lazy=\"false\" fetch=\"select\"");
      // The list end of an opposite pair writes the foreign key, unless its elements are
      // stored table per class (then the list is the inverse end).
      if (o != null && o.isMany() && target(o.getEReferenceType()) != null
          && !TABLE_PER_CLASS.equals(strategy(root(e)))) {
        sb.append(" insert=\"false\" update=\"false\"");
      }
      if (r.isContainment()) {
        sb.append(" cascade=\"all\"");
      }
      sb.append("/>\n");
      used(table(e)).add(foreignKey(r));
      return;
    }
    final String cascade = r.isContainment() ? " cascade=\"all,delete-orphan\"" : "";
    final boolean perClass = TABLE_PER_CLASS.equals(strategy(root(target)));
    if (o != null && !o.isMany()) {
      if (perClass) {
        sb.append(indent).append("<bag name=\"").append(r.getName()).append("\" access=\"").append(ACCESS)
            .append("\" inverse=\"true\" lazy=\"true\"").append(cascade).append(">");
        sb.append("<key column=\"").append(foreignKey(o)).append("\"/>");
        sb.append("<one-to-many entity-name=\"").append(target.name).append("\"/></bag>\n");
      } else {
        sb.append(indent).append("<list name=\"").append(r.getName()).append("\" access=\"").append(ACCESS)
            .append("\" lazy=\"true\"").append(cascade).append(">");
        sb.append("<key column=\"").append(foreignKey(o)).append("\"/>");
        sb.append("<list-index column=\"").append(sqlName(e.name + "_" + r.getName() + "_idx")).append("\"/>");
        sb.append("<one-to-many entity-name=\"").append(target.name).append("\"/></list>\n");
      }
      return;
    }
    if (r.isContainment() && !perClass) {
      sb.append(indent).append("<list name=\"").append(r.getName()).append("\" access=\"").append(ACCESS)
          .append("\" lazy=\"true\"").append(cascade).append(">");
      sb.append("<key column=\"").append(sqlName(e.name + "_" + r.getName() + "_" + idColumn(root(e))))
          .append("\"/>");
      sb.append("<list-index column=\"").append(sqlName(e.name + "_" + r.getName() + "_idx")).append("\"/>");
      sb.append("<one-to-many entity-name=\"").append(target.name).append("\"/></list>\n");
      return;
    }
    sb.append(indent).append("<list name=\"").append(r.getName()).append("\" access=\"").append(ACCESS)
        .append("\" table=\"").append(sqlName(e.name + "_" + r.getName())).append("\" lazy=\"true\"").append(cascade)
        .append(">");
    sb.append("<key column=\"").append(sqlName(e.name + "_" + idColumn(root(e)))).append("\"/>");
    sb.append("<list-index column=\"").append(sqlName(r.getName() + "_idx")).append("\"/>");
    sb.append("<many-to-many entity-name=\"").append(target.name).append("\" column=\"")
        .append(sqlName(target.name + "_" + r.getName() + "_" + idColumn(root(target)))).append("\"")
        .append(r.isContainment() ? " unique=\"true\"" : "").append("/></list>\n");
  }

  private String column(String name, EDataType type) {
    final StringBuilder sb = new StringBuilder("<column name=\"").append(name).append("\"");
    if (type instanceof EEnum || type.getInstanceClass() == String.class) {
      sb.append(" length=\"").append(varcharLength).append("\"");
    } else if (type.getInstanceClass() == java.sql.Blob.class) {
      // else Hibernate's default length, 255: a larger document is read back as too long
      sb.append(" length=\"").append(Integer.MAX_VALUE).append("\"");
    }
    return sb.append("/>").toString();
  }

  private static String enumType(EEnum type) {
    return "<type name=\"" + EEnumUserType.class.getName() + "\"><param name=\"epackage\">"
        + type.getEPackage().getNsURI() + "</param><param name=\"eenum\">" + type.getName() + "</param></type>";
  }

  /** Column of a property; a name already used in the table is prefixed by the class. */
  private String column(Entity e, String featureName) {
    String name = sqlName(featureName);
    final Set<String> used = used(table(e));
    if (used.contains(name)) {
      name = sqlName(e.name + "_" + featureName);
    }
    used.add(name);
    return name;
  }

  private Set<String> used(String table) {
    Set<String> s = tableColumns.get(table);
    if (s == null) {
      s = new HashSet<String>();
      tableColumns.put(table, s);
    }
    return s;
  }

  /** Foreign key column of a single-valued reference (also the key of its opposite list). */
  private String foreignKey(EReference r) {
    final Entity target = target(r.getEReferenceType());
    return sqlName(target.name + "_" + r.getName() + "_" + idColumn(root(target)));
  }

  /** The entity of a type: its own, else the only topmost entity of its subtypes. */
  private Entity target(EClass type) {
    final Entity own = entities.get(type);
    if (own != null) {
      return own;
    }
    Entity found = null;
    for (Entity e : entities.values()) {
      if (type.isSuperTypeOf(e.eClass) && (e.parent == null || !type.isSuperTypeOf(e.parent.eClass))) {
        if (found != null) {
          return null;
        }
        found = e;
      }
    }
    return found;
  }

  private static Entity root(Entity e) {
    Entity r = e;
    while (r.parent != null) {
      r = r.parent;
    }
    return r;
  }

  private String strategy(Entity e) {
    final Entity r = root(e);
    final String s = props.getProperty(INHERITANCE + "." + r.eClass.getName(),
        DEFAULT_STRATEGIES.containsKey(r.eClass.getName()) ? DEFAULT_STRATEGIES.get(r.eClass.getName())
            : props.getProperty(INHERITANCE, SINGLE_TABLE));
    return TABLE_PER_CLASS.equalsIgnoreCase(s.trim()) ? TABLE_PER_CLASS : SINGLE_TABLE;
  }

  private String table(Entity e) {
    return sqlName(TABLE_PER_CLASS.equals(strategy(e)) ? e.name : root(e).name);
  }

  private String idColumn(Entity e) {
    final EAttribute id = root(e).eClass.getEIDAttribute();
    return sqlName(id != null ? id.getName() : EMFPropertyAccessor.SYNTHETIC_ID);
  }

  private String sqlName(String name) {
    final String strategy = props.getProperty(SQL_CASE_STRATEGY, "lowercase");
    String s = "uppercase".equalsIgnoreCase(strategy) ? name.toUpperCase(Locale.ROOT)
        : "none".equalsIgnoreCase(strategy) ? name : name.toLowerCase(Locale.ROOT);
    final String max = props.getProperty(MAX_SQL_NAME_LENGTH);
    if (max != null && max.trim().length() > 0) {
      final int limit = Integer.parseInt(max.trim());
      if (limit > 8 && s.length() > limit) {
        final String hash = Integer.toHexString(name.hashCode() & 0xffff);
        s = s.substring(0, limit - hash.length() - 1) + "_" + hash;
      }
    }
    return s;
  }

  private static String basicType(EDataType type) {
    final Class<?> c = type.getInstanceClass();
    if (c == null) {
      return null;
    }
    if (c == String.class) {
      return "string";
    }
    if (c == java.util.Date.class || c == java.sql.Timestamp.class) {
      return "timestamp";
    }
    if (c == java.sql.Date.class) {
      return "date";
    }
    if (c == int.class || c == Integer.class) {
      return "integer";
    }
    if (c == long.class || c == Long.class) {
      return "long";
    }
    if (c == short.class || c == Short.class) {
      return "short";
    }
    if (c == byte.class || c == Byte.class) {
      return "byte";
    }
    if (c == boolean.class || c == Boolean.class) {
      return "boolean";
    }
    if (c == char.class || c == Character.class) {
      return "character";
    }
    if (c == double.class || c == Double.class) {
      return "double";
    }
    if (c == float.class || c == Float.class) {
      return "float";
    }
    if (c == java.math.BigDecimal.class) {
      return "big_decimal";
    }
    if (c == java.math.BigInteger.class) {
      return "big_integer";
    }
    if (c == byte[].class) {
      return "binary";
    }
    if (c == java.sql.Blob.class) {
      return "blob";
    }
    if (c == java.sql.Clob.class) {
      return "clob";
    }
    return null;
  }

  private static Class<?> implementationClass(EClass eClass) {
    final Class<?> itf = eClass.getInstanceClass();
    if (itf == null) {
      return null;
    }
    final String name = itf.getPackage().getName() + ".impl." + itf.getSimpleName() + "Impl";
    try {
      final Class<?> impl = Class.forName(name, false, itf.getClassLoader());
      return itf.isAssignableFrom(impl) ? impl : null;
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
