package com.obvefen.flows.util;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.ValueResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Supplies template parameters for an escalation notice by placing four escalation values behind
 * the flow's own parameters. The constructor fetches the flow resolver, fills it from the flow,
 * and computes the assignee, condition, formatted due date and reassignee into a map. Each lookup
 * asks the flow resolver first and uses the map only when that returns null.
 */
public class EscalationParameterResolver implements ValueResolver {
	
	public static final String PARAMETER_ACTIVITY_ASSIGNEE = "flow.activity.assignee";
	public static final String PARAMETER_ESCALATION_PREFIX = "flow.activity.escalation.";
	public static final String PARAMETER_ESCALATION_CONDITION = PARAMETER_ESCALATION_PREFIX+"condition";
	public static final String PARAMETER_ESCALATION_DUEDATE = PARAMETER_ESCALATION_PREFIX+"duedate";
	public static final String PARAMETER_ESCALATION_REASSIGNEE = PARAMETER_ESCALATION_PREFIX+"reassignee";

	private FlowParameterResolver resolver;
	private Map<String, String> params = new HashMap<String, String>();
	
	public EscalationParameterResolver(
			Flow flow, 
			FlowSubmission submission,
			EscalationType escalation,
			Date dueDate,
			String reassignee) {
		super();
		this.resolver = FlowParameterResolver.get(flow);
		FlowParameterResolver.setParameters(this.resolver, flow);
		
		// When the submission has no user identifier, the assignee is its role identifiers joined
		// with commas; for example, roles a and b give "a,b".
		params.put(PARAMETER_ACTIVITY_ASSIGNEE, 
				submission.getUserIdentifier() == null ? 
						StringUtils.join(submission.getRoleIdentifier(),',') : 
							submission.getUserIdentifier());
		params.put(PARAMETER_ESCALATION_CONDITION, getCondition(escalation));
		params.put(PARAMETER_ESCALATION_DUEDATE, formatDueDate(dueDate,submission));
		params.put(PARAMETER_ESCALATION_REASSIGNEE, reassignee);
	}
	
	private String getCondition(EscalationType escalation) {
		switch (escalation.getCondition()) {
		case COMPLETE_WITHIN:
			return "complete";
		case START_WITHIN:
			return "start";
			// Any condition other than the two handled ones becomes null, which is then stored as
			// the condition parameter.
			default: return null;
		}
	}

	private String formatDueDate(Date dueDate, FlowSubmission submission) {
		Tenant t = UserUtil.getTenant(submission.getTenantId());
		// Uses the default pattern and locale; only the time zone is set, from the tenant's
		// calendar when there is one and UTC otherwise.
		DateFormat dateFormat = new SimpleDateFormat();
		if (t.getCalendar() != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(t.getCalendar().getTimezone()));
		} else {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return dateFormat.format(dueDate);
	}

	 @Override
	 public String resolve(String name) {
		 return resolve(name, null);
	 }
		 
	 @Override
	 public String resolve(String name, String separator) {
		 // A flow parameter with the same name wins; a map key stored with a null value still
		 // resolves to null.
		 String result = resolver.resolve(name, separator);
		 if (result == null) {
			 result = params.get(name);
		 }
		 return result;
	 }

	 @Override
	 public boolean canResolve(String name) {
		 return resolver.canResolve(name) || params.containsKey(name);
	 }
}
