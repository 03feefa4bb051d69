package com.obvefen.flows;

import com.obvefen.flows.service.FlowTypeService;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FlowFactory;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The designer's changes to its copy of a flow type: POST .../flow/{f}?edit=true, where the flow
 * is the default flow of the editing copy (FlowTypeResource POST edit=true made it).
 * <ul>
 * <li>action=add adds a step at the end: kind=form a step with a new form
 * (FlowsUtil.makeAndAddFormActivityTypeWithNewForm, its document merged into the flow's),
 * kind=summary a summary step; then the designer page again.</li>
 * <li>actionType=Commit Changes writes the copy back into the application
 * (FlowTypeService.commitEditingFlowType) and goes to the application's flows. LoadFlowFilter
 * answers the commit of a copy that is no longer cached.</li>
 * <li>actionType=Cancel Changes drops the copy and the assets added to it
 * (FlowTypeService.deleteAddedAssets) and goes to the application's flows.</li>
 * </ul>
 */
public class FlowDesignResource extends Resource {

    public static final String ADD_ACTION = "add";
    public static final String COMMIT_ACTION = "Commit Changes";
    public static final String CANCEL_ACTION = "Cancel Changes";

    public FlowDesignResource(final String userAttribute, final String applicationAttribute,
            final String flowAttribute) {
        handle("POST", new TransactedHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                User user = (User) request.getAttribute(userAttribute);
                Application app = (Application) request.getAttribute(applicationAttribute);
                Flow flow = (Flow) request.getAttribute(flowAttribute);
                FlowType flowType = flow.getType();
                if (COMMIT_ACTION.equals(request.getParameter("actionType"))) {
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    FlowTypeService.commitEditingFlowType(request, user, app, flowType, subject,
                            ApplicationContainer.getFormSubmissionService());
                    response.sendRedirect("../../../app/" + app.getId() + "/flowtype");
                } else if (CANCEL_ACTION.equals(request.getParameter("actionType"))) {
                    FlowTypeService.deleteAddedAssets(user.getTenant(), flow, AuthUtil.getCurrentSubject(request));
                    response.sendRedirect("../../../app/" + app.getId() + "/flowtype");
                } else if (ADD_ACTION.equals(request.getParameter("action"))) {
                    addStep(user, flow, flowType, request.getParameter("kind"));
                    response.sendRedirect(flow.getId() + "?typeId=" + flowType.getId() + "&edit=true");
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        });
    }

    /** Adds a step of the kind (form or summary) after the last one, in the type and the flow. */
    private static ActivityType addStep(User user, Flow flow, FlowType flowType, String kind) {
        int index = flowType.getActivityTypes().size();
        ActivityType at;
        Activity activity;
        if ("summary".equals(kind)) {
            at = FlowsUtil.makeAndAddSummaryActivityType(flowType, index);
            activity = FlowFactory.eINSTANCE.createSummaryActivity();
        } else {
            FormActivityType fat = FlowsUtil.makeAndAddFormActivityTypeWithNewForm(user, flowType, index);
            FormType formType = fat.getFormType().getFormType();
            Initializer.initFormType(formType);
            FlowsUtil.mergeDocumentsForAddedFormType(flowType, flow, formType);
            at = fat;
            activity = FlowFactory.eINSTANCE.createFormActivity();
        }
        Initializer.initActivityType(at);
        activity.setId(UUIDGenerator.generateUUID());
        activity.setType(at);
        activity.setCurrentState(State.NOTREADY_LITERAL);
        List<Activity> activities = flow.getActivities();
        if (!activities.isEmpty()) {
            Activity last = activities.get(activities.size() - 1);
            last.setNext(activity);
            activity.setPrevious(last);
        }
        activities.add(activity);
        return at;
    }
}
