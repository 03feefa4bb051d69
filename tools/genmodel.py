#!/usr/bin/env python3
"""Generates the EMF model from the specs in src/main/model/*.model (the format is in README.md, "The EMF model"): for each spec, src/main/resources/model/<name>.ecore and, in the spec's
Java package, the interfaces, <pkg>.impl.<X>Impl classes (reflective feature delegation: getters and setters
call eGet/eSet and eStaticFeatureCount() is 0, so EMF keeps the values), the enums, and the package and
factory, whose implementation is initialised by loading the .ecore file.

  python3 tools/genmodel.py                  regenerates every spec
  python3 tools/genmodel.py --check F.model  only parses and checks F
"""
import collections
import glob
import os
import re
import shlex
import sys
from xml.sax.saxutils import quoteattr

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
RES = os.path.join(ROOT, "src/main/resources/model")

BUILTIN = {  # spec type -> (java type, ecore type, boxed java type)
    "String": ("String", "EString", "String"),
    "int": ("int", "EInt", "Integer"),
    "long": ("long", "ELong", "Long"),
    "short": ("short", "EShort", "Short"),
    "double": ("double", "EDouble", "Double"),
    "float": ("float", "EFloat", "Float"),
    "boolean": ("boolean", "EBoolean", "Boolean"),
    "char": ("char", "EChar", "Character"),
    "byte": ("byte", "EByte", "Byte"),
    "Integer": ("Integer", "EIntegerObject", "Integer"),
    "Long": ("Long", "ELongObject", "Long"),
    "Boolean": ("Boolean", "EBooleanObject", "Boolean"),
    "Double": ("Double", "EDoubleObject", "Double"),
    "Date": ("java.util.Date", "EDate", "java.util.Date"),
    "BigDecimal": ("java.math.BigDecimal", "EBigDecimal", "java.math.BigDecimal"),
    "BigInteger": ("java.math.BigInteger", "EBigInteger", "java.math.BigInteger"),
    "Object": ("Object", "EJavaObject", "Object"),
    "byte[]": ("byte[]", "EByteArray", "byte[]"),
}
PRIMITIVE_DEFAULTS = {"int": "0", "long": "0L", "short": "(short) 0", "double": "0.0", "float": "0.0f",
                      "boolean": "false", "char": "'\\0'", "byte": "(byte) 0"}


class Spec:
    def __init__(self, path):
        self.path = path
        self.name = os.path.basename(path)[:-6]
        self.uses = []
        self.classifiers = collections.OrderedDict()
        self.factory_prefix = None


def fail(spec, lineno, msg):
    sys.exit("%s:%d: %s" % (spec.path, lineno, msg))


