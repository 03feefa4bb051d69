package com.obvefen.forms.pdf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PdfFormFieldDescriptor.
 */
public class PdfFormFieldDescriptor {
  /**
   * Holds one form field's name, page, four coordinates, type code and option values, for
   * serialisation to JSON.
   */
  private String name;
  private int page;
  private float llx;
  private float lly;
  private float urx;
  private float ury;
  private int type;
  private String[] values;

  /**
   * Instantiates a new pdf form field descriptor.
   * 
   * @param name
   *          the name
   * @param page
   *          the page
   * @param llx
   *          the llx
   * @param lly
   *          the lly
   * @param urx
   *          the urx
   * @param ury
   *          the ury
   * @param type
   *          the type
   * @param values
   *          the values
   */
  public PdfFormFieldDescriptor(String name, int page, float llx, float lly, float urx, float ury,
      int type, String[] values) {
    super();
    this.name = name;
    this.page = page;
    this.llx = llx;
    this.lly = lly;
    this.urx = urx;
    this.ury = ury;
    this.type = type;
    this.values = values;
  }

  /**
   * To json object.
   * 
   * @return the JSON object
   * @throws JSONException
   *           the jSON exception
   */
  public JSONObject toJSONObject() throws JSONException {
    JSONObject jObj = new JSONObject();
    jObj.put("name", name);
    jObj.put("page", page);
    jObj.put("llx", llx);
    jObj.put("lly", lly);
    jObj.put("urx", urx);
    jObj.put("ury", ury);
    jObj.put("type", type);
    JSONArray jArr = new JSONArray();
    // A null values array becomes an empty JSON array, so the "values" key is always present.
    if (values != null) {
      for (String value : values) {
        jArr.put(value);
      }
    }
    jObj.put("values", jArr);
    return jObj;
  }

  /**
   * To json notation.
   * 
   * @return the string
   * @throws JSONException
   *           the jSON exception
   */
  public String toJson() throws JSONException {
    // Compact JSON with the same keys as toJSONObject.
    JSONObject jObj = toJSONObject();
    return jObj.toString();
  }

  /**
   * Gets the name.
   * 
   * @return the name
   */
  public String getName() {
    return name;
  }

}
