/*
 * Converts submitted values into a flat JSONObject keyed by field, control or element name, taken
 * from uploaded multipart form fields, from the controls of a flow submission, or from the simple
 * elements of a document set. All three feed jsonifyOne. A name seen once maps to its plain
 * string, and a name seen again becomes a JSONArray of all its values in arrival order. The two
 * list-based jsonify methods return null instead of a partial object when any step throws.
 */
package com.obvefen.flows.service;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;

import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowDocumentService {
  
  private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.flows.service.FlowDocumentService");
  
  /**
   * Returns and logs a JSON representation of the names/values of the form fields among the
   * uploaded items
   * @param files
   * @return the JSON representation, or null on error
   */
  public static JSONObject jsonify(List<FileItem> files) {
    try {
      JSONObject json = new JSONObject();
      
      for (FileItem fileItem : files) {
        // Uploaded files are skipped; only plain form fields contribute values.
        if (fileItem.isFormField()) {
          String name = fileItem.getFieldName();
          FlowService.LOGGER.info("Name: " + name + " Value: " + fileItem.getString());
          jsonifyOne(json, name, fileItem.getString());
        }
      }
      return json;
    } catch (Exception e) {
      LOG.warn("Could not process files", e);
    }
    
    return null;
  }
  
  /**
   * Returns a JSON representation of the submitted control values;
   * multiply valued controls become an array
   * 
   * @param submission the flow submission
   */
  public static JSONObject jsonify(FlowSubmission submission) {
    try {
      JSONObject json = new JSONObject();
      
      List<ControlSubmission> controls = submission.getControls();
      for (ControlSubmission cSubmission : controls) {
        // The key is the control type's name, so two controls of the same type merge into one
        // array.
        String name = cSubmission.getControlType().getName();
        FlowService.LOGGER.info("Name: " + name + " Value: " + cSubmission.getValue());
        jsonifyOne(json, name, cSubmission.getValue());
      }
      return json;
    } catch (Exception e) {
      LOG.warn("Could not process submission controls", e);
    }
    
    return null;
  }

  /**
   * Adds a value under the name, turning repeated names into an array
   * @param json
   * @throws JSONException
   */
  private static void jsonifyOne(JSONObject json, String name, String value)
      throws JSONException {
    // Example: adding "x", then "y", then "z" under "a" stores "x", then ["x","y"], then
    // ["x","y","z"].
    Object v = json.opt(name);
    if (null != v) {
          
      JSONArray arrayValue = null;
      if (v instanceof JSONArray) {
          arrayValue = (JSONArray) v;
      }
      else {
        // A plain earlier value is wrapped in a new array so that it keeps first place.
        arrayValue = new JSONArray();
        arrayValue.put(v);
      }

      arrayValue.put(value);
      json.put(name, arrayValue);
    } 
    else {
      // putOpt stores nothing when the value is null, so a null first value leaves the name
      // absent.
      json.putOpt(name, value);
    }

  }
    
  /**
   * Walks every document of a set and adds each SimpleElement's values to one shared JSONObject;
   * the constructor is private, so instances come only from the static jsonify.
   */
  public static class DocumentSetJSONifier extends EVisitor<Node> {
  
    private JSONObject json;
  
    private DocumentSetJSONifier(JSONObject json) {
      this.json = json;
    }
  
    public static JSONObject jsonify( DocumentSet documentSet ) {
      
      JSONObject json = new JSONObject();
      DocumentSetJSONifier jsonifier = new DocumentSetJSONifier(json);
      // All documents write into the same object, so an element name repeated across documents
      // ends up as one array.
      for (Object d : documentSet.getDocuments()) {
        new ETraversor(jsonifier, ETraversorStrategy.VISIT_NODE_STRATEGY).traverse((EObject) d, null);
      }
      return json;
    }
  
    public Object visitIn(SimpleElement value, EVisitorContext<Node> ctx) throws JSONException {
      List<Value> values = value.getValues();
      for (Object v : values) {
        Value vo = (Value)v;
        FlowDocumentService.jsonifyOne(json, value.getName(), vo.getValue());
      }
      return null;
    }
  
  }

}