def parse(path):
    spec = Spec(path)
    cur = None
    op = None
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        if op is not None:
            if raw.strip() == "end":
                op = None
            else:
                op["body"].append(raw.rstrip("\n"))
            continue
        line = raw.split("#", 1)[0].strip() if not raw.strip().startswith("const") else raw.strip()
        if not line:
            continue
        words = line.split()
        kw = words[0]
        if kw == "package":
            spec.name, spec.java, spec.prefix, spec.uri = words[1:5]
            for w in words[5:]:
                if w.startswith("factory="):
                    spec.factory_prefix = w[8:]
        elif kw == "uses":
            spec.uses += words[1:]
        elif kw in ("class", "abstract", "interface", "mapentry"):
            m = re.match(r"(abstract\s+|interface\s+|mapentry\s+)?class\s+(\w+)(<[\w\s,]+>)?\s*(?::\s*(.*))?$", line)
            if not m:
                fail(spec, lineno, "bad class line")
            cur = {"kind": "class", "name": m.group(2), "abstract": bool(m.group(1)),
                   "interface": (m.group(1) or "").strip() == "interface",
                   "mapentry": (m.group(1) or "").strip() == "mapentry", "tparams": m.group(3) or "",
                   "ctors": [],
                   "supers": [s.strip() for s in (m.group(4) or "").split(",") if s.strip()],
                   "features": [], "ops": [], "consts": []}
            spec.classifiers[cur["name"]] = cur
        elif kw == "enum":
            cur = {"kind": "enum", "name": words[1], "literals": [], "ops": []}
            spec.classifiers[cur["name"]] = cur
        elif kw == "external":
            spec.classifiers[words[1]] = {"kind": "external", "name": words[1], "java": words[2],
                                          "uri": words[3], "package": words[4]}
            cur = None
        elif kw == "datatype":
            spec.classifiers[words[1]] = {"kind": "datatype", "name": words[1], "java": words[2]}
            cur = None
        elif kw in ("attr", "ref"):
            if not cur or cur["kind"] != "class":
                fail(spec, lineno, "feature outside a class")
            m = re.match(r"(attr|ref)\s+(\w+)\s+([\w.\[\]]+?)(\*)?(\s+.*)?$", line)
            if not m:
                fail(spec, lineno, "bad feature line")
            rest = (m.group(5) or "").strip()
            f = {"kind": m.group(1), "name": m.group(2), "type": m.group(3), "many": bool(m.group(4)),
                 "default": None, "id": False, "transient": False, "contained": False, "opposite": None,
                 "unsettable": False,
                 "java": None}
            dm = re.match(r"=\s*(\S+)", rest)
            if dm:
                f["default"] = dm.group(1)
            for w in rest.split():
                if w in ("id", "transient", "contained", "unsettable"):
                    f[w] = True
                elif w.startswith("opposite="):
                    f["opposite"] = w[9:]
                elif w.startswith("java="):
                    f["java"] = w[5:]
            cur["features"].append(f)
        elif kw in ("op", "ctor"):
            if not cur or (cur["kind"] != "class" and kw == "ctor") or cur["kind"] not in ("class", "enum"):
                fail(spec, lineno, kw + " outside a class")
            op = {"sig": line[len(kw):].strip(), "body": []}
            cur["ops" if kw == "op" else "ctors"].append(op)
        elif kw == "const":
            cur["consts"].append(line[5:].strip())
        elif cur and cur["kind"] == "enum":
            cur["literals"].append(shlex.split(line))
        else:
            fail(spec, lineno, "unknown line: " + line)
    if not getattr(spec, "java", None):
        sys.exit("%s: no package line" % path)
    spec.factory_prefix = spec.factory_prefix or spec.prefix
    return spec


class Model:
    def __init__(self, specs):
        self.specs = {s.name: s for s in specs}
        self.warnings = []

    def resolve(self, spec, tname):
        """-> (spec, classifier) or (None, None) for built-ins; unknown types give a warning."""
        if tname in BUILTIN:
            return None, None
        if "." in tname:
            sname, cname = tname.split(".", 1)
        else:
            sname, cname = spec.name, tname
        other = self.specs.get(sname)
        if other is None or cname not in other.classifiers:
            self.warnings.append("%s: unknown type %s" % (spec.name, tname))
            return None, None
        return other, other.classifiers[cname]

    def java_type(self, spec, tname, boxed=False):
        if tname in BUILTIN:
            return BUILTIN[tname][2 if boxed else 0]
        s, c = self.resolve(spec, tname)
        if c is None:
            return "Object"
        if c["kind"] in ("datatype", "external"):
            return c["java"]
        return "%s.%s" % (s.java, c["name"])

    def supers(self, spec, c):
        out = []
        for sup in c["supers"]:
            s, sc = self.resolve(spec, sup)
            if sc is not None:
                out.append((s, sc))
        return out

    def all_features(self, spec, c, seen=None):
        """Features of c and all its supertypes, in EMF order (supertypes first), each once."""
        seen = seen if seen is not None else set()
        out = []
        for s, sc in self.supers(spec, c):
            for item in self.all_features(s, sc, seen):
                out.append(item)
        for f in c["features"]:
            if f["name"] not in seen:
                seen.add(f["name"])
                out.append((spec, c, f))
        return out

    def impl_base(self, spec, c):
        for s, sc in self.supers(spec, c):
            if not sc.get("interface"):
                return s, sc
        return None, None


