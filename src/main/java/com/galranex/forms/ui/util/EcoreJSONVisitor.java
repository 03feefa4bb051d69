/*
 * Serialises an EMF object to org.json form by visiting it through an ETraversor. The first
 * visited object is stored in the caller's JSONObject under its EClass name; later ones, handled
 * only when deep is set, go into their parent's JSON under their containment feature name.
 * Attributes become fields, and non-containment references are written as the string IDs of their
 * targets.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.json.JSONException;
import org.json.JSONObject;

public class EcoreJSONVisitor extends EVisitor<JSONObject>
{
    public static JSONObject generateJSON(EObject eObject, boolean deep)
    {
        JSONObject parent = new JSONObject();
        new ETraversor(new EcoreJSONVisitor(deep)).traverse(eObject, parent);
        return parent;
    }
    
    private boolean deep = false;
    /**
     * True only until the first visitIn call, so a second traversal with the same instance would
     * treat its root as a child.
     */
    private boolean root = true;
    
    public EcoreJSONVisitor(boolean deep)
    {
        this.deep = deep;
    }
    
    @Override
    public JSONObject visitIn(EObject eObject, EVisitorContext<JSONObject> context) throws JSONException
    {
        // Shallow mode adds nothing for any object after the root and returns null.
        if (!deep && !root)
        {
            return null;
        }
        JSONObject jsonObj = new JSONObject();
        if (root)
        {
            context.getParentState().put(eObject.eClass().getName(), jsonObj);
        }
        else
        {
            EReference containmentRef = eObject.eContainmentFeature();
            // accumulate turns repeated names into arrays: one child under a containment feature
            // named controls gives controls:{...}, two give controls:[{...},{...}].
            context.getParentState().accumulate(containmentRef.getName(), jsonObj);
        }
        root = false;
        List attributes = eObject.eClass().getEAllAttributes();
        for (Iterator iter = attributes.iterator(); iter.hasNext();)
        {
            EAttribute attribute = (EAttribute)iter.next();
            if (attribute.isMany())
            {
                // Many-valued attributes keep their raw values rather than strings; a single value
                // is stored alone, not as an array, and an empty list adds no field.
                List values = (List)eObject.eGet(attribute);
                for (Iterator valueIter = values.iterator(); valueIter.hasNext();)
                {
                    Object value = valueIter.next();
                    jsonObj.accumulate(attribute.getName(), value);
                }
            }
            else
            {
                Object value = eObject.eGet(attribute);
                if (value == null) {
                    continue;
                }
                jsonObj.put(attribute.getName(), value.toString());
            }
        }
        List references = eObject.eClass().getEAllReferences();
        for (Iterator iter = references.iterator(); iter.hasNext();)
        {
            EReference reference = (EReference)iter.next();
            // Contained objects are skipped here because the traversal visits them and attaches
            // them under their containment name.
            if (reference.isContainment()) {
                continue;
            }
            if (reference.isMany())
            {
                List values = (List)eObject.eGet(reference);
                for (Iterator valueIter = values.iterator(); valueIter.hasNext();)
                {
                    EObject value = (EObject)valueIter.next();
                    // Targets without an ID attribute, or whose ID is null, are left out rather
                    // than written as null.
                    Object id = value.eClass().getEIDAttribute() == null ? null : value.eGet(value.eClass().getEIDAttribute());
                    if (id == null) {
                        continue;
                    }
                    jsonObj.accumulate(reference.getName(), id.toString());
                }
            }
            else
            {
                EObject ref = (EObject)eObject.eGet(reference);
                if (ref == null) {
                    continue;
                }
                Object id = ref.eClass().getEIDAttribute() == null ? null : ref.eGet(ref.eClass().getEIDAttribute());
                if (id == null) {
                    continue;
                }
                jsonObj.put(reference.getName(), id.toString());
            }
        }
        return jsonObj;
    }
}
