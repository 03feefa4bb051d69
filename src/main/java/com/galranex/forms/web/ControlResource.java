/*
 * Serves one form control, which earlier code stores as a request attribute, through three HTTP
 * methods. GET renders the control's markup through an XSL template and returns it with the
 * initial state of nested controls. POST adds or removes a repeat item. PUT applies a client state
 * object to the control, revalidates the form and returns the states of the controls that changed.
 * POST and PUT attach a ControlStateAccumulator to the form so that changes from model updates and
 * rules are collected, turn the collected states into JSON, and detach it in a finally block.
 * Every body is "x=" followed by JSON text, and the static signature helpers are used by the PUT
 * path.
 */
package com.galranex.forms.web;

import com.obvefen.flows.util.FlowsUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.form.datavis.instance.ChartControl;
import com.galranex.forms.form.datavis.instance.DataTableControl;
import com.galranex.forms.form.datavis.instance.DataVisComponent;
import com.galranex.forms.form.instance.ComboBoxControl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SignatureControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.instance.util.MobileFormValidAnalyzer;
import com.galranex.forms.form.instance.util.ValueParser;
import com.galranex.forms.form.type.ComboBoxControlType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.ui.util.ControlStateGeneratorInit;
import com.galranex.forms.ui.util.ControlStateRepeatItems;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormRepeatsUtil;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.emf.common.util.BasicEList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control resource.
 */
public class ControlResource extends Resource
{
    /**
     * The logger category is the fixed string given here rather than this class, so logging
     * configuration must use that exact name.
     */
    final static Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ControlResource");