def ecore_type_ref(model, spec, f):
    if f["type"] in BUILTIN:
        return "ecore:EDataType http://www.eclipse.org/emf/2002/Ecore#//" + BUILTIN[f["type"]][1]
    s, c = model.resolve(spec, f["type"])
    if c is None:
        return "ecore:EDataType http://www.eclipse.org/emf/2002/Ecore#//EJavaObject"
    if c["kind"] == "external":
        return "ecore:EClass %s#//%s" % (c["uri"], c["name"])
    prefix = "#//" if s is spec else s.uri + "#//"
    kinds = {"class": "ecore:EClass", "enum": "ecore:EEnum", "datatype": "ecore:EDataType"}
    return "%s %s%s" % (kinds[c["kind"]], prefix, c["name"])


def write_ecore(model, spec):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<ecore:EPackage xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" '
           'xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" '
           'xmlns:ecore="http://www.eclipse.org/emf/2002/Ecore" name=%s nsURI=%s nsPrefix=%s>'
           % (quoteattr(spec.name), quoteattr(spec.uri), quoteattr(spec.name))]
    for c in spec.classifiers.values():
        if c["kind"] == "class":
            supers = " ".join(("#//" if s is spec else s.uri + "#//") + sc["name"]
                              for s, sc in model.supers(spec, c))
            attrs = ' name=%s' % quoteattr(c["name"])
            if c["abstract"] or c["interface"]:
                attrs += ' abstract="true"'
            if c["interface"]:
                attrs += ' interface="true"'
            if c["mapentry"]:
                attrs += ' instanceClassName="java.util.Map$Entry"'
            if supers:
                attrs += ' eSuperTypes=%s' % quoteattr(supers)
            out.append('  <eClassifiers xsi:type="ecore:EClass"%s>' % attrs)
            inherited = set(f["name"] for _, _, f in model.all_features(spec, c) if f not in c["features"])
            for f in c["features"]:
                if f["name"] in inherited:
                    model.warnings.append("%s.%s: %s is inherited, left out" % (spec.name, c["name"], f["name"]))
                    continue
                s, tc = model.resolve(spec, f["type"])
                is_attr = tc is None or tc["kind"] not in ("class", "external")
                a = ' name=%s' % quoteattr(f["name"])
                if f["many"]:
                    a += ' upperBound="-1"'
                a += ' eType=%s' % quoteattr(ecore_type_ref(model, spec, f))
                if f["default"] is not None and is_attr:
                    a += ' defaultValueLiteral=%s' % quoteattr(f["default"])
                if f["transient"]:
                    a += ' transient="true"'
                if f["unsettable"]:
                    a += ' unsettable="true"'
                if is_attr:
                    if f["id"]:
                        a += ' iD="true"'
                    if f["many"]:
                        a += ' unique="false"'
                    out.append('    <eStructuralFeatures xsi:type="ecore:EAttribute"%s/>' % a)
                else:
                    if f["contained"]:
                        a += ' containment="true"'
                    else:
                        a += ' resolveProxies="false"' if False else ''
                    if f["opposite"]:
                        prefix = "#//" if s is spec else s.uri + "#//"
                        a += ' eOpposite=%s' % quoteattr("%s%s/%s" % (prefix, tc["name"], f["opposite"]))
                    out.append('    <eStructuralFeatures xsi:type="ecore:EReference"%s/>' % a)
            out.append('  </eClassifiers>')
        elif c["kind"] == "enum":
            out.append('  <eClassifiers xsi:type="ecore:EEnum" name=%s>' % quoteattr(c["name"]))
            for i, (const, value, name, literal) in enumerate(enum_literals(c)):
                out.append('    <eLiterals name=%s value="%d" literal=%s/>' % (quoteattr(name), value, quoteattr(literal)))
            out.append('  </eClassifiers>')
        elif c["kind"] == "datatype":
            out.append('  <eClassifiers xsi:type="ecore:EDataType" name=%s instanceClassName=%s/>'
                       % (quoteattr(c["name"]), quoteattr(c["java"])))
    out.append('</ecore:EPackage>')
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, spec.name + ".ecore"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(out) + "\n")


