/*
 * Returns the flow submission type that matches the flow type's id and version, creating and
 * saving one under the next free version when none exists.
 */
package com.obvefen.flows.util;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.submission.service.FlowSubmissionTypeCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FlowSubmissionType;
import com.galranex.forms.user.Application;

public class FlowSaveUtil {

  public static FlowSubmissionType getOrCreateFormSubmissionType (FormSubmissionService ss, 
      Application app, 
      FlowType ft) {
    FlowSubmissionType fst = (FlowSubmissionType) ss.findTypeByFormType(app, ft.getId(), ft.getVersion());
    if (fst == null) {
      fst = FlowSubmissionTypeCreator.createFlowSubmissionType(app, ft);
      int nextVersion = ss.getNextFormTypeVersion(app, ft.getId());
      fst.setFormTypeVersion(nextVersion);
      ss.save(fst);
      // The flow type is moved to the new version, so later lookups by its id and version find the
      // type just saved.
      ft.setVersion(nextVersion);
    }
    return fst;	
  }
}
