/*
 * Builds tag-cloud data for form or control templates. The GET handler fetches per-tenant tag
 * counts and forwards to templateTags.xsl. processTags, which the control palette also calls,
 * turns the count rows into three index-aligned lists of tag names, counts and size classes, and
 * stores them as request attributes.
 */
package com.obvefen.gallery;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * <p>
 * List template tags</p>
 * </p> 
 */
public class TemplateTagsResource extends Resource {
	private static final String templatesCloudPath = "/WEB-INF/xsl/app/templates/templateTags.xsl";
    /**
     * Number of size steps that the highest count is split into.
     */
    private static final byte NUM_BUCKETS = 2;

	/**
     * Constructor.
     * 
     * @param isForm - if true => form template page.
     */
    public TemplateTagsResource(boolean isForm) {
    	final boolean fForm = isForm;
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                
    			Subject subject = AuthUtil.getCurrentSubject(request);
                final TemplatesService ts = ApplicationContainer.getTemplatesService();
                
                List<Object> l = null;
                // fForm selects form or control tag counts. The tenant is the authenticated
                // subject's tenant id, otherwise the literal "d".
                if (fForm) {
                	l = ts.getFormTemplateTagCount(subject != null && subject.isAuthenticated() ?
                			subject.getTenantId() : "d");
                } else {
                	l = ts.getControlTemplateTagCount(subject != null && subject.isAuthenticated() ?
                			subject.getTenantId() : "d");
                	
				}
                
                processTags(request, l, fForm);
                
                (new Redirector(templatesCloudPath)).forward().handle(path,
						request, response);
            }
        });
    }

    /**
     * Each row of l is read as Object[]{count, tag}, where the count is a Long or a BigInteger.
     * Rows of another length or with a null tag are skipped in both passes, which keeps tags,
     * tagCount and tagBucket aligned by index. The first pass also finds the maximum count.
     */
    public static final void processTags(HttpServletRequest request, List<Object> l, boolean isForm) {
        List<StringValue> tags = new ArrayList();
        List<IntegerValue> count = new ArrayList();
        List<StringValue> bucket = new ArrayList();

        long max = 0;
        for (Object o : l) {
            final Object[] row = (Object[])o;
           	
           	if (row.length != 2 || row[1] == null) {
           		continue;
           	}
           	
            long value;
            if (row[0] instanceof Long) {
            	value = (Long)row[0];
            } else {
        		value = ((java.math.BigInteger)row[0]).longValue();
            }

        	if (value > max) {
        		max = value;
        	}
            
            count.add(new IntegerValue(value));
            tags.add(new StringValue(row[1].toString()));
        }   
        
        // The divisor is ceil(max / min(max, 2)). For example, max 7 gives ceil(3.5)=4, so counts
        // 1-3 map to class0 and 4-7 to class1. Max 8 gives divisor 4 and puts 8 in class2, and max
        // 1 gives divisor 1.
        long divisor = (long) Math.ceil((double)max/(double)(max < NUM_BUCKETS ? max : NUM_BUCKETS));
        
        for (Object o : l) {
            final Object[] row = (Object[])o;

           	if (row.length != 2 || row[1] == null) {
           		continue;
           	}

            long value;
            if (row[0] instanceof Long) {
            	value = (Long)row[0];
            } else {
        		value = ((java.math.BigInteger)row[0]).longValue();
            }

            // The bucket name is "class" followed by the integer quotient; for example, 5/4 gives
            // "class1".
            bucket.add(new StringValue("class" + value/divisor));
        }

        if (isForm) {
            request.setAttribute("tagType", "formTags");
        } else {
            request.setAttribute("tagType", "controlTags");
        }
        
        request.setAttribute("tags", new ListIterator(tags));
        request.setAttribute("tagCount", new ListIterator(count));
        request.setAttribute("tagBucket", new ListIterator(bucket));
    }
}