def enum_literals(c):
    out = []
    for i, words in enumerate(c["literals"]):
        const = words[0]
        value = int(words[1]) if len(words) > 1 else i
        name = words[2] if len(words) > 2 else const
        literal = words[3] if len(words) > 3 else name
        out.append((const, value, name, literal))
    return out


def cap(n):
    return n[0].upper() + n[1:]


def accessor_names(f, jtype):
    base = cap(f["name"])
    getter = ("is" if jtype == "boolean" and not f["many"] else "get") + base
    return getter, "set" + base


HEADER = "// Generated by tools/genmodel.py from src/main/model/%s.model: edit the spec, not this file.\n"


def write_java(spec, pkg, name, text):
    d = os.path.join(SRC, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, name + ".java"), "w", encoding="utf-8") as fh:
        fh.write(HEADER % spec.name + "package %s;\n\n" % pkg + text)


def feature_java_type(model, spec, f):
    s, c = model.resolve(spec, f["type"])
    if f["many"] and c is not None and c.get("mapentry"):
        kv = {x["name"]: model.java_type(s, x["type"], boxed=True) for x in c["features"]}
        return "org.eclipse.emf.common.util.EMap<%s, %s>" % (kv["key"], kv["value"])
    if f["many"]:
        return "org.eclipse.emf.common.util.EList<%s>" % (f["java"] or model.java_type(spec, f["type"], boxed=True))
    return f["java"] or model.java_type(spec, f["type"])


def accessors(model, spec, f, with_body):
    jt = feature_java_type(model, spec, f)
    getter, setter = accessor_names(f, f["java"] or model.java_type(spec, f["type"]))
    lit = 'eClass().getEStructuralFeature("%s")' % f["name"]
    out = []
    if with_body:
        if f["many"]:
            out.append("\t@SuppressWarnings(\"unchecked\")\n\tpublic %s %s() {\n\t\treturn (%s) eGet(%s, true);\n\t}\n"
                       % (jt, getter, jt, lit))
        else:
            base = f["java"] or model.java_type(spec, f["type"])
            if base in PRIMITIVE_DEFAULTS:
                boxed = model.java_type(spec, f["type"], boxed=True)
                out.append("\tpublic %s %s() {\n\t\tObject value = eGet(%s, true);\n\t\treturn value == null ? %s : (%s) value;\n\t}\n"
                           % (jt, getter, lit, PRIMITIVE_DEFAULTS[base], boxed))
            else:
                out.append("\t@SuppressWarnings(\"unchecked\")\n\tpublic %s %s() {\n\t\treturn (%s) eGet(%s, true);\n\t}\n" % (jt, getter, jt, lit))
            out.append("\tpublic void %s(%s newValue) {\n\t\teSet(%s, newValue);\n\t}\n" % (setter, jt, lit))
    else:
        out.append("\t%s %s();\n" % (jt, getter))
        if not f["many"]:
            out.append("\tvoid %s(%s value);\n" % (setter, jt))
    return out


# Feature ids of a class's own and inherited features, also those of its second and later supertypes:
# the values are stored by the class's own feature id (eStaticFeatureCount() is 0).
ROOT_FEATURE_IDS = """\t@Override
\tpublic int eDerivedStructuralFeatureID(org.eclipse.emf.ecore.EStructuralFeature eStructuralFeature) {
\t\treturn eClass().getFeatureID(eStructuralFeature);
\t}

\t@Override
\tpublic int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
\t\tfor (org.eclipse.emf.ecore.EClass eSuper : eClass().getEAllSuperTypes()) {
\t\t\tif (eSuper.getInstanceClass() == baseClass) {
\t\t\t\treturn eClass().getFeatureID(eSuper.getEStructuralFeature(baseFeatureID));
\t\t\t}
\t\t}
\t\treturn baseFeatureID;
\t}

\t@Override
\tpublic int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
\t\tfor (org.eclipse.emf.ecore.EClass eSuper : eClass().getEAllSuperTypes()) {
\t\t\tif (eSuper.getInstanceClass() == baseClass) {
\t\t\t\treturn eSuper.getFeatureID(eClass().getEStructuralFeature(derivedFeatureID));
\t\t\t}
\t\t}
\t\treturn derivedFeatureID;
\t}
"""


