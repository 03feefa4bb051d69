/*
 * Replaces the iframe target with a submissions listing URL chosen from objects stored as request
 * attributes: a form type first, then a flow type, then the application, and null when none of
 * them is set. The chosen URL passes through addParameters, which forwards a resize value other
 * than true as _resize.
 */
package com.galranex.forms.web;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import javax.servlet.http.HttpServletRequest;

public class EmbedSubmissionsResource extends EmbedResource {

    @Override
    protected String getResourceUrl(HttpServletRequest rq) throws Exception {
        User user = (User)rq.getAttribute(User.class.getName());
        Application app = (Application)rq.getAttribute(Application.class.getName());
        FormType ft = (FormType)rq.getAttribute(FormType.class.getName());
        if(ft != null){
            return addParameters(rq, FormTypeResource.getSubmissionsUrl(rq, user, app, ft, true));
        }
        FlowType flowtype = (FlowType)rq.getAttribute(FlowType.class.getName());
        if(flowtype != null){
            return addParameters(rq, FlowService.getFlowTypeSubmissionsUrl(rq, user, app, flowtype, false));
        }
        if(app != null){
            // This is reached only when the form type is null, so null is what is passed for it.
            return addParameters(rq, ApplicationResource.getSubmissionsUrl(rq, user, app, ft, true));
        }
        return null;
    }

    /**
     * Picks ? or & from the existing query: resize=false on /s gives /s?_resize=false, and on
     * /s?a=1 gives /s?a=1&_resize=false; the default true adds nothing.
     */
    private String addParameters(HttpServletRequest rq,String url) {
        String resize = getParameter(rq, RESIZE_PARAMETER, "true");
        if(resize != null && !"true".equals(resize)){
            url += (url.indexOf('?') < 0 ? "?" : "&") + "_resize=" + resize;
        }
        return url;
    }

}
