package com.galranex.xsd;

import org.eclipse.xsd.XSDConstrainingFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDFractionDigitsFacet;
import org.eclipse.xsd.XSDPatternFacet;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDConstants;

/**
 * The simple types of the control palette (text, money, phone, email, date, ...) and tests of
 * what an XSD simple type derives from.
 * <p>
 * The built-in types come from the schema for schemas; money, phone and email are restrictions
 * declared in one in-memory schema of namespace {@link #TYPES_NAMESPACE}:
 * money restricts xsd:decimal to 2 fraction digits, phone and email restrict xsd:string by a
 * pattern.
 */
public class XSDSimpleTypes {

    public static final String TYPES_NAMESPACE = "http://www.galranex.com/forms/types";

    public static final String MONEY = "money";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";

    private static XSDSchema typesSchema;

    private XSDSimpleTypes() {
    }

    /** The schema for schemas (XML Schema 2001). */
    public static XSDSchema getSchemaForSchema() {
        return XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
    }

    /** A built-in simple type by its local name, e.g. "string". */
    public static XSDSimpleTypeDefinition getBuiltInType(String name) {
        return getSchemaForSchema().resolveSimpleTypeDefinition(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001, name);
    }

    /** The schema declaring money, phone and email, built on first use. */
    public static synchronized XSDSchema getTypesSchema() {
        if (typesSchema == null) {
            XSDFactory f = XSDFactory.eINSTANCE;
            XSDSchema s = f.createXSDSchema();
            s.setTargetNamespace(TYPES_NAMESPACE);
            s.setSchemaForSchemaQNamePrefix("xsd");
            s.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
            s.getQNamePrefixToNamespaceMap().put("t", TYPES_NAMESPACE);

            XSDFractionDigitsFacet fd = f.createXSDFractionDigitsFacet();
            fd.setLexicalValue("2");
            s.getContents().add(restriction(MONEY, "decimal", fd));

            XSDPatternFacet pp = f.createXSDPatternFacet();
            pp.setLexicalValue("[+]?[0-9 ()./-]*");
            s.getContents().add(restriction(PHONE, "string", pp));

            XSDPatternFacet ep = f.createXSDPatternFacet();
            ep.setLexicalValue("([^@\\s]+@[^@\\s]+)?");
            s.getContents().add(restriction(EMAIL, "string", ep));
            typesSchema = s;
        }
        return typesSchema;
    }

    private static XSDSimpleTypeDefinition restriction(String name, String base, XSDConstrainingFacet facet) {
        XSDSimpleTypeDefinition st = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
        st.setName(name);
        st.setBaseTypeDefinition(getBuiltInType(base));
        st.getFacetContents().add(facet);
        return st;
    }

    private static XSDSimpleTypeDefinition typesSchemaType(String name) {
        return getTypesSchema().resolveSimpleTypeDefinition(TYPES_NAMESPACE, name);
    }

    public static XSDSimpleTypeDefinition getStringSimpleType() {
        return getBuiltInType("string");
    }

    public static XSDSimpleTypeDefinition getDateSimpleType() {
        return getBuiltInType("date");
    }

    public static XSDSimpleTypeDefinition getDateTimeSimpleType() {
        return getBuiltInType("dateTime");
    }

    public static XSDSimpleTypeDefinition getTimeSimpleType() {
        return getBuiltInType("time");
    }

    /** The quantity type: xsd:integer. */
    public static XSDSimpleTypeDefinition getIntegerSimpleType() {
        return getBuiltInType("integer");
    }

    /** The number type: xsd:double. */
    public static XSDSimpleTypeDefinition getNumberSimpleType() {
        return getBuiltInType("double");
    }

    public static XSDSimpleTypeDefinition getMoneySimpleType() {
        return typesSchemaType(MONEY);
    }

    public static XSDSimpleTypeDefinition getPhoneSimpleType() {
        return typesSchemaType(PHONE);
    }

    public static XSDSimpleTypeDefinition getEmailSimpleType() {
        return typesSchemaType(EMAIL);
    }

    /**
     * True when std or one of its base types is the named type: a built-in one of the XML Schema
     * namespace when namespace is null, else one of that namespace. Compared by name, so types
     * of other schema instances (a saved and reloaded form type) count too.
     */
    public static boolean derivesFrom(XSDSimpleTypeDefinition std, String namespace, String name) {
        String ns = namespace != null ? namespace : XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001;
        XSDSimpleTypeDefinition t = std;
        // guard against cycles in broken schemas
        for (int i = 0; t != null && i < 64; i++) {
            if (name.equals(t.getName()) && ns.equals(t.getTargetNamespace()))
                return true;
            XSDSimpleTypeDefinition b = t.getBaseTypeDefinition();
            if (b == t)
                break;
            t = b;
        }
        return false;
    }

    private static String primitiveName(XSDSimpleTypeDefinition std) {
        if (std == null)
            return null;
        XSDSimpleTypeDefinition p = std.getPrimitiveTypeDefinition();
        return p != null ? p.getName() : null;
    }

    /** Primitive type string (also tokens, names, phone and email). */
    public static boolean isStringTypeDefinition(XSDSimpleTypeDefinition std) {
        return "string".equals(primitiveName(std));
    }

    /** xsd:integer or a type derived from it (int, long, positiveInteger, ...). */
    public static boolean isIntTypeDefinition(XSDSimpleTypeDefinition std) {
        return std != null && derivesFrom(std, null, "integer");
    }

    /** Primitive type decimal, integers included. */
    public static boolean isDecimalTypeDefinition(XSDSimpleTypeDefinition std) {
        return "decimal".equals(primitiveName(std));
    }

    /** A number with a fraction: double, float, or a decimal that is not an integer. */
    public static boolean isDoubleTypeDefinition(XSDSimpleTypeDefinition std) {
        String p = primitiveName(std);
        return "double".equals(p) || "float".equals(p)
                || ("decimal".equals(p) && !isIntTypeDefinition(std));
    }

    public static boolean isBooleanTypeDefinition(XSDSimpleTypeDefinition std) {
        return "boolean".equals(primitiveName(std));
    }

    /** The money type of {@link #TYPES_NAMESPACE} or a type derived from it. */
    public static boolean isMoneyTypeDefinition(XSDSimpleTypeDefinition std) {
        return std != null && derivesFrom(std, TYPES_NAMESPACE, MONEY);
    }
}