def op_decl(sig):
    return sig


def gen_class(model, spec, c):
    if c["mapentry"]:
        return
    supers = ["%s.%s" % (s.java, sc["name"]) for s, sc in model.supers(spec, c)] or ["org.eclipse.emf.ecore.EObject"]
    body = []
    for k in c["consts"]:
        body.append("\t%s\n" % k)
    for f in c["features"]:
        if f in [x for _, _, x in model.all_features(spec, c)]:
            body.extend(accessors(model, spec, f, False))
    for o in c["ops"]:
        body.append("\t%s;\n" % o["sig"])
    write_java(spec, spec.java, c["name"], "public interface %s%s extends %s {\n\n%s}\n"
               % (c["name"], c["tparams"], ", ".join(supers), "\n".join(body)))
    if c["interface"]:
        return
    bs, bc = model.impl_base(spec, c)
    base = "%s.impl.%sImpl" % (bs.java, bc["name"]) if bc else "org.eclipse.emf.ecore.impl.MinimalEObjectImpl.Container"
    # the base impl implements the features of its own class chain; this one adds the rest
    base_features = set()
    if bc:
        base_features = set(id(f) for _, _, f in model.all_features(bs, bc))
    own_ops = list(c["ops"])
    for s, sc in model.supers(spec, c):
        if sc is not bc:
            own_ops += [o for o in sc["ops"]]
    impl = []
    impl.append("\tpublic %sImpl() {\n\t\tsuper();\n\t}\n" % c["name"])
    for k in c["ctors"]:
        impl.append("\tpublic %sImpl%s {\n\t\tsuper();\n%s\n\t}\n" % (c["name"], k["sig"], "\n".join(k["body"])))
    impl.append("\t@Override\n\tprotected org.eclipse.emf.ecore.EClass eStaticClass() {\n\t\treturn (org.eclipse.emf.ecore.EClass) %s.%sPackage.eINSTANCE.getEClassifier(\"%s\");\n\t}\n"
                % (spec.java, spec.prefix, c["name"]))
    if not bc:
        impl.append("\t@Override\n\tprotected int eStaticFeatureCount() {\n\t\treturn 0;\n\t}\n")
        impl.append(ROOT_FEATURE_IDS)
    for s, cc, f in model.all_features(spec, c):
        if id(f) not in base_features:
            impl.extend(accessors(model, s, f, True))
    for o in own_ops:
        impl.append("\tpublic %s {\n%s\n\t}\n" % (o["sig"], "\n".join(o["body"])))
    abstract = "abstract " if c["abstract"] else ""
    write_java(spec, spec.java + ".impl", c["name"] + "Impl", "public %sclass %sImpl%s extends %s implements %s.%s%s {\n\n%s}\n"
               % (abstract, c["name"], c["tparams"], base, spec.java, c["name"], c["tparams"], "\n".join(impl)))


def gen_enum(spec, c):
    lits = enum_literals(c)
    consts = ",\n".join('\t%s(%d, "%s", "%s")' % (k, v, n, l) for k, v, n, l in lits)
    values = "\n".join("\tpublic static final int %s_VALUE = %d;\n" % (re.sub(r"_LITERAL$", "", k), v) for k, v, n, l in lits)
    name = c["name"]
    ops = "".join("\n\tpublic %s {\n%s\n\t}\n" % (o["sig"], "\n".join(o["body"])) for o in c["ops"])
    text = f"""public enum {name} implements org.eclipse.emf.common.util.Enumerator {{
{consts};

{values}
\tprivate static final {name}[] VALUES_ARRAY = new {name}[] {{ {", ".join(k for k, _, _, _ in lits)} }};

\tpublic static final java.util.List<{name}> VALUES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(VALUES_ARRAY));

\tpublic static {name} get(String literal) {{
\t\tfor ({name} result : VALUES_ARRAY) {{
\t\t\tif (result.toString().equals(literal)) {{
\t\t\t\treturn result;
\t\t\t}}
\t\t}}
\t\treturn null;
\t}}

\tpublic static {name} getByName(String name) {{
\t\tfor ({name} result : VALUES_ARRAY) {{
\t\t\tif (result.getName().equals(name)) {{
\t\t\t\treturn result;
\t\t\t}}
\t\t}}
\t\treturn null;
\t}}

\tpublic static {name} get(int value) {{
\t\tfor ({name} result : VALUES_ARRAY) {{
\t\t\tif (result.getValue() == value) {{
\t\t\t\treturn result;
\t\t\t}}
\t\t}}
\t\treturn null;
\t}}

\tprivate final int value;
\tprivate final String name;
\tprivate final String literal;

\tprivate {name}(int value, String name, String literal) {{
\t\tthis.value = value;
\t\tthis.name = name;
\t\tthis.literal = literal;
\t}}

\tpublic int getValue() {{
\t\treturn value;
\t}}

\tpublic String getName() {{
\t\treturn name;
\t}}

\tpublic String getLiteral() {{
\t\treturn literal;
\t}}

\t@Override
\tpublic String toString() {{
\t\treturn literal;
\t}}
{ops}}}
"""
    write_java(spec, spec.java, name, text)


