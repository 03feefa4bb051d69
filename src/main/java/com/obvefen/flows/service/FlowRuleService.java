/*
 * Evaluates an activity type's precondition rule for a flow, logging the activity name and handing
 * the rule to the inherited RuleService evaluatePrecondition.
 */
package com.obvefen.flows.service;

import com.obvefen.service.RuleService;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityRuleType;
import com.galranex.forms.flow.type.ActivityType;

public class FlowRuleService extends RuleService {

  public static boolean evaluatePrecondition(Flow flow, ActivityType at) {
    ActivityRuleType art = at.getPrecondition();
    FlowService.LOGGER.info("Evaluating precondition for " + at.getName());
    return evaluatePrecondition(flow, art);
}

}
