/*
 * Builds the template gallery page on GET. It first publishes the merged category and feature
 * lists, then picks one filter from the query string. It fetches matching form templates for two
 * creators, the global user and the fixed "gallery" id, and stores them as request attributes. The
 * view reads "categories", "features", "templates" and "category_feature_tag", and all of them are
 * set before go.handle runs, so that call has to stay last.
 */
package com.obvefen.gallery;

import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.eclipse.emf.ecore.EObject;

public class GalleryResource extends Resource {
	
    /**
     * Creator id whose templates are appended after the global user's in every query of this
     * class.
     */
    private static final String GALLERY_USER_ID = "gallery";

    /**
     * Constructor.
     *  
     * @param go redirector.
     */
    public GalleryResource(final Redirector go) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                ApplicationContainer container = (ApplicationContainer) getContainer();
                
                final TemplatesService ts = ApplicationContainer.getTemplatesService();
                
                setCategoriesAndFeatures(request, ts);

                String pf = request.getParameter("feature");
                String pc = request.getParameter("category");
                String pt = request.getParameter("tag");
                
    			// The second argument to Handler.getInteger is the fallback: 0 for start and null
    			// for limit. Either value goes to the service as it stands.
    			Integer start = Handler.getInteger(request.getParameter("start"), 0);
                Integer limit = Handler.getInteger(request.getParameter("limit"), null);
                
                // Filters take precedence in the order feature, then tag, then category. With
                // ?feature=x&tag=y only x is used, and tag and category are ignored.
                if (pf != null && pf.length() > 0) {
                	request.setAttribute("category_feature_tag", pf);

    	    		List<EObject>  t = ts.getFormTemplatesByCreatorAndFeature(ApplicationContainer.getGlobalUser().getId(), 
                    		pf, "d", start, limit);
    	    		// The gallery creator's results come after the global user's in one list. The
    	    		// same start and limit are passed to each of the two queries.
    	    		t.addAll(ts.getFormTemplatesByCreatorAndFeature(GALLERY_USER_ID, pf, "d", start, limit));
    	    		request.setAttribute("templates", ENodeInfo.createListIterator(t));
                } else if (pt != null && pt.length() > 0) {
                	request.setAttribute("category_feature_tag", pt);

    	    		List<EObject>  t = ts.getFormTemplatesByCreatorAndTag(ApplicationContainer.getGlobalUser().getId(), 
                    		pt, "d", start, limit);
    	    		t.addAll(ts.getFormTemplatesByCreatorAndTag(GALLERY_USER_ID, pt, "d", start, limit));
    	    		request.setAttribute("templates", ENodeInfo.createListIterator(t));
                } else {
                    if (pc != null && pc.length() > 0) 
                        request.setAttribute("category_feature_tag", pc);

                    // "all" is passed to the service as null, while category_feature_tag, set just
                    // above, still holds "all". With no category parameter, pc is already null and
                    // no attribute is set.
                    if ("all".equals(pc)) {
                        pc = null;
                    }

    	    		List<EObject>  t = ts.getFormTemplatesByCreatorAndCategory(ApplicationContainer.getGlobalUser().getId(), 
                    		pc, "d", start, limit);
    	    		t.addAll(ts.getFormTemplatesByCreatorAndCategory(GALLERY_USER_ID, pc, "d", start, limit));
    	    		request.setAttribute("templates", ENodeInfo.createListIterator(t));
                }

                go.handle(path, request, response);
            }
        });
    }
    
    /**
     * Fills "categories" and "features" as Saxon ListIterators of StringValue from the union of
     * both creators' lists. The HashSet drops duplicates, so the original order is not kept. A
     * null category becomes an empty string, while null features are dropped.
     */
    static final void setCategoriesAndFeatures(HttpServletRequest request, TemplatesService ts) {
        List<Object> l = ts.getAllFormCategoriesByCreator(ApplicationContainer.getGlobalUser().getId(), "d");
        l.addAll(ts.getAllFormCategoriesByCreator(GALLERY_USER_ID, "d"));
        
        Set<Object> s = new HashSet<Object>(l);
        l = new ArrayList<Object>(s);
        
        List categories = new ArrayList();
        for (Object o : l) {
            categories.add(new StringValue(o == null ? "" : o.toString()));
        }
        request.setAttribute("categories", new ListIterator(categories));
        
        l = ts.getAllFormFeaturesByCreator(ApplicationContainer.getGlobalUser().getId(), "d");
        l.addAll(ts.getAllFormFeaturesByCreator(GALLERY_USER_ID, "d"));
        
        s = new HashSet<Object>(l);
        l = new ArrayList<Object>(s);

        List features = new ArrayList();
        for (Object o : l) {
        	if (o != null) {
        		features.add(new StringValue(o.toString()));
        	}
        }
        request.setAttribute("features", new ListIterator(features));
    }
}