def used_package_members(spec):
    """getY()/getY_Z() that the project's other sources call on <Prefix>Package."""
    pat = re.compile(r"\b%sPackage\s*\.\s*eINSTANCE\s*\.\s*(get\w+)\s*\(" % spec.prefix)
    lit = re.compile(r"\b%sPackage\s*\.\s*Literals\s*\.\s*(\w+)" % spec.prefix)
    calls, literals = set(), set()
    for path in glob.glob(os.path.join(SRC, "**", "*.java"), recursive=True):
        text = open(path, encoding="utf-8", errors="replace").read()
        if text.startswith("// Generated by tools/genmodel.py"):
            continue
        calls.update(pat.findall(text))
        literals.update(lit.findall(text))
    return sorted(calls), sorted(literals)


def used_factory_members(spec):
    pat = re.compile(r"\b(create\w+)\s*\(")
    found = set()
    for path in glob.glob(os.path.join(SRC, "**", "*.java"), recursive=True):
        text = open(path, encoding="utf-8", errors="replace").read()
        if text.startswith("// Generated by tools/genmodel.py"):
            continue
        if spec.factory_prefix + "Factory" in text or spec.java in text:
            found.update(pat.findall(text))
    return found


def member_for(model, spec, getter):
    """getFormSubmission_SubmittedDate -> ('EAttribute', 'FormSubmission', 'submittedDate')."""
    name = getter[3:]
    if "_" in name:
        cname, fname = name.split("_", 1)
        c = spec.classifiers.get(cname)
        if c is None:
            model.warnings.append("%s: %sPackage.%s names no class" % (spec.name, spec.prefix, getter))
            return None
        fname = fname[0].lower() + fname[1:]
        for s, _, f in model.all_features(spec, c):
            if f["name"] == fname:
                _, tc = model.resolve(s, f["type"])
                return ("EReference" if tc is not None and tc["kind"] in ("class", "external") else "EAttribute", cname, fname)
        model.warnings.append("%s: %sPackage.%s names no feature" % (spec.name, spec.prefix, getter))
        return None
    c = spec.classifiers.get(name)
    if c is None:
        model.warnings.append("%s: %sPackage.%s names no classifier" % (spec.name, spec.prefix, getter))
        return None
    return ({"class": "EClass", "enum": "EEnum", "datatype": "EDataType"}[c["kind"]], name, None)


