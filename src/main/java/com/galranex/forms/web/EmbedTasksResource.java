/*
 * Points the embedded iframe at the task list URL for the request's tenant. It appends _resize
 * when resize is not true, then locale, message and message-error from the embedding request, then
 * tasks-width, each joined with & and, except resize, URL-encoded as UTF-8.
 */
package com.galranex.forms.web;

import com.obvefen.security.TaskListResource;
import com.galranex.forms.ui.util.Utilities;

import javax.servlet.http.HttpServletRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EmbedTasksResource extends EmbedResource {
    @Override
    protected String getResourceUrl(HttpServletRequest rq) throws Exception {
        return addParameters(rq, TaskListResource.getUrl(rq, Utilities.getRequestTenant(rq), null, true));
    }
    private String addParameters(HttpServletRequest rq,String url) {
        String resize = getParameter(rq, RESIZE_PARAMETER, "true");
        if(resize != null && !"true".equals(resize)){
            url += "&_resize=" + resize;
        }
        String locale = getParameter(rq, LOCALE_PARAMETER, null);
        // Skipped when the URL text already contains locale=, so a value already present in the
        // URL wins over the request parameter; message and message-error follow the same rule.
        if(locale != null && !url.contains("locale=")){
            url += "&locale=" + encode(locale);
        }
        String message = getParameter(rq, MESSAGE_PARAMETER, null);
        if(message != null && !url.contains("message=")){
            url += "&message=" + encode(message);
        }
        String messageError = getParameter(rq, MESSAGE_ERROR_PARAMETER, null);
        if(messageError != null && !url.contains("message-error=")){
            url += "&message-error=" + encode(messageError);
        }
        // Read raw, so an empty value is still forwarded, unlike the parameters read through
        // getParameter.
        String tw = rq.getParameter(EMBED_TASKS_WIDTH_PARAMETER);
        if(tw != null){
            url += "&" + TASKS_WIDTH_PARAMETER + "=" + encode(tw);
        }
        return url;
    }
    /**
     * UTF-8 support is guaranteed on every Java platform, so the checked exception is only
     * rethrown unchecked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
