package com.obvefen.forms.datavis;

import com.obvefen.http.HttpClientHolder;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.ecore.adapter.NotificationStrategy;
import com.galranex.forms.form.datavis.instance.C3ChartControl;
import com.galranex.forms.form.datavis.instance.DataBoundComponent;
import com.galranex.forms.form.datavis.instance.DataVisComponent;
import com.galranex.forms.form.datavis.type.DataBoundComponentType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.UrlRewriteUtil;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.RuleListener;
import com.galranex.forms.util.RuleObserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This adapter handles readUrl bindings for datavis form controls.
 *  It loads the data of a data bound control from its readUrl. It listens for
 *  changes to readUrl and refreshes the control data from the new readUrl, and
 *  its initializer loads the data when a datavis form is loaded.
 */
public class DatavisFormDataAdapter
	extends AdapterImpl {
  

  private static final Logger LOGGER =
          LoggerFactory.getLogger(DatavisFormDataAdapter.class.getName());
	public static final DatavisFormDataAdapter INSTANCE = new DatavisFormDataAdapter();

	private DatavisFormDataAdapter() {
	}

  private static NotificationStrategy notificationStrategy = new NotificationStrategy() {
		public boolean deliver(
				Notification notification) {
			Object obj = notification.getNotifier();
			if (obj instanceof DataBoundComponent) {
				return true;
			}
			return false;
		}
		
	};
	public static NotificationStrategy getNotificationStrategy() {
		return notificationStrategy;
	}


	/**
	 * Handles changes to readUrl of the data bound control. If readUrl
	 * was changed then refresh the control data from the readUrl.
	 */
	@Override
	public void notifyChanged(Notification notification) {
		if (notification.getEventType() == Notification.SET &&
				notification.getFeature() != null &&
				((ENamedElement)notification.getFeature()).getName().equals("readUrl")) {
			String oldReadUrl = notification.getOldStringValue();
			String newReadUrl = notification.getNewStringValue();

			if (newReadUrl != null && !newReadUrl.equals(oldReadUrl)) {
				Control ctrl = (Control)notification.getNotifier();
				FormRuleListener listener = FormRuleListener.get(ctrl.getForm());
				RuleListener.MessageListener read = NULL_LISTENER;
				RuleListener.MessageListener error = NULL_LISTENER;
				if (listener != null) {
					read = listener.toControlEventListener
					("DATA_RETRIEVAL",ctrl.getType().getExtId());
					error = listener.toControlEventListener
					("DATA_ERROR",ctrl.getType().getExtId());
				}

				retrieveDataFromUrl((DataBoundComponent)notification.getNotifier(),
						read, error);
			}
		}
		super.notifyChanged(notification);
	}

	private void retrieveDataFromUrl(DataBoundComponent control, RuleListener.MessageListener dataRetrievalListener,
			RuleListener.MessageListener dataErrorListener) {
		boolean internalURL = false;
		String url = control.getReadUrl();   //external URI
		dataRetrievalListener.onMessage(RuleObserver.LogLevel.INFO,"Start data read (from URL)",url);
		internalURL = UrlRewriteUtil.isInternalUrl(url);
		url = UrlRewriteUtil.rewriteUrl(url);
		try {
			url = new URI(url, false).toString();
		} catch (URIException e) {
			throw new IllegalArgumentException(e);
		}
		HttpGet get = HttpClientHolder.get().httpGet(url, internalURL);		
		try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(get); ) {
			int status = response.getStatusLine().getStatusCode();
			String jsonData = null;
			if (status == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy(is, baos);
				jsonData = baos.toString("utf-8");
				LOGGER.debug("readDocument_GET response ({} bytes): \n{}",baos.size(),jsonData);
				dataRetrievalListener.onMessage(RuleObserver.LogLevel.INFO,"Data read from Url.",jsonData);
				String transformConfig = "";
				try {
				   DataBoundComponentType dbct = ((DataBoundComponentType)((Control)control).getType());
				   transformConfig = dbct.getTransformConfig();
					
				   if (transformConfig != null && transformConfig.trim().length() > 0) {
					   jsonData = transformData(jsonData, transformConfig);
					   dataRetrievalListener.onMessage(RuleObserver.LogLevel.INFO,"Data transformation complete.",jsonData);
				   }
				}
				catch (Exception e) {
					jsonData = "[]";
					dataErrorListener.onMessage(RuleObserver.LogLevel.ERROR,"Data transform failed.  Transform config: ",transformConfig);
				}
			}
			else {
				jsonData = "[]";
				dataErrorListener.onMessage(RuleObserver.LogLevel.ERROR,"HTTP get of data failed, status code: " + status,url);
			}

			if (control instanceof C3ChartControl) {
			  C3ChartControl c3Control  = (C3ChartControl)control;
			  JSONObject componentData;
			  
	      componentData = new JSONObject((String)c3Control.getValue());
			  
	      componentData.remove("json");
	      componentData.remove("rows");
	      componentData.remove("columns");
	      
	      if (jsonData.startsWith("[")) {
	        try {
	          componentData.put("json",new JSONArray(jsonData));
          } catch (JSONException e) {
            componentData.put("json",new JSONObject(jsonData));
          }
	      }
	      else {
          JSONObject newData = new JSONObject(jsonData);
          Iterator iter = newData.keys();
          while (iter.hasNext()) {
            String key = (String)iter.next();
            componentData.put(key,newData.opt(key));
          }
	      }
	      
	      c3Control.setValue(componentData.toString());
			}
			else {
			  ((DataVisComponent)control).setValue(jsonData);
			}
		} catch (Exception e) {
			LOGGER.error("retrieveDataFromUrl failed with exception", e);
			dataErrorListener.onMessage(RuleObserver.LogLevel.ERROR,"Data load from URL failed.",null);
		}
	}

	public static class DataVisComponentInitializer extends EVisitor<Control> {
		private Form form;
		public void initDataVisComponent(Form form) {
			this.form = form;
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(form.getRootControl(),null);
		}

		public EObject visitIn(Control control,
				EVisitorContext<EObject> ctx) {
			if (control instanceof DataVisComponent) {
			      //re-set the value so that the change is notified
		        control.setValue(control.getValue());
			}
			
			if (control instanceof DataBoundComponent) {
				DataBoundComponent dbc = (DataBoundComponent)control;
				if (!dbc.isSetReadUrl()) {
					String readUrl = dbc.getReadUrl();
					if (readUrl != null && readUrl.length() > 0) {
						FormRuleListener listener = FormRuleListener.get(form);
						RuleListener.MessageListener read = NULL_LISTENER;
						RuleListener.MessageListener error = NULL_LISTENER;
						if (listener != null) {
							read = listener.toControlEventListener
							("DATA_RETRIEVAL",control.getType().getExtId());
							error = listener.toControlEventListener
							("DATA_ERROR",control.getType().getExtId());
						}

						INSTANCE.retrieveDataFromUrl(dbc, read, error);
						if (form.isUseDefaults())
						  form.setUseDefaults(false);
					}
				}
			}
			return null;
		}			
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == Form.class;
	}

  private static class NullListener implements RuleListener.MessageListener {
    @Override
    public void onMessage(RuleObserver.LogLevel level, String msg, String content) {};
  }
  
  private static NullListener NULL_LISTENER = new NullListener();

  /*
   * Struct is for transformData operation
   * {
   *   [ transformConfig ], 
   *      = {
   *         outputFormat: [<see below>], name: [string, default <see below>], includeFieldNames: [<see below>],
   *         items: [ { path: <string or [array of strings] of property names>,  fields: [ ... array of strings of property names ]}]
   *         }
   *   OR [transformArray = [ transformConfig, ... ]]
   * }
   * transformData will only output a data array, or data object with names of output objects.  The names default to outputFormat, i.e. "json", "columns"
   * 
   * transformConfig
   *   items: array of data value definitions
   *      fields: field name to retrieve; Can be definied hierarchically to extract data from nested, for example fields converted from array data type
   *         e.g. financial data response from json-server CRUD example is cashflows: [[inflow,outflow], ...]).  To access the inner inflow and outflow index properties well-known property names "0" and "1" are used, i.e [ '0', 'inflow'] and [ '1', 'outflow' ]
   *              Also, for example this is "array of arrays": data.aggregation: [ "counts", number-of-monte-carlo-samples ],  Individual counts values can be accessed using property names "0", "1", "2", ...
   *      nameFields: objects field name to retrieve, above.  If object is array and it contains nameFields to be used for column name instead of default (field path) 
   *               e.g. financial data response from json-server CRUD example is 
   *                      categories: [{name: 'Cash Inflows', data: [ {code: "c1", value: 897.02 }, {code: "c2", value: 2308.88} ]},
   *                                   {name: 'Cash Outflows', data: [ {code: "d1", value: 723.13 }, {code: "d2", value: 444.67} ]} ]
   *                    -->  columns [ 'Cash Inflows', '897.02', '2308.88'], ['Cash Outflows', '723.13',  '444.67'] ]
   *      outputNames: object field names to be used instead of default derivative of field names (field path to field + field)
   *         e.g. financial data response from json-server CRUD example is 
   *                      categories: [{name: 'Cash Inflows', data: [ {code: "c1", value: 897.02 }, {code: "c2", value: 2308.88} ]},
   *                                   {name: 'Cash Outflows', data: [ {code: "d1", value: 723.13 }, {code: "d2", value: 444.67} ]} ]
   *                    -->  transformConfig 
   *                            outputFormat='columns', includeFieldNames=true, 
   *                            item1={path=categories.0.data, nameFields=code, fields=value, outputNames=[inflow1, inflow2]}, 
   *                            item2={path=categories.1.data, nameFields=code, fields=value, outputNames=[outflow1, outflow2]}, 
   *                      columns [ 'inflow1', '897.02', '2308.88'], ['outflow1', '723.13',  '444.67'] ]
   *                      or json: [ { inflow1: 897.02, outflow1: 723.13 }, { inflow2: 2308.88, outflow2: 444,67 } ] 
   *      path: the path to the element where the field value for "fieldName" can be found
   *   outputFormat: 
   *      json: array of objects; output attributes are field names, values are field values
   *      rows: output array of rows; first row holds the field names (if includeFieldNames), each following row holds the next value of each field
   *      columns: output array of columns; each column is [field name (if includeFieldNames), field values...]
   *      flat-json: single object of field names and values; for a field with several values the last value is kept
   *   name: the name of the output in the data object, used when transformConfig is an array; defaults to outputFormat
   *   includeFieldNames: if true then rows and columns outputs include what would be object (attribute) names used when outputFormat is json 
   */

  final static String LIST = "list";
  final static String MAP = "map";
  /**
   * Process JSON data and return JSON structure 
   * @param inputData the JSON data to transform
   * @param transformConfigStr the transformConfig (JSON object or array) 
   * @return the transformed JSON data
   * @throws JSONException
   * @throws Exception in exception cases mostly for invalid configuration
   */
  String transformData(String inputData, String transformConfigStr) throws JSONException, Exception {
    final String OUTPUT_FORMAT = "outputFormat";
    final String OUTPUT = "output";
    final String FORMAT = "format";

    final String INCLUDE_FIELD_NAMES = "includeFieldNames";
    final String NAME = "name";
    final String ITEMS = "items";
    final String PATH = "path";
    final String FIELDS = "fields";
    final String NAME_FIELDS = "nameFields";
    final String OUTPUT_NAMES = "outputNames";
    final String JSON = "json";
    final String ROWS = "rows";
    final String COLUMNS = "columns";
    final String FLAT_JSON = "flat-json";

    JSONObject outputJsonObject;
    JSONArray outputJsonArray;
    Object outputJsonData = new JSONObject();

    try {
      List<Map<String,Object>> transformConfigs = new ArrayList<Map<String,Object>>();
      boolean outputNakedDataArray = true;

      List<JSONObject> transformJsons = new ArrayList<JSONObject>();
      try {
        JSONObject transformJson = new JSONObject(transformConfigStr);
        transformJsons.add(transformJson);
      }
      catch (JSONException e) {
        outputNakedDataArray = false;
        JSONArray configJson = new JSONArray(transformConfigStr);
        for (int i=0; i < configJson.length(); i++) {
          Object outputItemConfig = configJson.get(i);
          if (outputItemConfig instanceof JSONObject) {
            transformJsons.add((JSONObject)outputItemConfig);
          }
          else {
            String msg = "transformData error: transform config invalid - invalid outputItem config format.  Data transformation failed.  transformConfig: " + transformConfigStr;
            LOGGER.debug(msg);
            throw new Exception(msg);
          }
        }
      }
      for (JSONObject transformJson : transformJsons) {
        Map<String,Object> transformConfig = new HashMap<String,Object>();
        transformConfigs.add(transformConfig);
        JSONObject output = transformJson.optJSONObject(OUTPUT);
        //get output format - top-level outputFormat, overridden by output.format
        String outputFormat = transformJson.optString(OUTPUT_FORMAT);
        if (output != null && output.has(FORMAT)) {
          outputFormat = output.optString(FORMAT);
        }

        if (outputFormat != null && outputFormat.length() != 0) {
          if (!JSON.equalsIgnoreCase(outputFormat) && 
              !COLUMNS.equalsIgnoreCase(outputFormat) && 
              !ROWS.equalsIgnoreCase(outputFormat) &&
              !FLAT_JSON.equalsIgnoreCase(outputFormat)) {
            String msg = "transformData error: transform config invalid - invalid outputFormat.  Data transformation failed.  transformConfig: " + transformConfigStr;
            LOGGER.debug(msg);
            throw new Exception(msg);
          }
        }
        else {
          //default output is json
          outputFormat = JSON;
        }
        transformConfig.put(OUTPUT_FORMAT, outputFormat);
        
        //get output name - top-level name, overridden by output.name
        String propName = transformJson.optString(NAME);
        if (output != null && output.has(NAME)) {
          propName = output.optString(NAME);
        }

        if (propName == null || propName.length() == 0) {
          propName = outputFormat;
        }
        
        transformConfig.put(NAME, propName);


        boolean includeFieldNames = transformJson.optBoolean(INCLUDE_FIELD_NAMES, true); 
        if (output != null && output.has(INCLUDE_FIELD_NAMES)) {
          includeFieldNames = output.optBoolean(INCLUDE_FIELD_NAMES, true);
        }

        transformConfig.put(INCLUDE_FIELD_NAMES, includeFieldNames);

        List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
        transformConfig.put(ITEMS, items);

        JSONArray itemsJson = transformJson.optJSONArray(ITEMS);
        if (itemsJson != null && itemsJson.length() != 0) {
          for (int i=0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            
            Map<String,Object> item = new HashMap<String,Object>();
            
            items.add(item);

            List<String> path = new ArrayList<String> ();
            item.put(PATH, path);
            
            Object pathJson = itemJson.opt(PATH);
            if (pathJson != null) {
              if (pathJson instanceof String) {
                if (((String)pathJson).length() > 0)
                  path.add((String)pathJson);
              }
              else if (pathJson instanceof JSONArray) {
                for (int j=0; j < ((JSONArray)pathJson).length(); j++) {
                  path.add(((JSONArray)pathJson).getString(j));
                }
              }
              else {  
                String msg = "transformData error: transform config invalid - invalid items.path, must be string or array of strings.  Data transformation failed.  transformConfig: " + transformConfig;
                LOGGER.debug(msg);
                throw new Exception(msg);
              }
            }

            List<String> fields = new ArrayList<String>();
            item.put(FIELDS, fields);

            Object fieldJson = itemJson.opt(FIELDS);
            if (fieldJson != null) {
              if (fieldJson instanceof String) {
                fields.add((String)fieldJson);
              }
              else if (fieldJson instanceof JSONArray) {
                for (int j=0; j < ((JSONArray)fieldJson).length(); j++) {
                  fields.add(((JSONArray)fieldJson).getString(j));
                }
              }
              else {  
                String msg = "transformData error: transform config invalid - invalid items.fields, must be string or array of strings.  Data transformation failed.  transformConfig: " + transformConfig;
                LOGGER.debug(msg);
                throw new Exception(msg);
              }
            }
            
            List<String> nameFields = new ArrayList<String>();
            item.put(NAME_FIELDS, nameFields);

            Object nameFieldJson = itemJson.opt(NAME_FIELDS);
            if (nameFieldJson != null) {
              if (nameFieldJson instanceof String) {
                nameFields.add((String)nameFieldJson);
              }
              else if (nameFieldJson instanceof JSONArray) {
                for (int j=0; j < ((JSONArray)nameFieldJson).length(); j++) {
                  nameFields.add(((JSONArray)nameFieldJson).getString(j));
                }
              }
              else {  
                String msg = "transformData error: transform config invalid - invalid items.nameFields, must be string or array of strings.  Data transformation failed.  transformConfig: " + transformConfig;
                LOGGER.debug(msg);
                throw new Exception(msg);
              }
            }
            
            List<String> outputNames = new ArrayList<String>();
            item.put(OUTPUT_NAMES, outputNames);

            Object outputNamesJson = itemJson.opt(OUTPUT_NAMES);
            if (outputNamesJson != null) {
              if (outputNamesJson instanceof String) {
                outputNames.add((String)outputNamesJson);
              }
              else if (outputNamesJson instanceof JSONArray) {
                for (int j=0; j < ((JSONArray)outputNamesJson).length(); j++) {
                  outputNames.add(((JSONArray)outputNamesJson).getString(j));
                }
              }
              else {  
                String msg = "transformData error: transform config invalid - invalid items.outputNames, must be string or array of strings.  Data transformation failed.  transformConfig: " + transformConfig;
                LOGGER.debug(msg);
                throw new Exception(msg);
              }
            }
            
            for (int j=outputNames.size(); j < fields.size(); j++) {
              outputNames.add(fields.get(j));
            }
           
          }
        }
        else {
          String msg = "transformData error: transform config invalid - must have at least one items defined.  Data transformation failed.  transformConfig: " + transformConfig;
          LOGGER.debug(msg);
          throw new Exception(msg);
        }
      }
      
      for (final Map<String,Object> transformConfig : transformConfigs) {
        final String outputFormat = (String)transformConfig.get(OUTPUT_FORMAT);
        final boolean includeFieldNames = (Boolean)transformConfig.get(INCLUDE_FIELD_NAMES);
        
        outputJsonArray = null;
        outputJsonObject = null;
        
        if (JSON.equalsIgnoreCase(outputFormat) || COLUMNS.equalsIgnoreCase(outputFormat) || ROWS.equalsIgnoreCase(outputFormat)) {
           outputJsonArray = new JSONArray();
           if (outputNakedDataArray) {
             outputJsonData = outputJsonArray;
           }
           else {
             String name  = (String)transformConfig.get(NAME);
             ((JSONObject)outputJsonData).put(name, outputJsonArray);
           }
        }
        else {
          outputJsonObject = new JSONObject();
          if (outputNakedDataArray) {
            outputJsonData = outputJsonObject;
          }
          else {
             String name  = (String)transformConfig.get(NAME);
             ((JSONObject)outputJsonData).put(name, outputJsonObject);
          }
        }
        
        Object inputObj;
        try {
          inputObj = new JSONObject(inputData);
        }
        catch (JSONException e) {
          inputObj = new JSONArray(inputData);
        }
        
        List<Map<String,Object>> items = (List<Map<String,Object>>)transformConfig.get(ITEMS);
        
        for (Map<String,Object> item : items) {
          List<String> path = new ArrayList<String> ();
          path.addAll((List<String>)item.get(PATH));
  
          int fieldIndex = 0;
          List<String> nameFields = (List<String>)item.get(NAME_FIELDS);
          List<String> outputNames = (List<String>)item.get(OUTPUT_NAMES);
          for (String fieldName : (List<String>)item.get(FIELDS)) {
            List<String> fullPath = new ArrayList<String> ();
            fullPath.addAll(path);
            
            fullPath.add(fieldName);

            String nameField = null;
            if (nameFields != null && nameFields.size() > fieldIndex) nameField = nameFields.get(fieldIndex);
            
            String outputName = null;
            if (outputNames != null && outputNames.size() > fieldIndex) outputName = outputNames.get(fieldIndex);
          
            Map<String, List<Object>> fieldValuesMap =  getFieldFromJson(inputObj, fullPath, nameField, outputName);
            JSONArray row;
            int rowIndex;
            JSONObject jor;
            switch (outputFormat.toLowerCase()) {
            case ROWS:
              // rows - push as rows array...
              for (String name : fieldValuesMap.keySet()) {
                rowIndex = 0;
                if (includeFieldNames) {
                  row = outputJsonArray.optJSONArray(0);
                  if (row == null) {
                    row = new JSONArray();
                    outputJsonArray.put(row);
                  }
                  row.put(name);
                  rowIndex++;
                }
                
                for (Object value : fieldValuesMap.get(name)) {
                  row = outputJsonArray.optJSONArray(rowIndex);
                  if (row == null) {
                    row = new JSONArray();
                    outputJsonArray.put(row);
                  }
                  row.put(value);
                  rowIndex++;
                }

              }
              break;
              
            case COLUMNS:
              //columns - push multiple columns
              for (String name : fieldValuesMap.keySet()) {
                row = new JSONArray();
                if (includeFieldNames) {
                  row.put(name);
                }

                for (Object value : fieldValuesMap.get(name)) {
                  row.put(value);
                }
                outputJsonArray.put(row);
              }
              break;
              
            case JSON:
              //json
              rowIndex = 0;
              for (String name : fieldValuesMap.keySet()) {

                for (Object value : fieldValuesMap.get(name)) {
                  jor = outputJsonArray.optJSONObject(rowIndex);
                  if (jor == null) {
                    jor = new JSONObject();
                    outputJsonArray.put(jor);
                  }
                  jor.put(name, value);
                  rowIndex++;
                }
              }
              break;
              
            case FLAT_JSON:
              //flat json
              for (String name : fieldValuesMap.keySet()) {
                for (Object value : fieldValuesMap.get(name)) {
                  outputJsonObject.put(name, value);
                }
              }
              break;
            }
            fieldIndex++;
          }
        }
      }
    } catch (JSONException e) {
      LOGGER.debug("transformData JSON exception.  Data transformation failed.", e);
      throw e;
    }

    return outputJsonData.toString();
  }

  /**
   * Retrieves the values found in jsonData along path, grouped by name 
   * @param jsonData the JSON object or array to search
   * @param path property names leading to the field
   * @param nameProperty property whose value is used as the name of the field value
   * @param altName alternate name for the field
   * @return field values by name
   * @throws JSONException
  */
  private Map<String, List<Object>> getFieldFromJson(Object jsonData, List<String> path, 
      String nameProperty, String altName) throws JSONException {
    Map<String, List<Object>> fieldValues = new LinkedHashMap<String,List<Object>>();
    if (path.size() > 0) {
      List<String> subPath = new ArrayList<String>(path.size() - 1);
      subPath.addAll(path.subList(1, path.size()));
      
      String fieldName = path.get(0);
      
      if (subPath.size() > 0) {
        
        Map<String,List<Object>> childObjects = getChildField(jsonData, fieldName, null, null);
        
        for (String name : childObjects.keySet()) {
          for (Object child : childObjects.get(name)) {
            addAllFields(fieldValues, getFieldFromJson(child, subPath, nameProperty, altName));
          }
        }
      }
      else {
        
        addAllFields(fieldValues, getChildField(jsonData, fieldName, nameProperty, altName));
      }
    }
    return fieldValues;
  }
  
  private Map<String, List<Object>> getChildField(Object parentJson, String fieldName, String nameProperty, String altName) throws JSONException {
    Map<String, List<Object>> childFields = new LinkedHashMap<String,List<Object>>();
    if (parentJson instanceof JSONObject) {
      Object value = ((JSONObject)parentJson).opt(fieldName);
      String id = fieldName;
      if (altName != null && altName.length() > 0) {
        id = altName;
      }
      if (nameProperty != null && nameProperty.length() > 0) {
        Object n = ((JSONObject)parentJson).opt(nameProperty);
        if (n != null && n instanceof String && ((String)n).length() > 0)
          id = (String)n;
      }
          
      List<Object> values = childFields.get(id);
      if (values == null) {
        values = new ArrayList<Object>();
        childFields.put(id, values);
      }
      values.add(value);
    }
    else if (parentJson instanceof JSONArray) {
      for (int i=0; i < ((JSONArray)parentJson).length(); i++) {
        Object item = ((JSONArray)parentJson).get(i);
        Map<String,List<Object>> cf = getChildField(item, fieldName, nameProperty, altName);
        addAllFields(childFields, cf);
      }
    }
    return childFields;
  }
  
  private Map<String, List<Object>> addAllFields(Map<String, List<Object>> fields, Map<String, List<Object>> moreFields) {
    List<Object> values;
    String id;
    for (Map.Entry<String, List<Object>> fieldEntry : moreFields.entrySet()) {
      id = fieldEntry.getKey();
      values = fields.get(id);
      if (values == null) {
        fields.put(id, fieldEntry.getValue());
      }
      else {
        values.addAll(fieldEntry.getValue());
      }
    }
    return fields;
  }

}