def gen_package(model, spec):
    pkg, pre, fpre = spec.java, spec.prefix, spec.factory_prefix
    calls, literals = used_package_members(spec)
    decls, impls, lits = [], [], []
    for g in calls:
        m = member_for(model, spec, g)
        if not m:
            continue
        kind, cname, fname = m
        decls.append("\torg.eclipse.emf.ecore.%s %s();\n" % (kind, g))
        if fname is None:
            impls.append("\tpublic org.eclipse.emf.ecore.%s %s() {\n\t\treturn (org.eclipse.emf.ecore.%s) getEClassifier(\"%s\");\n\t}\n"
                         % (kind, g, kind, cname))
        else:
            impls.append("\tpublic org.eclipse.emf.ecore.%s %s() {\n\t\treturn (org.eclipse.emf.ecore.%s) ((org.eclipse.emf.ecore.EClass) getEClassifier(\"%s\")).getEStructuralFeature(\"%s\");\n\t}\n"
                         % (kind, g, kind, cname, fname))
    for l in literals:
        parts = l.split("__")
        cname = "".join(p.capitalize() for p in parts[0].split("_"))
        match = [c for c in spec.classifiers if c.upper() == parts[0].replace("_", "")]
        if not match:
            model.warnings.append("%s: Literals.%s names no classifier" % (spec.name, l))
            continue
        cname = match[0]
        if len(parts) == 1:
            lits.append("\t\torg.eclipse.emf.ecore.EClass %s = (org.eclipse.emf.ecore.EClass) eINSTANCE.getEClassifier(\"%s\");\n" % (l, cname))
        else:
            feats = [f["name"] for _, _, f in model.all_features(spec, spec.classifiers[cname])
                     if f["name"].upper() == parts[1].replace("_", "")]
            if not feats:
                model.warnings.append("%s: Literals.%s names no feature" % (spec.name, l))
                continue
            lits.append("\t\torg.eclipse.emf.ecore.EStructuralFeature %s = ((org.eclipse.emf.ecore.EClass) eINSTANCE.getEClassifier(\"%s\")).getEStructuralFeature(\"%s\");\n"
                        % (l, cname, feats[0]))
    literal_block = ("\n\tinterface Literals {\n%s\t}\n" % "".join(lits)) if lits else ""
    write_java(spec, pkg, pre + "Package", f"""public interface {pre}Package extends org.eclipse.emf.ecore.EPackage {{

\tString eNAME = "{spec.name}";

\tString eNS_URI = "{spec.uri}";

\tString eNS_PREFIX = "{spec.name}";

\t{pre}Package eINSTANCE = {pkg}.impl.{pre}PackageImpl.init();

{"".join(decls)}{literal_block}}}
""")
    deps = []
    for p in sorted(set(c["package"] for c in spec.classifiers.values() if c["kind"] == "external")):
        deps.append("\t\t%s.eINSTANCE.eClass();\n" % p)
    for u in spec.uses:
        if u in model.specs:
            o = model.specs[u]
            deps.append("\t\t%s.impl.%sPackageImpl.init();\n" % (o.java, o.prefix))
    write_java(spec, pkg + ".impl", pre + "PackageImpl", f"""public class {pre}PackageImpl extends org.eclipse.emf.ecore.impl.EPackageImpl implements {pkg}.{pre}Package {{

\tprivate static boolean isInited = false;

\tprivate {pre}PackageImpl() {{
\t\tsuper(eNS_URI, {pkg}.{fpre}Factory.eINSTANCE);
\t}}

\tpublic static {pkg}.{pre}Package init() {{
\t\tif (isInited) {{
\t\t\treturn ({pkg}.{pre}Package) org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
\t\t}}
\t\t{pre}PackageImpl thePackage = new {pre}PackageImpl();
\t\tisInited = true;
\t\torg.eclipse.emf.ecore.EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
\t\tthePackage.loadPackage();
{"".join(deps)}\t\tthePackage.fixPackageContents();
\t\treturn thePackage;
\t}}

\tprivate void loadPackage() {{
\t\tjava.net.URL url = getClass().getResource("/model/{spec.name}.ecore");
\t\tif (url == null) {{
\t\t\tthrow new RuntimeException("Missing serialized package: /model/{spec.name}.ecore");
\t\t}}
\t\torg.eclipse.emf.ecore.resource.Resource resource = new org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl()
\t\t\t\t.createResource(org.eclipse.emf.common.util.URI.createURI(url.toString()));
\t\ttry {{
\t\t\tresource.load(null);
\t\t}} catch (java.io.IOException exception) {{
\t\t\tthrow new org.eclipse.emf.common.util.WrappedException(exception);
\t\t}}
\t\tinitializeFromLoadedEPackage(this, (org.eclipse.emf.ecore.EPackage) resource.getContents().get(0));
\t\tcreateResource(eNS_URI);
\t}}

\tprivate void fixPackageContents() {{
\t\tfixEClassifiers();
\t}}

{"".join(impls)}}}
""")
    used = used_factory_members(spec)
    creates, cases = [], []
    for c in spec.classifiers.values():
        if c["kind"] != "class" or c["abstract"] or c["interface"] or c["mapentry"]:
            continue
        cases.append("\t\tcase \"%s\":\n\t\t\treturn new %s.impl.%sImpl();\n" % (c["name"], pkg, c["name"]))
        if "create" + c["name"] in used:
            creates.append((c["name"], c["tparams"]))
    has_enums = any(c["kind"] == "enum" for c in spec.classifiers.values())
    enum_from_string = """\t@Override
\tpublic Object createFromString(org.eclipse.emf.ecore.EDataType eDataType, String initialValue) {
\t\tif (eDataType instanceof org.eclipse.emf.ecore.EEnum) {
\t\t\torg.eclipse.emf.ecore.EEnumLiteral literal = ((org.eclipse.emf.ecore.EEnum) eDataType).getEEnumLiteralByLiteral(initialValue);
\t\t\tif (literal == null) {
\t\t\t\tthrow new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
\t\t\t}
\t\t\treturn literal.getInstance();
\t\t}
\t\treturn super.createFromString(eDataType, initialValue);
\t}

"""
    decl = "".join("\t%s%s%s create%s();\n\n" % (t and t + " ", n, t, n) for n, t in creates)
    impl = "".join("\t@SuppressWarnings(\"unchecked\")\n\tpublic %s%s.%s%s create%s() {\n\t\treturn (%s.%s%s) create((org.eclipse.emf.ecore.EClass) %s.%sPackage.eINSTANCE.getEClassifier(\"%s\"));\n\t}\n\n"
                   % (t and t + " ", pkg, n, t, n, pkg, n, t, pkg, pre, n) for n, t in creates)
    write_java(spec, pkg, fpre + "Factory", f"""public interface {fpre}Factory extends org.eclipse.emf.ecore.EFactory {{

\t{fpre}Factory eINSTANCE = {pkg}.impl.{fpre}FactoryImpl.init();

{decl}}}
""")
    write_java(spec, pkg + ".impl", fpre + "FactoryImpl", f"""public class {fpre}FactoryImpl extends org.eclipse.emf.ecore.impl.EFactoryImpl implements {pkg}.{fpre}Factory {{

\tpublic static {pkg}.{fpre}Factory init() {{
\t\treturn new {fpre}FactoryImpl();
\t}}

\t@Override
\tpublic org.eclipse.emf.ecore.EObject create(org.eclipse.emf.ecore.EClass eClass) {{
\t\tswitch (eClass.getName()) {{
{"".join(cases)}\t\tdefault:
\t\t\treturn super.create(eClass);
\t\t}}
\t}}

{enum_from_string if has_enums else ""}{impl}}}
""")


def main():
    args = [a for a in sys.argv[1:] if not a.startswith("--")]
    check = "--check" in sys.argv
    specs = [parse(p) for p in sorted(glob.glob(os.path.join(ROOT, "src/main/model/*.model")))]
    names = set(os.path.abspath(a) for a in args)
    for a in args:
        if os.path.abspath(a) not in [os.path.abspath(s.path) for s in specs]:
            specs.append(parse(a))
    model = Model(specs)
    chosen = [s for s in specs if not names or os.path.abspath(s.path) in names]
    for s in chosen:
        for c in s.classifiers.values():
            if c["kind"] == "class":
                model.supers(s, c)
                for f in c["features"]:
                    model.resolve(s, f["type"])
        if not check:
            write_ecore(model, s)
            for c in s.classifiers.values():
                if c["kind"] == "class":
                    gen_class(model, s, c)
                elif c["kind"] == "enum":
                    gen_enum(s, c)
            gen_package(model, s)
    for w in sorted(set(model.warnings)):
        print("warning: " + w)
    print("%s %d spec(s)" % ("checked" if check else "generated", len(chosen)))


if __name__ == "__main__":
    main()
