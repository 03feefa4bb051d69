/*
 * Serves the control-template palette. GET runs inside a transaction from ApplicationContainer and
 * has two modes chosen by the "action" parameter. With no action it sets tag-cloud and palette
 * attributes and forwards through the redirector; with "find" it pages through control templates
 * matching a tag list and writes a JSON reply that embeds rendered XSL output. POST edits the
 * user's palette by adding and removing ids in the custom control id list and dropping removed
 * templates from the custom control templates. Both verbs read the User from the request attribute
 * keyed by User's class name.
 */
package com.obvefen.gallery;

import com.obvefen.security.Subject;
import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;

import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class SearchControl2TemplatesResource extends Resource {
    private static final String FIND_TEMPLATES = "find";
    public static final int MAX_LIMIT = 10;

    /**
     * Constructor.
     *  
     * @param go redirector.
     */
    public SearchControl2TemplatesResource(final Redirector go) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                		
                // The User is dereferenced later without a null check, so this attribute must
                // already be set when the handler runs.
                User user = (User) request.getAttribute(User.class.getName());
                
                final Form form = (Form) request.getAttribute("form");

                final String action = request.getParameter("action");
                final TemplatesService ts = ApplicationContainer.getTemplatesService();
                
    			// Both branches run inside this callback. doInTransactionWithoutResult declares no
    			// checked exceptions, so they are wrapped in RuntimeException, and a runtime
    			// exception leaving TransactionTemplate.execute rolls the transaction back.
    			ApplicationContainer.getTransactionTemplate().execute 
    			(new TransactionCallbackWithoutResult() {
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						try {
			                // An absent or empty action shows the palette page. Any action other
			                // than "find" matches neither branch and writes nothing.
			                if (action == null || action.length() == 0) {
			        			// The tenant comes from an authenticated API-key subject, else
			        			// the session's subject (as for find), otherwise "d".
			        			Subject subject = AuthUtil.getSubjectApiKey(request, form.getType().getId());
	                            if (subject == null)
	                            	subject = AuthUtil.getCurrentSubject(request);
	                            
	                            
	                            List<Object> l = ts.getControlTemplateTagCount(subject != null && subject.isAuthenticated() ?
	                            		subject.getTenantId() : "d");
	                            
	                            // Reuses the tag-cloud builder with isForm false, so the view gets
	                            // tagType "controlTags" plus tags, tagCount and tagBucket.
	                            TemplateTagsResource.processTags(request, l, false);
	                            
	                            request.setAttribute("userPalette", new ListIterator(user.getCustomControlIds()));
	                            
	                            go.handle(path, request, response);
			                } else if (action.equals(FIND_TEMPLATES)) {
			        			Subject subject = AuthUtil.getSubjectApiKey(request, form.getType().getId());
	                            if (subject == null) 
	                            	subject = AuthUtil.getCurrentSubject(request);
	                            
	                            // "state" is a JSON parameter. Its "taglist" string is split by
	                            // TemplatesUtil.parseTags, and optString gives an empty string
	                            // when the key is absent.
	                            JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
	                            
	                            String tagList = state.optString("taglist");
	                            
	                            String[] pts = TemplatesUtil.parseTags(tagList);
	                            
	                			Integer start = Handler.getInteger(request.getParameter("start"), 0);
	                			// A negative start is clamped to 0; for example, start=-5 becomes
	                			// 0.
	                			if (start != null && start < 0) {
	                				start = 0;
	                			}
	                			
	                            Integer limit = Handler.getInteger(request.getParameter("limit"), null);
	                            // A limit above 2*MAX_LIMIT (20) is replaced by MAX_LIMIT. For
	                            // example, limit=25 becomes 10, limit=15 is kept, and a missing
	                            // limit stays null.
	                            if (limit != null && limit > (2*MAX_LIMIT)) {
	                            	limit = MAX_LIMIT;
	                            }
	                            
	                            // Only the exact value "false" turns open off. A missing parameter
	                            // or any other value leaves it true.
	                            boolean open = !"false".equals(request.getParameter("open"));

	                            String tenantId = subject != null && subject.isAuthenticated() ?
	    	                    		subject.getTenantId() : "d";
	                            
		                		// The count query runs first, so the list query is skipped when
		                		// nothing matches. In that case l stays the shared empty list.
		                		long  count = ts.getControlTemplatesByTagCount(pts, tenantId, open, start, limit);
		                		List<EObject>  l = Collections.EMPTY_LIST;
		                		if (count > 0) {
		                			l = ts.getControlTemplatesByTag(pts, tenantId, open, start, limit);
		                		}
	
		                		JSONObject obj = new JSONObject();
		                		// The reply echoes the paging values after clamping, so a replaced
		                		// limit is visible to the client.
		                		if (limit != null) {
		                			obj.put("limit", limit);
		                		}
		                		if (start != null) {
		                			obj.put("start", start);
		                		}
		                		
		                		// searchResults.xsl reads templates, controlIds, count and taglist
		                		// from these attributes, so they must be set before
		                		// evaluateTemplate. An empty tag list is shown as "all".
		                		request.setAttribute("templates", ENodeInfo.createListIterator(l));
		                		request.setAttribute("controlIds", ENodeInfo.createIterator(user.getCustomControlIds().toArray(new String[] {})));
		                		request.setAttribute("count", count);
		                		if (tagList == null || tagList.length() == 0) {
		                			tagList = "all";
		                		}
		                		request.setAttribute("taglist", tagList);
	
		                		obj.put("controlXhtml", ((ApplicationContainer) getContainer()).evaluateTemplate(request, response,
		                				"/WEB-INF/xsl/app/templates/searchResults.xsl"));
	
		                		// The body is "x=" followed by the JSON object, for example
		                		// x={"limit":10,"start":0,"controlXhtml":...}, encoded as UTF-8.
		                		String json = "x=" + obj.toString();
		                		response.setContentType("text/json; charset=utf-8");
		                		response.getOutputStream().write(json.getBytes("utf-8"));
			                }
			            } catch (RuntimeException e) {
				            throw e;
						} catch (Exception e) {
				            throw new RuntimeException(e);
						}
					}
                });
            }
        });
        
        handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                try {
                    // state carries "controls" with ids to add and "removed" with ids to remove. A
                    // missing array becomes empty, so either one may be omitted.
                    JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
                    
                    JSONArray controlIds = state.optJSONArray("controls");
                    JSONArray removed = state.optJSONArray("removed");
                    if (controlIds == null)
                        controlIds = new JSONArray();
                    if (removed == null)
                        removed = new JSONArray();
                    
                    User user = (User) request.getAttribute(User.class.getName());
                    
                    // Locks on the id list object itself, so concurrent requests for the same user
                    // do not interleave edits. Additions run before removals, so an id found in
                    // both arrays ends up removed.
                    synchronized (user.getCustomControlIds()) {
                    	List<String> l = user.getCustomControlIds();
                        for (int i = 0; i < controlIds.length(); ++i) {
                            String controlId = controlIds.optString(i);
                            
                            // Empty ids and ids already in the list are skipped, so this loop adds
                            // no duplicates.
                            if (controlId == null || controlId.length() == 0)
                                continue;
                        
                            if (l.contains(controlId))
                            	continue;
                            
                            if (l.contains(controlId))
                            	continue;

                            l.add(controlId);
                        }
                        for (int i = 0; i < removed.length(); ++i) {
                            String removedId = removed.optString(i);
                            
                            if (removedId == null || removedId.length() == 0)
                                continue;
                        
                            if (!l.contains(removedId))
                            	continue;
                            
                            // remove(Object) drops only the first occurrence of the id.
                            l.remove(removedId);
                        }
                    }

                    synchronized (user.getCustomControlTemplates()) {
                        for (int i = 0; i < removed.length(); ++i) {
                            String removedId = removed.optString(i);
                            
                            // Each removed id drops at most one template whose id matches.
                            // Breaking right after remove leaves the for-each before its next
                            // step, which would otherwise throw ConcurrentModificationException on
                            // a standard collection.
                            for (Object o : user.getCustomControlTemplates()) {
                    			ControlTemplate ct = (ControlTemplate) o;
                    			if (ct.getId().equals(removedId)) {
                    				user.getCustomControlTemplates().remove(ct);
                    				break;
                    			}
                            }
                        }
                    }
                } catch(Exception e) {
                    // Any exception is wrapped in ServletException. On success the handler writes
                    // no response body.
                    throw new ServletException(e);
                }
            }
        });
    }
}
