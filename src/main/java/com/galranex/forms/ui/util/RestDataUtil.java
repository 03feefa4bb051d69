/*
 * Fetches a web-service response over HTTP and turns it into lists of strings, one list per bind
 * path, for JSON or XML payloads. getDatafromServiceUrl picks the format from the Content-Type
 * header through getPayLoadType, parses the body, and hands the parsed tree to the matching
 * extractData overload. XML bind paths are XPath expressions, and JSON bind paths are
 * slash-separated pointers resolved by getPointerValue. The JSON overloads call each other
 * recursively, one segment at a time. When a listener is given, the received payload is also
 * logged in indented form.
 */
package com.galranex.forms.ui.util;

import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.util.RuleListener.MessageListener;
import com.galranex.forms.util.RuleObserver.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RestDataUtil {

	/**
	 * Returns one list per bind path, in bind-path order; a 200 response is parsed, 401 and every
	 * other status throw, and the response is closed by the try-with-resources block either way.
	 */
	public static List<List<String>> getDatafromServiceUrl(String getUrl, String[] bindPaths, MessageListener evtListener) throws Exception {
		List<List<String>> data = new ArrayList<List<String>>();
		if (evtListener!=null) evtListener.onMessage(LogLevel.INFO, "Retrieving data from web service end point", getUrl);
		final HttpGet get = HttpClientHolder.get().httpGet(getUrl, UrlRewriteUtil.isInternalUrl(getUrl));
		
        try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(get);) {
            final int status = response.getStatusLine().getStatusCode();	                
            switch(status) {
	            case HttpStatus.SC_OK:                
	            	{
		        		PAYLOAD_TYPE ptype = getPayLoadType(response);
		        		InputStream content = response.getEntity().getContent();
		        		if (ptype==PAYLOAD_TYPE.JSON) {
		        			try {
		    					JsonReader jsonReader = Json.createReader(content);
		    					JsonStructure jsonStruct = jsonReader.read();
		    					if (evtListener!=null) {
		    						String prettyJson=null;
		    						if (jsonStruct.getValueType() == ValueType.OBJECT) {
		    							// The javax.json tree is reparsed with org.json only to
		    							// get 4-space indented text for the log; extraction still
		    							// uses jsonStruct.
		    							prettyJson = new JSONObject(jsonStruct.toString()).toString(4);
		    						} else {
		    							prettyJson = new JSONArray(jsonStruct.toString()).toString(4);
		    						}
		    						evtListener.onMessage(LogLevel.INFO, "JSON data received from web service", prettyJson);
		    					}
		    					for (String bindPath : bindPaths) {
		    						// Each segment is turned back into "/name" form, which
		    						// getPointerValue expects, e.g. "/items/name" splits to ["",
		    						// "items", "name"], becomes ["", "/items", "/name"], and drops
		    						// the empty lead to ["/items", "/name"].
		    						String[] segments = bindPath.split("/");
		    						for (int i=1;i<segments.length;i++) {
		    							segments[i]="/"+segments[i]; 
		    						}
		    						if (segments.length>0 && segments[0].trim().length()==0) {
		    							segments = Arrays.copyOfRange(segments, 1, segments.length);
		    						}
		    						// A bind path of "" or "/" leaves no segments, so it adds no
		    						// list, and the result then holds fewer lists than bind paths
		    						// in the JSON branch.
		    						if (segments.length>0) {
		    							if (jsonStruct.getValueType() == ValueType.OBJECT) {
		    				    			data.add(extractData((JsonObject)jsonStruct, segments));	
		    				    		} else if (jsonStruct.getValueType() == ValueType.ARRAY){
		    				    			data.add(extractData((JsonArray)jsonStruct, segments));
		    				    		} else {
		    				    			throw new Exception("Invalid json");
		    				    		}
		    						}
		    					}
		    				} catch (JsonException je) {
		    					throw new Exception("Invalid json: "+ je.getLocalizedMessage());
		    				}
		        		} else {
		        			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    		        factory.setNamespaceAware(true);
		    		        // Do not resolve external entities or DTDs from remote data
		    		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    		        DocumentBuilder builder = factory.newDocumentBuilder();
		    		        Document xmlDoc = null;
		    		        try {
		    		        	xmlDoc = builder.parse(content);
		    		        } catch (SAXException saxException) {
		    		            throw new Exception("Bad data received from web service (SAXException): "+saxException.getMessage(),saxException);
		    		        } catch (IOException ioException) {
		    		            throw new Exception("Bad data received from web service (IOException): "+ioException.getMessage(),ioException);
		    		        }
		    		        if (evtListener!=null) {
		    		            TransformerFactory tf = TransformerFactory.newInstance();
		    		        	Transformer transformer = tf.newTransformer();
		    		        	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		    		        	transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		    		        	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    		        	transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    		        	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		    		        	ByteArrayOutputStream baos=new ByteArrayOutputStream();
		    		        	// The serialized document is for the log only; xmlDoc itself is
		    		        	// not changed.
		    		        	transformer.transform(new DOMSource(xmlDoc), new StreamResult(new OutputStreamWriter(baos, "UTF-8")));
		    		            evtListener.onMessage(LogLevel.INFO,"XML data received from web service", baos.toString());
		    		        }
		    				
		    				// Unlike the JSON branch, every XML bind path adds exactly one list,
		    				// even when it is empty.
		    				for (String bindPath : bindPaths) {
		    					data.add(extractData(xmlDoc, bindPath));	
		    				}
		        		}
	            	}
	            	break;
	            case HttpStatus.SC_UNAUTHORIZED:
	            	throw new Exception("Service call failed because not authorized (401).  Try configuring http authentication credentials by editing your tenant (requires tenant admin priv).");
	            default:
	            	 throw new Exception("Service call failed with code: "+status+" ("+response.getStatusLine()+")");
            }
        }
		return data;
	}

	/**
	 * Evaluates xpathStr as a node-set and returns each matched node's text content; a malformed
	 * expression yields an empty list rather than an exception.
	 */
	static List<String> extractData(Document xmlDoc, String xpathStr) {
		List<String> data = new ArrayList<String>();
		
		XPath xpath = XPathFactory.newInstance().newXPath();	
		final String nsPrefix = xmlDoc.getDocumentElement().getPrefix();
		final String nsUri = xmlDoc.getDocumentElement().getNamespaceURI();
		
		// Only the root element's own prefix resolves, to the root's namespace URI; any other
		// prefix resolves to null, and a root with no prefix makes no prefix resolvable.
		xpath.setNamespaceContext(new NamespaceContext() {	
		    public String getNamespaceURI(String prefix) {
		        if (nsPrefix!=null && nsPrefix.equals(prefix)) {
		        	return nsUri;
		        }
		        return null;
		    }

		    @Override
		    public String getPrefix(String namespaceURI) {
		        return null;
		    }

		    @Override
		    public Iterator getPrefixes(String namespaceURI) {
		        return null;
		    }
		});
		
		NodeList nodes;
		try {
			nodes = (NodeList) xpath.evaluate(xpathStr, xmlDoc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				data.add(nodes.item(i).getTextContent());
			}
		} catch (XPathExpressionException e) {
			//Eat.
		}
	    
	    return data;
	}

	/**
	 * Resolves one "/key" or "/index" segment against an object or array, e.g. "/2" on an array
	 * returns its third element; a bare "/" returns jsonStruct itself, and a missing key,
	 * non-numeric or out-of-range index, or primitive target throws JsonException.
	 */
	private static JsonValue getPointerValue(JsonStructure jsonStruct, String bindPath) {
		if (bindPath==null || bindPath.trim().length()==0) return null;
		bindPath = bindPath.substring(1).trim();
		if (bindPath.trim().length()==0) return jsonStruct;

		if (jsonStruct.getValueType() == ValueType.OBJECT) {
			JsonObject jObj = (JsonObject) jsonStruct;
			if (jObj.containsKey(bindPath)) return jObj.get(bindPath);
			else throw new JsonException("No value");
		} else if (jsonStruct.getValueType() == ValueType.ARRAY) {
			try {
				int index = Integer.parseUnsignedInt(bindPath);
				return ((JsonArray)jsonStruct).getValuesAs(JsonValue.class).get(index); 
			} catch (NumberFormatException nfe) {
				throw new  JsonException("No value");
			} catch (IndexOutOfBoundsException ioobe) {
				throw new  JsonException("No value");
			}
		} else {
			throw new JsonException("No value");
		}
	}

	/**
	 * Resolves the first segment, then recurses on the rest through the JsonObject or JsonArray
	 * overload; a primitive met before the last segment contributes nothing.
	 */
	static List<String> extractData(JsonStructure jsonStruct, String[] bindPathSegments) {
		List<String> data = new ArrayList<String>();
		try {
			JsonValue value = getPointerValue(jsonStruct, bindPathSegments[0]);
			if (bindPathSegments.length>1) {
				if (value.getValueType() == ValueType.OBJECT) {
					data.addAll(extractData((JsonObject)value, Arrays.copyOfRange(bindPathSegments, 1, bindPathSegments.length)));	
				} else if (value.getValueType() == ValueType.ARRAY){
					data.addAll(extractData((JsonArray)value, Arrays.copyOfRange(bindPathSegments, 1, bindPathSegments.length)));
				} 
			} else {
				// At the last segment an array is flattened into its elements' JSON text, so
				// string elements keep their quotes, while a lone string value is added without
				// quotes.
				if (value.getValueType() == ValueType.ARRAY){
					List<JsonValue> items = ((JsonArray)value).getValuesAs(JsonValue.class);
					for (JsonValue v : items) {
						data.add(v.toString());
					}
				} else if (value.getValueType() == ValueType.STRING) {
					data.add(((JsonString)value).getString());
				} else {
					data.add(value.toString());
				}
			}
		} catch (JsonException je) {
			//EAT
		}
		return data;
	}
	
	/**
	 * A numeric first segment indexes into the array; any other segment is applied to every item,
	 * e.g. [{"n":"x"},{"n":"y"}] with ["/n"] gives ["x","y"].
	 */
	static List<String> extractData(JsonArray jsonArr, String[] bindPathSegments) { 
		List<String> data = new ArrayList<String>();
		try {
			boolean isArrayJsonPointer=false;
			try {
				Integer.parseUnsignedInt(bindPathSegments[0].substring(1));
				isArrayJsonPointer=true;
			} catch (NumberFormatException nfe) {
				isArrayJsonPointer=false;
			}
			if (isArrayJsonPointer) {
				// The cast selects the JsonStructure overload, which resolves the index; calling
				// this overload again would loop on the same arguments.
				data.addAll(extractData((JsonStructure)jsonArr, bindPathSegments));
			} else {
				List<JsonValue> items = jsonArr.getValuesAs(JsonValue.class);
				for (JsonValue item : items) {
					if (item.getValueType() == ValueType.OBJECT){
						data.addAll(extractData((JsonObject)item, bindPathSegments));
					} else if (item.getValueType() == ValueType.ARRAY){
						data.addAll(extractData((JsonArray)item, bindPathSegments));
					} else {
						// Primitive items are added only when one segment remains, without
						// checking that segment, so ["a","b"] with ["/k"] yields ["a","b"].
						if (bindPathSegments.length==1) {
							if (item.getValueType() == ValueType.STRING) {
								data.add(((JsonString)item).getString());
							} else {
								data.add(item.toString());
							}
						}
					}
				}
			}
		} catch (JsonException je) {
			//EAT
		}
		return data;
	}
	
	/**
	 * A Content-Type header containing "xml" in any case selects XML; a missing header or any
	 * other type is treated as JSON.
	 */
	private static PAYLOAD_TYPE getPayLoadType(HttpResponse httpMethod) {
	      Header h = httpMethod.getFirstHeader(HTTP.CONTENT_TYPE);
	      if (h != null && h.toString().toLowerCase().contains("xml")) {
	    	  return PAYLOAD_TYPE.XML;
	      } else {
	    	  return PAYLOAD_TYPE.JSON;
	      }
	}

	private static enum PAYLOAD_TYPE {
		JSON, XML
	}

}