    /**
     * Constructor.
     */
    public ControlResource(String userAttribute, final String currentUserAttribute, final String appUserAttribute, final String applicationAttribute, final String controlAttribute, final String outputAttribute)
    {
        // get control
        handle("GET", new Handler()
        {
            // Only the "html" output type is handled; any other value, including a missing
            // parameter, ends in a ServletException.
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
            {
                // The control must already be on the request under controlAttribute; if it is
                // missing, the null fails inside the try below and comes back wrapped in a
                // ServletException.
                Control control = (Control)request.getAttribute(controlAttribute);

                String outputType = request.getParameter(outputAttribute);
                if ("html".equals(outputType))
                {
                    try
                    {
                        // The template reads "edit" to choose between edit-mode and run-mode
                        // markup for the control.
                        request.setAttribute("edit", FormsUtil.isEditing(control.getForm()));
                        // if this control is a repeat item, set the item index request param
                        if(control.getParentControl() != null && control.getParentControl() instanceof RepeatControl) {
                            // itemIndex is one-based: the first item in the repeat, at list
                            // position 0, gets 1.
                            request.setAttribute("itemIndex", control.getParentControl().getControls().indexOf(control) + 1);
                            
                            // control is a repeat item
                            // if control is inside a table control set the rcId param with
                            // id of the containing table control.
                            if (control.getParentControl().getParentControl() instanceof TableControl)
                            {
                                // For a repeat that sits directly inside a table control, the
                                // template is given the table's id as rcId instead of the repeat's
                                // id.
                                request.setAttribute("rcId", control.getParentControl().getParentControl().getId());
                            }
                            else
                            {
                                request.setAttribute("rcId", control.getParentControl().getId());
                            }
                        }
                        // The template is fed the parent control rather than the control itself,
                        // so it renders the control in the context of its container.
                        request.setAttribute(SaxonServlet.SOURCE_ATTR, control.getParentControl());

                        JSONObject obj = new JSONObject();
                        // The XSL result is a string of XHTML that the client inserts in place of
                        // the control.
                        obj.put("controlXhtml", ((ApplicationContainer)getContainer()).evaluateTemplate(request, response, "/WEB-INF/xsl/app/core/control.xsl"));
                        
                        /*
                         * For table controls, we need to generate initial state for all
                         * nested controls upfront i.e. eager init.
                         */
                        obj.put("controls", ControlStateRepeatItems.generateState(control));

                        // The same framing is used by every handler in this class: "x=" followed
                        // by the JSON text, encoded as UTF-8.
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch (Exception e)
                    {
                        // Any failure, from rendering or from JSON building, is rethrown as a
                        // ServletException with the original cause.
                        throw new ServletException(e);
                    }
                }
                else
                {
                    // Reached for every output type except "html".
                    throw new ServletException("Method not implemented");
                }
            }
        });

        // repeats
        handle("POST", new Handler()
        {
            // Values of the "action" request parameter that the POST handler acts on; any other
            // action returns without writing a body.
            public static final String ADD_ITEM_ACTION = "addItem";
            public static final String REMOVE_ITEM_ACTION = "removeItem";
            // Value of the "limit" parameter that turns an add into "fill up to the minimum
            // occurrence count".
            public static final String ADD_TO_MIN_LIMIT = "addToMinLimit";
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
            {
                Control control = (Control)request.getAttribute(controlAttribute);
                Form form = control.getForm();
                // The flag is stored as the string "true" or "false" for the templates rendered
                // later in this request.
                request.setAttribute("enhancedAccessibility", FormsUtil.isAccessible(form) ? "true" : "false");
                // for control states
				ControlStateAccumulator accumulator = null; 

                // action add item or remove item
                String action = request.getParameter("action");
                // limit only changes the add path; the remove path ignores it.
                String limit = request.getParameter("limit");
                if (ADD_ITEM_ACTION.equals(action))
                {
                    // The assert is checked only when assertions are enabled; otherwise a parent
                    // that is not a RepeatControl fails with a ClassCastException on the next
                    // line.
                    assert control.getParentControl() instanceof RepeatControl;                
                    RepeatControl rc = (RepeatControl)control.getParentControl();
                    // A disabled repeat gets no item added and the response has no body.
                    if (!rc.isEnabled())
                    {
                        return;
                    }

                    try
                    {
                    	// The accumulator is registered before any model change, so the new item
                    	// and every change that rules make in response to it are recorded.
                    	accumulator = new ControlStateAccumulator();
                    	// register the accumulator
                    	AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
                    	
                        JSONObject obj = new JSONObject();

                        // insert after the current item
                        int index =  control.getParentControl().getControls().indexOf(control) + 1;
                        
                        // In addToMinLimit mode nothing is added once the repeat holds at least
                        // minOccurs items; for example, with minOccurs 3 and 3 items, the reply
                        // only carries controlAdded false.
                        if (limit != null && limit.equals(ADD_TO_MIN_LIMIT) && control.getParentControl().getControls().size() >= control.getBinding().getMinOccurs()) {
                        	obj.put("controlAdded", false);
                        } else {
                        	if (limit != null && limit.equals(ADD_TO_MIN_LIMIT)) {
                        		// In addToMinLimit mode the new item goes at the end of the repeat
                        		// instead of right after the current item; with 2 items the index
                        		// becomes 2.
                        		index = rc.getControls().size();
                        	}
	                        // addRepeatItem inserts at the given position and returns the new item
	                        // control.
	                        Control repeatItem = rc.addRepeatItem(index);
	
	                        ControlStateAccumulator.ControlAdder adder = accumulator.new ControlAdder();
	                        // ControlAdder is an inner object of this accumulator; it records the
	                        // new item and its descendants so that their states are reported even
	                        // though the client has never seen them.
	                        adder.addControls(repeatItem);
	                        
	                        // The index is read again from the new item's actual position, not
	                        // taken from the computed insert index.
	                        request.setAttribute("itemIndex", repeatItem.getParentControl().getControls().indexOf(repeatItem) + 1);
	                        request.setAttribute("rcId", repeatItem.getParentControl().getId());
	                        // This time the template source is the repeat itself, so control.xsl
	                        // renders the new item within its repeat.
	                        request.setAttribute(SaxonServlet.SOURCE_ATTR, repeatItem.getParentControl());
	
	                        String xhtml = ((ApplicationContainer)getContainer()).evaluateTemplate(request, response, "/WEB-INF/xsl/app/core/control.xsl");
	                        obj.put("controlXhtml", xhtml);
	                        // controlAdded tells the client whether to insert controlXhtml.
	                        obj.put("controlAdded", true);

                    	}
                        /* rules */
                        if (FormsUtil.isEditing(form)){
                        	
                        	// add full state
                            JSONObject state = Utilities.getFullChangedStates(accumulator);
                    		// In edit mode full states of the recorded controls are sent,
                    		// otherwise only their changed features; the key is left out when
                    		// nothing was recorded.
                    		if (state.length() > 0) {
                    			obj.put("accumulatedStates", state);
                    		}
                    		
                        } else {
                    		// add state only for the changed controls
                    		JSONObject state = Utilities.getChangedStates(accumulator);
                    		if (state.length() > 0){
                    			obj.put("accumulatedStates", state);
                    		}
                        }
                    	
                        // The unsaved-changes flag is placed on the response by
                        // UnsavedChangesStateFilter, not in the JSON body.
                        UnsavedChangesStateFilter.setUnsavedChangesResponseState(response, FormsUtil.hasUnsavedChanges(form));
                        request.setAttribute("edit", FormsUtil.isEditing(form));
                        
                        // flush yields the rule trace collected for this form, or null, in which
                        // case no ruleTrace key is sent.
                        String trace = FormRuleListener.flush(form);
                        if (trace != null) {
                        	obj.put("ruleTrace", trace);
                        }
                        
                        // Logs the form's documents after the change, for diagnosing how data
                        // moved.
                        DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "Form documents after item added");
                        
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch (Exception e)
                    {
                        // Any failure during the add is wrapped; the finally block still runs, so
                        // the accumulator is detached.
                        throw new ServletException(e);
                    }
                    finally
                    {
                        // These attributes were set only for the template call, and they are
                        // removed so that later processing of this request does not see them.
                        request.removeAttribute("itemIndex");
                        request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                    	
        	            // unregister the accumulator
        	            AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
                    }
                }
                else if (REMOVE_ITEM_ACTION.equals(action))
                {
                    // A control that is not deletable is left in place and the response has no
                    // body.
                    if (!control.isDeletable())
                    {
                        return;
                    }

                    // Same precondition as the add path: the control must be an item of a
                    // RepeatControl.
                    assert control.getParentControl() instanceof RepeatControl;
                    RepeatControl rc = (RepeatControl)control.getParentControl();
                    // Items of a disabled repeat are never removed.
                    if (!rc.isEnabled())
                    {
                        return;
                    }

                    try
                    {
                    	// Registered before the removal, so controls changed by the removal or by
                    	// rules are recorded.
                    	accumulator = new ControlStateAccumulator();
                    	// register the accumulator
                    	AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
                    	
                        // The control's own position is the index removed, with no offset as in
                        // the add path.
                        int index =  control.getParentControl().getControls().indexOf(control);

                        Control repeatItem = ((RepeatControl)control.getParentControl()).removeRepeatItem(index);
                        // The removed item's id lets the client drop that item's markup.
                        JSONObject obj = new JSONObject().put("itemId", repeatItem.getId());
                        // Unlike the add path, removal always sends full states plus the flow
                        // state, whatever the edit mode.
                        JSONObject state = Utilities.getFullChangedStatesPlusFlowState(form, accumulator);
                        if(state.length() > 0) {
                            obj.put("accumulatedStates", state);
                        }
                        
                        // Same rule-trace handling as the add path.
                        String trace = FormRuleListener.flush(form);
                        if (trace != null) {
                        	obj.put("ruleTrace", trace);
                        }
                        
                        // Logs the form's documents after the removal.
                        DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "Form documents after item removed");
                        
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        // The body has the same "x=" framing as the other handlers.
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch (Exception e)
                    {
                        // Wrapped, and the accumulator is still unregistered in finally.
                        throw new ServletException(e);
                    }
                    finally
                    {
        	            // unregister the accumulator
        	            AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
                    }
                }
            }
        });

        // update
        handle("PUT", new Handler()
        {
            // Steps run in a fixed order: the state parameter is checked, disabled controls are
            // short-circuited, each state key present is applied, nested repeats are fixed, the
            // form is validated, and changed states are collected and written; the finally block
            // always logs and releases the accumulator.
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
            {
                Control control = (Control)request.getAttribute(controlAttribute);
                ControlType ct = control.getType();
                // The form owns the document set, the accumulator registration and the validation
                // that follow.
                Form form = control.getForm();
                // for control states
                ControlStateAccumulator accumulator = null; 

                // Only when _valueUpdate is exactly "true" is the "value" key applied; all other
                // state keys are applied regardless.
                String valueUpdate = request.getParameter("_valueUpdate");
                // Logs the form's documents before any change, to pair with the log in the finally
                // block.
                DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "BEFORE control update");

                try
                {
                    String stateParameter = request.getParameter("state");
                    // A missing or empty state parameter is logged and the request ends with no
                    // body; the accumulator is still null, so the finally block skips cleanup.
                    if (stateParameter == null || stateParameter.length() == 0)
                    {
                    	LOGGER.warn("WARNING: null state parameter for request : " + request.getRequestURI());
                        return;
                    }
                    
                    // collects the states of the controls changed by this update
                	accumulator = ControlStateAccumulator.adapt(form);
                    
                    // Gives access to the flow that contains the form, if any, and to the device
                    // kind used for mobile validation.
                    ConfigurationAdapter ca = ConfigurationAdapter.get(form);

                    // If control is disabled or transient disabled and control is not Upload, SwitchCase or Section
                    // Switch case represents the state of  group control as selected or not
                    // Upload can't be "updated" but we need its valid/invalid state, readOnly, hidden,min/max/filetype
                    // will still be handled by FormValidAnalyzer.validateForm(). 
                    if ((!control.isEnabled() || control.isTransientDisabled() || FormsUtil.hasDisabledAscendentParents(control)) 
                			  && !(control instanceof UploadControl) && !(control instanceof SwitchCase)
                			  && !(control instanceof SectionControl)) {                		  
                		
                		// No posted state is applied to a disabled control, so the reply is this
                		// control's full current state and the client is brought back in line with
                		// the server.
                		accumulator.addControl(control);
                		JSONObject obj = Utilities.getFullChangedStates(accumulator);
                		
                    	// Flow state is sent only when the form is not being edited, the same rule
                    	// as the normal path below.
                    	if (!FormsUtil.isEditing(form)) {
                    		JSONObject flowState = FlowsUtil.getFlowState(form);
                            if (flowState != null) {                            
                                obj.put("flow-state", flowState);
                            }
                    	}
                        
                		String json = "x=" + obj.toString();
                		response.setContentType("text/json; charset=utf-8");
                		response.getOutputStream().write(json.getBytes("utf-8"));

                		// The disabled path ends here, skipping validation and rule tracing.
                		return;
                	}
                    // A malformed state string throws a JSONException here, which surfaces as a
                    // ServletException.
                    JSONObject state = new JSONObject(stateParameter);

                    // value
                    String value = state.optString("value");
                    // Collects the new values for the control; it is reused for attachment
                    // handling further down.
                    List<String> list = new ArrayList<String>(1);
                    if ("true".equals(valueUpdate))
                    {
                        // A "value" that is present but JSON null is handled by the else branches
                        // below, which clear or default the control.
                        if (!state.isNull("value"))
                        {
                        	// Utilities.checkReadOnly is called before every change to form data
                        	// in this handler.
                        	Utilities.checkReadOnly(form);
                        	
                            // An array value becomes one entry per element, each passed through
                            // removeInvalidHTMLChars; a scalar value is stored as its string form
                            // without that filtering.
                            JSONArray values = state.optJSONArray("value");
                            if (values != null)
                            {
                                if (values.length() > 0)
                                {
                                	for (int i=0; i<values.length(); i++)
                                	{
                                		list.add(FormsUtil.removeInvalidHTMLChars(values.getString(i)));
                                	}
                                }
                                else if (control instanceof SelectControl && 
                                		ct.getDisplayType() != null && 
                                		ct.getDisplayType().equals(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString()))
                                   {
                                	      // An empty array on a boolean-checkbox select lets
                                	      // FormsUtil fill the list with the unchecked value; any
                                	      // other control gets an empty list.
                                	      FormsUtil.setBooleanCheckboxValue(control,ct, list);                                       
                                	}
                            }
                            else
                            {
                            	list.add(state.optString("value"));
                            }
                            // Replaces all of the control's values at once with the collected
                            // list.
                            control.setValues(list);
                        } 
                        else if (control instanceof SelectControl && 
                        		ct.getDisplayType() != null && 
                        		ct.getDisplayType().equals(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString()))
                         {
                            // A JSON null value on a boolean checkbox means it was unchecked.
                            if(control.isRequired()) {
                                // we've deselected the required boolean checkbox. 
                                // use the second allowed value, or false if there is only one
                                
                                List<String> av = control.getBinding().getAllowedValues();
                                // With allowed values ["true","false"], unchecking a required
                                // checkbox stores "false"; with a single allowed value the boolean
                                // false is stored instead.
                                if(av.size() > 1) {
                                    control.setValue(av.get(1));
                                } else {
                                    control.setValue(false);
                                }
                            } else {
                                // we've deselected the boolean checkbox
                                control.setValues(null);
                            }
                            
                         } else if(control.getBinding() != null && !(control instanceof UploadControl) && 
                        		 	!(control instanceof GroupControl) && !(control instanceof SignatureControl)) {
                        	// if control bound clear value
                        	control.setValues(null);
                        }
                    }
                   
                    // update comment value for SelectControl
                    if(control instanceof SelectControl)
                    {
                        // The comment value is set from every state posted for a select control,
                        // so leaving commentValue out or sending it empty both clear it to null.
                        SelectControl select = (SelectControl)control;
                        if (state.has("commentValue"))
                        {
                        	String commentValue = state.optString("commentValue");
                        	// Only a non-empty string is kept as the comment.
                        	if(commentValue != null && commentValue.length() != 0)
                            {
                        		select.setCommentValue(commentValue);
                            }
                            else 
                            {
                                // set undefined
                               select.setCommentValue(null);
                            }
                        }
                    	// if commentValue undefined remove value
                        else
                        {
                            // set undefined
                           select.setCommentValue(null);
                        }
                    }

                    // expanded
                    if (!state.isNull("expanded"))
                    {
                        // The "expanded" key is taken as a string and parsed; the control must be
                        // a GroupControl or the cast fails.
                        String expanded = state.getString("expanded");
                        if (Boolean.parseBoolean(expanded))
                        {
                            ((GroupControl)control).setExpanded(true);
                        }
                        else
                        {
                            ((GroupControl)control).setExpanded(false);
                        }
                    }

                    // selected
                    if (!state.isNull("selected"))
                    {
                        // The "selected" key applies only to SwitchCase controls; any other type
                        // fails the cast.
                        String selected = state.getString("selected");
                        if (Boolean.parseBoolean(selected))
                        {
                            ((SwitchCase)control).setSelected(true);
                        }
                        else
                        {
                            ((SwitchCase)control).setSelected(false);
                        }
                    }

                    // clicked
                    if (!state.isNull("clicked"))
                    {
                    	// Only the presence of "clicked" matters; setting and then unsetting the
                    	// flag makes it a one-off event that listeners see, and it leaves the
                    	// trigger ready for the next click.
                    	Utilities.checkReadOnly(form);                    
                        ((TriggerControl)control).setClicked(true);
                        ((TriggerControl)control).unsetClicked();
                    }

                    // matchText.
                    if (!state.isNull("matchText"))                
                    {
                    	// The read-only check runs for any control that receives matchText, even
                    	// though only combo boxes act on it.
                    	Utilities.checkReadOnly(form);
                    	
                        if(control instanceof ComboBoxControl)
                        {    
                            ComboBoxControl cbControl = (ComboBoxControl)control;
                            String matchText = state.optString("matchText");
                            ComboBoxControlType cbct = (ComboBoxControlType)cbControl.getType();
                            // Matching options are recomputed on every request for a web-service
                            // option source, and for other sources only when the typed text
                            // changed.
                            if("WEB_SERVICE".equals(cbct.getOptionsSrcType()) ||
                               !matchText.equals(cbControl.getMatchText()))
                            {
                                cbControl.setMatchText(matchText);
                                // The options are read and written back so that they are computed
                                // once for the new match text.
                                cbControl.setMatchingOptions(cbControl.getMatchingOptions());
                            }
                        }
                    }
                    // Row, cell and selection data are applied only to data-table controls; other
                    // controls ignore these keys.
                    if(control instanceof DataTableControl)
                    {
                    	// rowData arrives as JSON text holding an object or an array; an empty
                    	// string unsets the row data.
                    	if (!state.isNull("rowData"))
                        {
                    		String val = state.optString("rowData");
                    		if(val != null && val.length() != 0)
                    		{
                    			try {
                    				// The object form is tried first and stored as a key-to-value
                    				// map.
                    				JSONObject rowDataJson = new JSONObject(val);
                    				Map<String, Object> rowData = new HashMap<String, Object>();
                    				for (Iterator<String> iter = rowDataJson.keys(); iter.hasNext(); ) {
                    					String key = iter.next();
                    					rowData.put(key, rowDataJson.get(key)); 				  
                    				}
                    				((DataTableControl) control).setRowData(rowData);
                    			}
                    			catch(JSONException e)
                    			{
                    				// might be a JSONArray ...
                    				JSONArray rowDataJson = new JSONArray(val);
                    				// When object parsing fails the text is parsed as an array and
                    				// stored as a list; if that also fails, the JSONException ends
                    				// the request.
                    				List<Object> rowData = new ArrayList<Object>(rowDataJson.length());
                    				for (int idx = 0; idx < rowDataJson.length(); idx++) { 
                    					rowData.add(rowDataJson.get(idx));
                    				}
                    				((DataTableControl) control).setRowData(rowData);
                    			}
                    		}
                    		else 
                    		{
                    			((DataTableControl) control).unsetRowData();
                    		}
                        }
                    	// Cell data is stored as the raw string; an empty string unsets it.
                    	if (!state.isNull("cellData"))
                        {
                    		String val = state.optString("cellData");
                    		if(val != null && val.length() != 0)
                    		{
                    			((DataTableControl) control).setCellData(val);
                    		}
                    		else 
                    		{
                    			((DataTableControl) control).unsetCellData();
                    		}
                        }
                    	// selectedRows is JSON array text whose elements may each be an array, an
                    	// object or a plain value.
                    	if (!state.isNull("selectedRows"))
                        {
                    		String val = state.optString("selectedRows");
                    		if(val != null && val.length() != 0)
                    		{
                    			try {
                    				JSONArray rowsJson = new JSONArray(val);
                    				List<Object> rows = new ArrayList<Object>(rowsJson.length());
                    				for (int idx = 0; idx < rowsJson.length(); idx++) { 
                    					// An array element becomes a List, an object element a Map
                    					// and any other element is kept as is, so
                    					// [[1,2],{"a":3},4] gives a list, a map and 4.
                    					if (rowsJson.get(idx) instanceof JSONArray) {
	                    					JSONArray rowDataJson = (JSONArray)rowsJson.get(idx);
	                    					List<Object> rowData = new ArrayList<Object>(rowDataJson.length());
	                    					for (int j = 0; j < rowDataJson.length(); j++) { 
	                    						rowData.add(rowDataJson.get(j));
	                    					}
	                    					rows.add(rowData);
                    					} else if (rowsJson.get(idx) instanceof JSONObject) {
	    	           					 	JSONObject rowDataJson = (JSONObject)rowsJson.get(idx);
	    	           					 	Map<String, Object> rowData = new HashMap<String, Object>();
	    	           					 	for (Iterator<String> iter = rowDataJson.keys(); iter.hasNext(); ) {
		    	           					String key = iter.next();
		    	           					rowData.put(key, rowDataJson.get(key)); 				  
	    	           					 	}
	    	           					 	rows.add(rowData);
                    					} else {	
                    						rows.add(rowsJson.get(idx));
                    					}
                    				 }				  
                    				((DataTableControl) control).setSelectedRows(rows);
                    				
                    			} catch(JSONException e) {
	   
                    				// Unparseable selection text is only logged, and the previous
                    				// selection stays in place.
                    				LOGGER.error("Expected JSONArray", e);
                    			}
                    		}
                    		else 
                    		{
                    			((DataTableControl) control).unsetSelectedRows();
                    		}
                        }
                    }
                    // Only the presence of itemSelected matters; chart controls first take the
                    // selected category, name and values from the state.
                    if (!state.isNull("itemSelected")) {

                    	if (control instanceof ChartControl) {
                    	  // For each chart field a non-empty string sets it and an empty one
                    	  // unsets it; a missing or null key leaves it unchanged.
                    	  if (!state.isNull("selectedCategory"))
                    	  {
                   	        String val = state.optString("selectedCategory");
                   	        if (val != null && val.length() != 0) {
                   	    	  ((ChartControl)control).setSelectedCategory(val);
                   	        } else {
                   	    	  ((ChartControl)control).unsetSelectedCategory();
                   	        }  
                    	  }
                    	  if (!state.isNull("selectedCategoryName"))
                     	  {
                    	   	    String val = state.optString("selectedCategoryName");
                    	   	    if (val != null && val.length() != 0) {
                    	   		    ((ChartControl)control).setSelectedCategoryName(val);
                    	   	    } else {
                    	   		    ((ChartControl)control).unsetSelectedCategoryName();
                    	   	    }  
                     	  }
                    	  if (!state.isNull("selectedValue"))
                     	  {
                     	    String val = state.optString("selectedValue");
                     	    if (val != null && val.length() != 0) {
                     	    	((ChartControl)control).setSelectedValue(val);
                     	    } else {
                     	    	((ChartControl)control).unsetSelectedValue();
                     	    } 
                     	  } 
                      	  if (!state.isNull("selectedXValue"))
                    	  {
                   	        String val = state.optString("selectedXValue");
                   	        if (val != null && val.length() != 0) {
                   	    	  ((ChartControl)control).setSelectedXValue(val);
                   	        } else {
                   	    	  ((ChartControl)control).unsetSelectedXValue();
                   	        }                        	  
                    	  } 
                    	}
                    	((DataVisComponent)control).setItemSelected(true);
                        ((DataVisComponent)control).unsetItemSelected();
                    }	
                    // The double-click flag is parsed from the string, and only data-table
                    // controls act on it.
                    if (!state.isNull("itemDblClicked")) {
                    	String dblClicked = state.getString("itemDblClicked");
                    	if (control instanceof DataTableControl) {                    
	                    	// "true" sets the flag and any other string unsets it.
	                    	if (Boolean.parseBoolean(dblClicked)) {                    
	                        	((DataTableControl)control).setItemDblClicked(true);                    	                    	                
	                        } else {
	                        	((DataTableControl)control).unsetItemDblClicked();	                  
	                        }
                    	}
                    }

                    //if there are any attachments, update their values in the Control object (used for validation)
                    //and delete any that are no longer necessary (because deleting a file removes it from the list)
                    if (!state.isNull("attachments"))
                    {
                    	// Attachment ids in the state are the ones the client still lists; any of
                    	// the control's current ids missing from the state is removed.
                    	Utilities.checkReadOnly(form);
                    	
                        JSONArray values = state.optJSONArray("attachments");
                        // The control's current values are kept in list so posted ids can be
                        // checked against them.
                        list = control.getValues();                    
                        // remove attachment from the document set
                        for (Object o : list)
                        {
                        	// Example: current values ["a","b"] with posted ["b","c"]; "a" is
                        	// removed from the document set.
                        	if (!containsAttachment((String)o, values)) {                        		
                        		// Attachment not in the list remove it 
	                        	Attachment a = null;
	                            DocumentContainer dc = form;
	                           	// Attachments live in the flow's document set when the form is
	                           	// part of a flow, and in the form's otherwise.
	                           	if (ca.getFlow() != null) 
	                           		dc = ca.getFlow();
	                        	// Linear search for the attachment whose id matches the value
	                        	// being dropped.
	                        	for (Object o2 : dc.getDocumentSet().getAttachments())
	                        	{
	                        		Attachment a2 = (Attachment)o2;
	                        		if (a2.getId().equals(o))
	                        		{
	                        			a = a2;
	                        			break;
	                        		}
	                        	}
	                        	dc.getDocumentSet().getAttachments().remove(a);                        		                        
                            }                        	                        	
                        }
                        //copy the list of values passed in to the list on the control object
                        List<String> newList = new BasicEList<String>();
                        // Only posted ids that are non-empty and already among the control's
                        // values are kept, so the example above leaves the values as ["b"] and
                        // ignores "c".
                        for (int i=0; i<values.length(); i++)
                        {
                        	String file = (String)values.get(i);
                        	if (file != null && file.length() > 0)
                        	{
                        		//keep only files already known to the control
                        		if (list.contains(file))
                        		{
                        			newList.add(file);
                        		}
                        	}
                        }
                        control.setValues(newList);
                        // This branch treats the control as an UploadControl; the maximum-reached
                        // state is computed from the new value list.
                        FormValidAnalyzer.setMaxReached((UploadControl)control, control.getValues());
                        // Stores the validity recomputed from the new values.
                        control.setValid(control.isValid());
                    }
                    
                    if (!state.isNull("signatureData")) {
                    	
                    	Utilities.checkReadOnly(form);
                    	
                    	// attachments of the flow, or of the form when not in a flow
                    	List<Attachment> attachments = null;
                    	// The signature image lives in the same document set as other attachments:
                    	// the flow's if there is one, otherwise the form's.
                    	if (ca.getFlow() != null) {
                            attachments = ca.getFlow().getDocumentSet().getAttachments();
                        } else {
                    		attachments = form.getDocumentSet().getAttachments();
                    	}
                    	
                        // set the value of the control to the id of the attachment that holds signature png data;
                    	// if the user re-signs, we remove the previous image attachment from the document set and create
                    	// a new attachment for the signature
                    	int indexToRemove = 0;
                    	// The previous signature is found by its attachment id, which is the
                    	// control's first value.
                    	if (control.getValues() != null && control.getValues().size() > 0) {                    		
                    		String existingSignatureAttId = control.getValues().get(0);
                    		for (Attachment a : attachments) {
                    			if (a.getId().equals(existingSignatureAttId)) {
                    				break;
                    			}
                    			// Counts positions until a match; with attachments [x, y, z] and
                    			// existing id y the index stops at 1 and y is removed.
                    			indexToRemove++;
                    		}
                    		// When no attachment matches, the index equals the list size and
                    		// nothing is removed.
                    		if (indexToRemove < attachments.size()) {
                    			attachments.remove(indexToRemove);
                    		}                    		
                    	} 
                    	// Values are cleared first, so an empty signatureData leaves the control
                    	// with no value, which amounts to clearing the signature.
                    	control.setValues(null);
                    	
                        String signatureImgData = state.optString("signatureData");
                        // A new attachment is created only for non-empty data.
                        if (signatureImgData != null && signatureImgData.length() > 0) {	

                        	// create file name
                        	String fileName = getWetSignatureFilename(control.getBinding().getName()); 
                        	
                        	// decode the base64 encoded data and create a Blob
                        	byte[] decodedData = Base64.decodeBase64(signatureImgData);
                        	try {
                        		// The decoded bytes become a SerialBlob that is held in the
                        		// attachment's content data.
                        		Blob imgData = new SerialBlob(decodedData);

	                        	// create a new attachment for the signature image and add as the value for the control 
	                         	Attachment attachment = createWetSignatureAttachment(ct.getId(),fileName,imgData);
	    
	                         	// add the new attachment to the set of attachments
	                        	attachments.add(attachment);
	                        	
	                        	// assign the uploaded image to the control value
	                        	List<String> vals = new ArrayList<String>(1);
	                        	// The control's single value is the id of the new attachment,
	                        	// which ties the signature to its image.
	                        	vals.add(attachment.getId());
	                        	control.setValues(vals);
                        	} catch (Exception e) {
                        		LOGGER.error("Exception thrown while creating content data for the e-signature attachment.  " +
                        				"Unable to create blob.", e);
                        		// Any failure to build the attachment is logged at error level and
                        		// ends the request.
                        		throw new ServletException(e);
                        	}
                        }
                        // re-validate the control
                        control.setValid(control.isValid());
                    }
           
                    /*
                     * If we are updating a repeat group control, before doing validation,
                     * We need to fix the valid state of any nested repeat controls. A nested
                     * repeat group may have been updated with the number of repeat items,
                     * in which case if there were some error repeat items associated with
                     * the parent repeat, then those errors need to be removed.
                     */
                    
                    Control highest = FormsUtil.getHighestNonRootAscendent(control);
                    // getHighestNonRootAscendent can return null, and only then is the
                    // nested-repeat analysis skipped.
                    if(highest != null) {
                        new FormRepeatsUtil(). new RepeatsInGroupAnalyzer().analyzeGroupControl(highest);
                    }
                    
                    // The whole form is validated, not only the updated control, so rules that
                    // depend on this value are refreshed too.
                    FormValidAnalyzer.validateForm(form, true);

                    ConfigurationAdapter fc = ca;
                    if(ca.getFlow() != null) {
                        // Device settings come from the flow when the form is part of one,
                        // otherwise from the form.
                        fc = ConfigurationAdapter.get(ca.getFlow());
                    }
                    if (fc.isPhone() || fc.isTablet()) {
                    	// Phone and tablet layouts run a second, mobile validation pass.
                    	MobileFormValidAnalyzer.validateForm(form,fc.isTablet());                    	
                    }
                    
                    /* when the submitted value was kept as is, don't send it back;
                     * date, time, date-time, money and number controls always get their value back
                     * */
                    if("true".equals(valueUpdate) && !ValueParser.isDateControl(control) && control.getValues().contains(value)
                            && !ValueParser.isTimeControl(control) && !ValueParser.isDateTimeControl(control) && 
                            !ValueParser.isMoneyControl(control) && !ValueParser.isNumberControl(control)) {
                        // The value feature is dropped from the changes so the client is not sent
                        // back what it just posted; value is optString("value"), so an array value
                        // is its JSON text, normally not found in the list, and is therefore sent
                        // back.
                        accumulator.removeControlValueFeature(control);
                    }
                    // Built from the accumulator, which now holds every control changed by this
                    // update and by the rules it triggered.
                    JSONObject obj = null;
                    
                	/* rules */
                    if (FormsUtil.isEditing(form)){
                		// state for the controls that changed
                        obj = Utilities.getFullChangedStates(accumulator);
                    }
                    else {
                		// add state only for the changed controls
                	    obj = Utilities.getChangedStates(accumulator);
                		// Outside edit mode the flow state is added when the form belongs to a
                		// flow.
                		JSONObject flowState = FlowsUtil.getFlowState(form);
                        if (flowState != null) {                            
                            obj.put("flow-state", flowState);
                        }                        
                    }
                    
                    // report the controls removed during this update
                    for (Object o : accumulator.get_removedIds())
                    {
                        // accumulate stores one removed id as a string and turns two or more into
                        // an array, so the client must handle both forms.
                        obj.accumulate("removedControls", o.toString());                         
                    }
                    // clear for next time.
                    accumulator.get_removedIds().clear();
                    
                	// Rule trace for this update, sent only when there is one.
                	String trace = FormRuleListener.flush(form);
                    if (trace != null) {
                    	obj.put("ruleTrace", trace);
                    }                    
                    
                    if (fc.isPhone() || fc.isTablet()) {
                        JSONObject jobj = new JSONObject();
                        ControlStateGeneratorInit.generatePhoneTabletState(form, jobj, fc.isTablet());
                        // Mobile page state is added only when the changed states do not already
                        // have a "pages" entry.
                        if (!obj.has("pages") && jobj.has("pages")) {
                            obj.put("pages", jobj.get("pages"));
                        }
                    }

                    // Logs the form's documents after a successful update.
                    DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "Form documents after control update");
                    
                    // respond
                    String json = "x=" + obj.toString();
                    response.setContentType("text/json; charset=utf-8");
                    // The body has the same "x=" framing as the other handlers.
                    response.getOutputStream().write(json.getBytes("utf-8"));
                }
                catch (Exception e)
                {                	
                	// The error is logged only at debug level before being wrapped.
                	LOGGER.debug("Error updating control", e);
                    throw new ServletException(e);
                }
                finally
                {
                    // Runs on success, on failure and on the early return for a missing state.
                    DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "AFTER control update");		
                	if (accumulator != null) {
		        		// Clearing and unregistering keeps states collected in this request from
		        		// carrying over to the next one.
		        		accumulator.clear();
		        		AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
		        	}
	        	}
            }
        });
    }
    
    /**
     * Get the filename of the wet signature
     * @param controlName
     * @return the filename of the wet signature
     */
    public static String getWetSignatureFilename(String controlName) {
    	// Example: binding name "sig1" gives "sig1_signature.png".
    	return controlName + "_signature.png";
    }
    
    /**
     * Get the content type of a signature image 
     * @param controlTypeId
     * @return the content type of the signature image
     */
    public static String getWetSignatureContentType(String controlTypeId) {
        // Built in steps: the base PNG type, then the signature marker added by
        // DocumentSubmissionSource, then ";controlTypeId=" with the id, e.g. id "ct1" ends the
        // string with ";controlTypeId=ct1".
        String contentType = "image/png";
        // mark the content type as a signature image
        contentType = DocumentSubmissionSource.setSignatureImageParameter(contentType);
        // add the corresponding control type id
        contentType = contentType + ";controlTypeId=" + controlTypeId;
    	return contentType;
    }
    
    /**
     * Create a wet signature image attachment for this upload control
     * @param controlTypeId
     * @param fileName
     * @param signatureImgData
	 * @return the wet signature image attachment
     * @throws ServletException
     */
    public static Attachment createWetSignatureAttachment(String controlTypeId, String fileName, Blob signatureImgData) throws ServletException
    {
    	// create a new attachment for the signature
     	Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
     	// One generated UUID serves as the attachment's id, name, URL suffix and content-data id,
     	// which keeps them in step.
     	attachment.setId(UUIDGenerator.generateUUID());
     	attachment.setName(attachment.getId());
     	String contentType = getWetSignatureContentType(controlTypeId);
     	// Only the attachment's content type carries the filename parameter; the content data gets
     	// the type without it.
     	attachment.setContentType(contentType + ";filename=\"" + fileName + "\"");
     	attachment.setUrl("attachment/" +attachment.getId());
     	// The attachment is marked transient.
     	attachment.setTransient(true);
     	// create the attachment content data
     	ContentData data = SubmissionFactory.eINSTANCE.createContentData();
     	data.setId(attachment.getId());
     	data.setName(fileName);
     	data.setType(contentType);
     	// save the image data
     	data.setData(signatureImgData);
     	try
     	{
     		// The size comes from the blob length, and an SQLException from reading it is wrapped.
     		data.setSize(signatureImgData.length());
     	}
     	catch (SQLException e)
     	{
     		throw new ServletException(e);
     	}
     	// The content data holding the image bytes is attached before the attachment is returned.
     	attachment.setContentData(data);
     	
     	return attachment;
    }
    
    /**
     * Linear search for an exact string match of id in the array; an empty array returns false, so
     * every current attachment counts as dropped.
     */
    final boolean containsAttachment(String id, JSONArray arr)
    	throws JSONException
    {    	
    	for (int i=0; i<arr.length(); i++)
    	{
    		if (id.equals(arr.getString(i)))
    		{
    			return true;
    		}
    	}
    	return false;
    }
}
