/*
 * Registers a GET handler that renders the request's flow as a PDF snapshot and returns it as a
 * download. The flow is read from the "flow" request attribute. The flow type, which is used only
 * to name the file, comes from its own request attribute or else from the flow.
 */
package com.obvefen.flows;

import com.obvefen.forms.pdf.FlowSnapshotFactory;
import com.obvefen.security.Subject;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrintFlowResource extends Resource {
    public PrintFlowResource(final String flowTypeAttribute,
                             final String printXsl) {
        handle("GET", new Handler() {
            @SuppressWarnings("deprecation")
			public void handle(final String path,
                               final HttpServletRequest request,
                               final HttpServletResponse response) throws ServletException, IOException {
                Application app =
                    (Application)request.getAttribute(Application.class.getName());
                Flow flow =
                	(Flow)request.getAttribute("flow");
    			// A flow type set on the request takes priority over the flow's own type.
    			FlowType flt = (FlowType)request.getAttribute("com.galranex.forms.flow.type.FlowType");
    			if (flt == null){
    				flt = flow.getType();
    			}
                // The API-key subject is scoped to this flow's id and passed to the snapshot
                // factory.
                Subject subject =
                	AuthUtil.getSubjectApiKey(request, flow.getId(), null);
                FlowSnapshotFactory snapshooter = new FlowSnapshotFactory(subject, app, flow,
                		getContainer().getServletContext(), getContainer().getServletConfig());
                byte[] flowPdf = 
                	snapshooter.createSnapshot(request, response,
							SnapshotFormat.PDF);
                // The file name is the type name made into a valid QName, with spaces turned to
                // camel case, URL-encoded as UTF-8, and given a .pdf suffix.
                response.setHeader("Content-Disposition", "attachment; filename="+URLEncoder.encode(StringUtil.spacesToCamelCase(FormsUtil.toValidQName(flt.getName())), "utf-8")+".pdf");
                response.setContentType("application/pdf");          
                // The whole PDF is built in memory first, then written in a single call.
                response.getOutputStream().write(flowPdf);            	            
            }
        });
    }
}
