/*
 * Serves the gallery tag cloud. On GET it fills the shared category and feature lists and fetches
 * tag counts for templates of the global user and the "gallery" creator in one service call.
 * TemplateTagsResource.processTags turns the counts into tag, count and bucket attributes with the
 * form tagType, and the request is then handed to the injected redirector.
 */
package com.obvefen.gallery;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * List template tags</p>
 * </p> 
 */
public class GalleryTagsResource extends Resource {
	
	private static final String GALLERY_USER_ID = "gallery";

	/**
     * Constructor.
     * 
     * @param go redirector.
     */
    public GalleryTagsResource(final Redirector go) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                ApplicationContainer container = (ApplicationContainer) getContainer();

                final TemplatesService ts = ApplicationContainer.getTemplatesService();

                GalleryResource.setCategoriesAndFeatures(request, ts);
                                
                // Unlike GalleryResource, both creators go into a single query, so no merging
                // happens here.
                List<Object> l = ts.getFormTemplateTagCountByCreators(
                		ApplicationContainer.getGlobalUser().getId(), GALLERY_USER_ID, "d");
                
                TemplateTagsResource.processTags(request, l, true);
                
                go.handle(path, request, response);
            }
        });
    }
}
