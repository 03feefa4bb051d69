/*
 * Static helpers that run and repair flows. A flow is an ordered chain of activities built from
 * activity types, and each form activity carries its own form type. At runtime the helpers find
 * activities, move the current pointer past completed or skipped steps, and rebuild a flow's
 * documents, activity states, signatures and lock from a stored submission. At design time they
 * insert new activity types, copy a form's assets and PDF mappings into the flow, and merge or
 * prune document types and nodes so the flow's documents match the forms still present. Nested
 * visitors collect node types and nodes for those passes, and the rest builds client-state JSON,
 * translates labels and assembles the reject-form URL.
 */
package com.obvefen.flows.util;

import com.obvefen.flows.service.FlowService;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.instance.util.DocumentMerginator;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.mapping.MappingFactory;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeSet;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.document.type.util.DocumentTypeMerginator;
import com.galranex.forms.document.type.util.XSDDocumentTypeMerginator;
import com.galranex.forms.document.type.xsdtype.XSDNodeType;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.formgen.FormGeneratorException;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.EmailWaitNotifyActivity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.HttpWaitNotifyActivityType;
import com.galranex.forms.flow.type.SummaryActivityType;
import com.galranex.forms.flow.type.util.FlowTypeUtil;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.util.BindingTypeSetter;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.submission.util.SubmissionParseException;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.FormTypeCopyResource;
import com.galranex.forms.web.FormTypeFactoryResource;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.ContentChangedAdapter;
import com.galranex.util.EObjectUtil;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; the only per-object fields belong to the nested visitor classes, and
 * each of those keeps the lists or maps it fills during one traversal.
 */
public class FlowsUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(FlowsUtil.class);
	
    /**
     * Returns the first activity, in flow order, whose type id equals the given id, or null for a
     * null or empty id or when nothing matches; the flow itself must not be null. Unlike
     * getActivityById this matches on the activity type, so it finds the runtime step built from a
     * given activity type.
     */
    public static final Activity getActivityForTypeId(final Flow f, final String activityTypeId) {
    	if (activityTypeId == null || activityTypeId.length() == 0)
    		return null;
    	for (final Object o : f.getActivities()) {
    		final Activity a = (Activity)o;
    		if (activityTypeId.equals(a.getType().getId()))
    			return a;
    	}
    	return null;
    }
    
    /**
     * Linear search of the flow's activities by instance id; null or empty ids return null without
     * scanning. Submission restore uses it to map each stored activity id back to a live activity,
     * and a null result there means that stored activity is passed over.
     */
    public static final Activity getActivityById(final Flow f, final String activityId) {
    	if (activityId == null || activityId.length() == 0)
    		return null;
    	for (final Object o : f.getActivities()) {
    		final Activity a = (Activity)o;
    		if (activityId.equals(a.getId()))
    			return a;
    	}
    	return null;
    }
    
    /**
     * Picks an icon class from the activity type's position in its containing flow type: odd
     * indexes give icon-reorder and even ones icon-tasks, so neighbouring steps alternate. A type
     * missing from the list gets index -1, and because -1 % 2 is -1 in Java it lands in the
     * icon-tasks branch. The cast assumes the container is a FlowType.
     */
    public static final String getDefaultPrepend(final ActivityType at) {
    	final FlowType flt = (FlowType)at.eContainer();
    	final int index  = flt.getActivityTypes().indexOf(at);
    	if (index % 2 > 0)
    		return "icon-reorder";
    	// else
    	return "icon-tasks";
    }
    
    /**
     * True only when the activity type has a containing flow type whose load error code is
     * non-zero; a detached type with no container gives false.
     */
    public static final boolean containingFlowInLoadError(final ActivityType at) {
    	final FlowType flt = (FlowType)at.eContainer();
    	return flt != null && flt.getLoadError() != 0;
    }
    
    /**
     * Extracts the mapping id from the URI and resolves it to the mapping's name; a URI without a
     * usable id returns null before the container is consulted.
     */
    public static final String getGeneratedFormNameFromUri(final FormGenerationContainer ft, final String formGenerationMappingUri) {
        final String formGenerationMappingId = getGeneratedFormId(formGenerationMappingUri);
               
        if(formGenerationMappingId != null && formGenerationMappingId.length() > 0) {
    		return getGeneratedFormNameForId(ft, formGenerationMappingId);
    	}
    	
    	// else
    	return null;
    }
    
    /**
     * Returns the name of the first form generation mapping whose id matches, or null when the
     * container or id is missing or nothing matches. The comparison calls getId on each mapping,
     * so every mapping needs a non-null id.
     */
    public static final String getGeneratedFormNameForId(final FormGenerationContainer ft, final String formGenerationMappingId) {
    	if (ft == null || formGenerationMappingId == null || formGenerationMappingId.length() == 0)
    		return null;
    		
    	for (final FormGenerationMapping fgm : ft.getFormGenerationMappings()) {
    		if (fgm.getId().equals(formGenerationMappingId))
    			return fgm.getName();
    	}
    	
        return null;
    }

    /**
     * True when the URI carries an id matching one of the container's form generation mappings; it
     * parses the URI the same way as getGeneratedFormNameFromUri but reports only whether a match
     * exists.
     */
    public static final boolean isGeneratedFormUriValid(final FormGenerationContainer ft, final String formGenerationMappingUri) {
        final String formGenerationMappingId = getGeneratedFormId(formGenerationMappingUri);
        
        if((ft != null) && (formGenerationMappingId != null) && (formGenerationMappingId.length() > 0)) {
            for (final FormGenerationMapping fgm : ft.getFormGenerationMappings()) {
                if (fgm.getId().equals(formGenerationMappingId)) return true;
            }
        }
        return false;
    }
    
    /**
     * Takes the text between the first /genform/ marker and the first question mark; 9 is the
     * length of /genform/, so the substring starts just after the marker. For example
     * /app/genform/abc123?x=1 gives abc123. No marker, no question mark, or a question mark before
     * the marker gives null, and /genform/? gives an empty string, which the callers treat like
     * null.
     */
    private static String getGeneratedFormId(final String formGenerationMappingUri) {
    	if(formGenerationMappingUri != null) {
	        final int startIndex = formGenerationMappingUri.indexOf("/genform/");
	        final int endIndex = formGenerationMappingUri.indexOf("?");
	        
	        if(startIndex >= 0 && endIndex >= 0 && endIndex > startIndex) {
	        	return formGenerationMappingUri.substring(startIndex+9, endIndex);
	        }
    	}
    	return null;
    }
    
    /**
     * Searches the form types of the non-virtual form activity types in flow order and returns the
     * first control type with the given id, or null. Non-form activity types and virtual form
     * activities are passed over, so a control that exists only in a virtual step is not found.
     */
    public static ControlType getControlTypeForId(final FlowType flt, final String controlTypeId) {
    	if (flt == null || controlTypeId == null)
    		return null;
    	ControlType ct = null;
    	for (final ActivityType at : flt.getActivityTypes()) {
    		if (!(at instanceof FormActivityType))
    			continue;
    		final FormActivityType fat = (FormActivityType)at;
    		if (fat.isVirtual())
    			continue;
    		final FormType ft = fat.getFormType().getFormType();
    		ct = FormsUtil.getControlTypeForId(ft.getRootControlType(), controlTypeId);
    		if (ct != null)
    			break;
    	}
    	return ct;
    }
    	
    /**
     * Advances from the given activity to the first one a user can land on, skipping activities
     * whose type is not viewable and whose state is already complete; viewable completed
     * activities are kept. The activity found is switched to runnable when the flow is edit-only
     * or the performer may run it, and the edit-only flag is passed through.
     */
    public static Activity analyzeNextActivity(final Flow flow, Activity next, final String performedBy) {
    	while (true) {
    		// Running off the end of the chain marks the whole flow COMPLETE; callers get null
    		// back and must treat it as no further activity.
    		if (next == null) {
    			flow.setCurrentState(State.COMPLETE_LITERAL);
    			return next;
    		}
    		// skip activities already completed
        	if (!next.getType().isViewable() && next.getCurrentState() == State.COMPLETE_LITERAL) {
        		// A hidden, finished step is stepped over: with the chain A -> B (hidden,
        		// complete) -> C, starting at B returns C.
        		next = next.getNext();
        		continue;
        	}
    		break;
    	}
    	// This is equivalent to setting the visibility context to runnable
    	if (isEditOnly(flow) || next.isRunnable(performedBy))  				
    		next.runnable(isEditOnly(flow));
    	return next;
    }

    /**
     * Same walk as analyzeNextActivity, except that every completed activity is skipped whether
     * viewable or not, so a completed form step the user could still view is passed over here. The
     * runnable switch at the end follows the same edit-only rule.
     */
    public static Activity nextRunnableActivity(final Flow flow, Activity next, final String performedBy) {
    	while (true) {
    		if (next == null) {
    			flow.setCurrentState(State.COMPLETE_LITERAL);
    			return next;
    		}
    		if (next.getCurrentState() == State.COMPLETE_LITERAL) {
    			// skip activities already completed
    			next = next.getNext();
    			continue;
    		}
    		break;
    	}
    	if (isEditOnly(flow) || next.isRunnable(performedBy))
    		// This is equivalent to setting the visibility context to runnable
    		next.runnable(isEditOnly(flow));  
    	return next;
    }

    /**
     * Walks backwards from the activity's predecessor, skipping skipped and non-viewable
     * activities, and returns the first one left, or null at the start of the chain. Unlike the
     * forward walks it ignores completion state, so a completed earlier step can be returned, and
     * it never changes the flow's state. The activity is returned even when it was not made
     * runnable.
     */
    public static Activity analyzePrevious(final Activity activity, final String performedBy) {
    	Activity previous = activity.getPrevious();
    	while (previous != null) {
        	if (previous.isSkipped() || !previous.getType().isViewable()) {
        		previous = previous.getPrevious();
        		continue;
        	}
    		if (isEditOnly(previous.getFlow()) || previous.isRunnable(performedBy)) 
    			previous.runnable(isEditOnly(previous.getFlow()));  // This is equivalent to setting the visibility context to "runnable"
    		break;
        }
    	return previous;
    }
    
	/**
	 * Logs the flow's type name and state, then one line per activity, at info level on the
	 * service logger; both casts assume the types are named nodes.
	 */
	public static void logFlowState(final Flow f) {
		FlowService.LOGGER.info("Flow: " + ((NamedNode)f.getType()).getName() + " " + f.getCurrentState().toString());
		for (final Object o : f.getActivities()) {
			final Activity a = (Activity)o;
			FlowService.LOGGER.info("Activity: " + ((NamedNode)a.getType()).getName() + " " + a.getCurrentState().toString());
		}
	}

    /**
     * Reads the readonly flag from the flow's generic bucket; only Boolean TRUE counts, so a
     * missing entry, a string value or FALSE all give false. initializeFlowFromSubmission sets
     * this flag when the stored submission is already submitted.
     */
    public static boolean isReadOnly(final Flow flow) {    	
		final Object ro = GenericBucketAdapter.get(flow).getValue("readonly");
		if (ro != null && ro instanceof Boolean && ((Boolean)ro).equals(Boolean.TRUE))
			return true;
		return false;
	}
    
    /**
     * Same check on the editonly bucket entry; when it is set, the navigation helpers make the
     * chosen activity runnable without asking whether the performer may run it.
     */
    public static boolean isEditOnly(final Flow flow) {    	
		final Object ro = GenericBucketAdapter.get(flow).getValue("editonly");
		if (ro != null && ro instanceof Boolean && ((Boolean)ro).equals(Boolean.TRUE))
			return true;
		return false;
	}
                
    public static boolean hasUnsavedChanges(final Flow f) {
        return f.hasUnsavedChanges();
    }
    
	/**
	 * Resets the content-changed marker on the flow and on the form of every form activity that
	 * has one; activities without a form, and non-form activities, are left alone.
	 */
	public static void clearUnsavedChanges(final Flow f) {
		ContentChangedAdapter.getAdapter(f).setContentChanged(false);
    	for (final Activity a : f.getActivities()) {
    		if (!(a instanceof FormActivity))
    			continue;
    		if (((FormActivity)a).getForm() != null)
    			ContentChangedAdapter.getAdapter(((FormActivity)a).getForm()).setContentChanged(false);
    	}
	}
    
    public static boolean isUnsavedChangesWarningEnabled(final Flow f) {
    	return ConfigurationAdapter.get(f).isUnsavedWarning();
    }
    
    /**
     * Passes the tracking switch to the content-changed adapter of the flow and of each form
     * activity that has a form. restoreChangeTracking visits exactly the same objects in the same
     * order, so the two calls used as a pair reach the same adapters as long as the flow's
     * activities and forms do not change in between.
     */
    public static void saveAndSetChangeTracking(final Flow f, final boolean trackingChanges) {
    	ContentChangedAdapter.getAdapter(f).saveAndSetTrackingChanges(trackingChanges);
    	for (final Activity a : f.getActivities()) {
    		if (!(a instanceof FormActivity))
    			continue;
    		if (((FormActivity)a).getForm() != null)
    			ContentChangedAdapter.getAdapter(((FormActivity)a).getForm()).saveAndSetTrackingChanges(trackingChanges);
    	}
    }

    public static void restoreChangeTracking(final Flow f) {
    	ContentChangedAdapter.getAdapter(f).restoreTrackingChanges();
    	for (final Activity a : f.getActivities()) {
    		if (!(a instanceof FormActivity))
    			continue;
    		if (((FormActivity)a).getForm() != null)
    			ContentChangedAdapter.getAdapter(((FormActivity)a).getForm()).restoreTrackingChanges();
    	}
    }

    /**
     * Resolves request parameters into a JSON object through the flow's parameter resolver, merges
     * it into the resolver's data, and then lets every document in the flow's document set pick up
     * matching values. The |= keeps visiting every document after the first update, and the result
     * is true if any document reported a change. A null JSON result returns false without touching
     * documents, and malformed JSON is logged with the raw _data value and returns false instead
     * of propagating.
     */
    public static boolean initializeFlowFromParameterData(final Flow f, final Map<String, String[]> params) {
        try {
            final FlowParameterResolver fpr = FlowParameterResolver.get(f);
            final JSONObject j = FormsUtil.resolveParameterData(fpr, params);
            if (j != null)
            	fpr.mergeData(j);
            if (j == null)
                return false;
            boolean updated = false;
            for (final Object o : f.getDocumentSet().getDocuments())
                updated |= DocumentsUtil.initializeDocumentFromParameterData((Document)o, j, fpr.getDataParam());
            return updated;
        } catch (JSONException e) {
        	// Prepares _data for the log message: a one-element array is shown as its single
        	// value, a longer array through Arrays.toString, and anything else as it is, including
        	// null.
        	Object o = params.get("_data");
        	if (o instanceof String[]) {
        		if (((String[])o).length == 1)
        			o = ((String[])o)[0];
        		else
        			o = Arrays.toString(((String[])o));
        	}
            final FlowType type = f.getType();
            final String msg = "Invalid _data parameter content when initializing flow " +
        			type.getName() + " : " + o +
                    ". Make sure values are enclosed by quotes and reserved characters properly escaped";
            FlowService.LOGGER.warn(msg);
            return false;
        }
    }
    
    /**
     * Picks the submission to load, checks access, locks it and rebuilds the flow from it. Sources
     * are tried in order: the passed-in submission, then lookup by submission id, then the latest
     * submission for the form id; with none of these, or when the lookup finds nothing, null is
     * returned and the flow is unchanged. Permission checks always use the submission found first,
     * even when a newer one is loaded.
     */
    public static FlowSubmission initializeFlowFromSubmission(final Flow flow, final FlowSubmission fsIn, final FlowSubmissionService service, 
    		final String submissionId, final String subFormId, final XMLCatalogResolver resolver, final Subject subject,
            final boolean readOnly, final boolean override) 
    		throws Exception {
    	FlowSubmission fs;
    	if (fsIn != null)
    		fs = fsIn;
    	else if (submissionId != null)
    		fs = service.findById(submissionId);
    	else if (subFormId != null)
    		fs = service.findLatestByFormId(subFormId);
    	else
    		return null;
    	if (fs == null)
    		return fs;

    	FlowSubmission original = fs;
        // For a submission waiting on an email step, the latest submission for the same form may
        // already have moved on inside the same anonymous task; that newer one is loaded instead,
        // as long as it is not yet submitted.
        if (original.getVersion() != null && isEmailWaitNotifyTask(flow, original)) {
        	FlowSubmission latest = service.findLatestByFormId(original.getFormId());
        	if (isCurrentTask(flow, original, latest) && latest.getState() != FormSubmissionState.SUBMITTED_LITERAL)
        		fs = latest;
        }
    	
        
    	// A versioned submission is refused unless the caller passes override; this check runs on
    	// the submission actually chosen for loading.
    	if (fs.getVersion() != null && !override) {
    		throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(206696)), 206696);
    	}
    	// The lock check is skipped for read-only loads; when it fails, the message has the
    	// current lock holder's identifier appended.
    	if (!readOnly && !SubmissionsUtil.verifyAccessDuringInitialization(getLocale(flow), fs, subject))
            throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(137922056)) +
            		fs.getLockUserIdentifier(), 137922056);
    	if (!SubmissionsUtil.verifyPermissions(getLocale(flow), original, subject, service))
            throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(91012)), 91012);
        
        // Only edits by an authenticated subject take the submission lock, but every non-read-only
        // load records the subject id as the lock user in the flow's configuration.
        if (!readOnly && subject.isAuthenticated())
        	SubmissionsUtil.lockSubmission(fs, service, subject);
        if (!readOnly) {
        	final ConfigurationAdapter fc = ConfigurationAdapter.get(flow);
        	fc.setLockUserIdentifier(subject.getId());
        }
    	
		// Access and parse failures propagate. Any other failure releases the lock taken above and
		// is rethrown.
		try {
			initializeFlowFromSubmission(flow, fs, resolver);
		} catch (IllegalSubmissionAccessException e) {
			throw e;
		} catch (SubmissionParseException e) {
			throw e;
		} catch (Exception e) {
			SubmissionsUtil.unlockSubmission(fs, service);
			throw e;
		}
    	return fs;
    }
    
    /**
     * True when the submission is in WAITING state and its current activity in this flow is an
     * email wait-notify activity; an unknown activity id gives a null activity and so false.
     */
    private static boolean isEmailWaitNotifyTask(final Flow flow, final FlowSubmission fs) {
    	if (FormSubmissionState.WAITING_LITERAL != fs.getState())
    		return false;
    	final Activity current = getActivityById(flow, fs.getCurrentActivityId());
    	return current instanceof EmailWaitNotifyActivity;
    }
    
    /**
     * Decides whether the later submission is still in the same anonymous task as the waiting one:
     * its current activity must come strictly after the waiting activity, and no activity from the
     * one after the waiting activity up to and including the current one may be a task boundary.
     * For example, waiting at index 2 and current at index 4 checks indexes 3 and 4, while current
     * at index 2 or earlier gives false.
     */
    private static boolean isCurrentTask(final Flow flow, final FlowSubmission waiting, final FlowSubmission current) {
    	final int waitingActivityIndex = getActivityIndex(flow, waiting.getCurrentActivityId());
    	final int currentActivityIndex = getActivityIndex(flow, current.getCurrentActivityId());
    	if (currentActivityIndex <= waitingActivityIndex)
    		return false;
    	return sameAnonTask(flow, waitingActivityIndex + 1, currentActivityIndex);
    }
    
	/**
	 * Position of the activity with the given id in the flow's activity list, or -1. It calls
	 * getId().equals, so each activity needs a non-null id, while a null activityId simply never
	 * matches.
	 */
	private static int getActivityIndex(final Flow flow, final String activityId) {
		for (int i = 0; i < flow.getActivities().size(); i++)
			if (flow.getActivities().get(i).getId().equals(activityId))
				return i;
		return -1;
	}
	
	/**
	 * Orders the two indexes so the scan always runs from the lower to the higher one, inclusive
	 * at both ends, so the answer is false if either activity is itself a boundary. The flow must
	 * have a current activity.
	 */
	public static boolean isActivityInSameAnonymousTaskAsCurrent(final Flow flow, final String activityId) {
		final int activityIndex = getActivityIndex(flow, activityId);
		final int currentActivityIndex = getActivityIndex(flow, flow.getCurrent().getId());
		if (activityIndex <= currentActivityIndex)
			return sameAnonTask(flow, activityIndex, currentActivityIndex);
		// else
		return sameAnonTask(flow, currentActivityIndex, activityIndex);
	}
	
	/**
	 * Inclusive range scan that returns false at the first boundary activity type between the two
	 * indexes, and true for an empty range where start exceeds end. Both indexes must lie inside
	 * the activity list.
	 */
	private static boolean sameAnonTask(final Flow flow, final int startActivityIndex, final int endActivityIndex) {
    	for (int i = startActivityIndex; i <= endActivityIndex; i++) {
    		final ActivityType at = flow.getActivities().get(i).getType();
    		if (atAnonTaskBoundary(at))
    			return false;
    	}
    	return true;
	}
	
	/**
	 * An activity ends an anonymous task if it is neither a form nor a summary,
	 * or if it is assigned to a user, role or dynamic role.
	 */
	private static boolean atAnonTaskBoundary(final ActivityType at) {
    	if (!(at instanceof FormActivityType) && !(at instanceof SummaryActivityType))
    		return true;
    	// A blank user, an empty role list and a blank dynamic role together mean the step is
    	// unassigned; whitespace-only strings count as blank.
    	if (StringUtils.isNotBlank(at.getUser()) || CollectionUtils.isNotEmpty(at.getRole()) ||
        		StringUtils.isNotBlank(at.getDynamicRole()))
    		return true;
    	// else
    	return false;
	}

    
    /**
     * Rebuilds flow state from a submission without any access checks. It sets the flow and
     * submission ids, rebinds attachments, and parses each XML document against the flow type's
     * document types into a scratch set that is then merged into the flow's documents. It then
     * restores per-activity state, the current activity with its user and roles, signatures and
     * the reset activity id. Snapshot and generated-form documents are ignored, parsing failures
     * become SubmissionParseException, and a null parse or an unknown current activity id becomes
     * IllegalSubmissionAccessException.
     */
    public static Flow initializeFlowFromSubmission(final Flow flow, final FlowSubmission fs, final XMLCatalogResolver resolver) throws Exception {
        // Parsed documents are collected here and merged into the flow's document set in one step
        // after the loop, and only when at least one document was parsed.
        final DocumentSet d2 = DocumentFactory.eINSTANCE.createDocumentSet();
        final XMLImporter importer = new XMLImporter();
        flow.setId(fs.getFormId());
        flow.setSubmissionId(fs.getId());
        for (final Object od : fs.getDocuments()) {
            final DocumentSubmission doc = (DocumentSubmission)od;
            // ignore doc snapshot
            if (DocumentSubmissionSource.isObvefenSnapshot(doc) || DocumentSubmissionSource.isObvefenGeneratedForm(doc))
            	continue;
            if (doc instanceof AttachmentSubmission) {
            	// no merging - always rebind to submission
            	final Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
            	// The stored name may be a single string or a string array, and for an array the
            	// first element is used; any other type leaves the attachment unnamed.
            	final Object name = doc.getName();
            	if(name instanceof String) {
            		attachment.setName((String)name);
            	}
            	else if(name instanceof String[]) {
            		attachment.setName(((String[])name)[0]);
            	}   
                attachment.setContentType(doc.getContentType());
                attachment.setUrl(doc.getContentUrl());
                attachment.setTransient(false);
                attachment.setContentData(doc.getContentData());
                // The attachment id is taken from the content data's id, so the content data must
                // be present.
                attachment.setId(doc.getContentData().getId());
                flow.getDocumentSet().getAttachments().add(attachment);
            } else {
	            final InputStream is = doc.getContent().getBinaryStream();
	            try {
	            	final Document document = importer.parse(is, flow.getType().getDocumentTypeSet().getDocumentTypes(), null, null, resolver, null);
	            	// A null parse result is reported as an access error, and the first catch
	            	// below lets that error through unchanged instead of wrapping it as a parse
	            	// error.
	            	if (document == null)
	                    throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(206704)), 206704);
	            	// Documents whose type declares a write resource are rebound to the stored
	            	// content URL with the type's write method; a null or empty URL leaves the
	            	// resource untouched.
	            	if (document.getType().getWriteResourceType() != null && doc.getContentUrl() != null && doc.getContentUrl().length() > 0) {
	            		DocumentsUtil.getResource(document).setURI(doc.getContentUrl());
	            		document.getResource().setWriteMethod(document.getType().getWriteResourceType().getWriteMethod());
	            	}     		
	                d2.getDocuments().add(document);
	            }
	            catch (IllegalSubmissionAccessException e) {
	            	throw e;
	            }
	            catch (Exception e) {
	            	// Any other failure is logged with the submission document id and turned into
	            	// a SubmissionParseException; the finally block still closes the stream.
	            	FlowService.LOGGER.warn("Could not parse document submission: " + doc.getId(), e);
	                throw new SubmissionParseException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(206711)) + doc.getId(),
	                		206711);
	            }
	            finally {
	            	is.close();
	            }
            }
        }
        if (!d2.getDocuments().isEmpty()) {
            // A submitted submission makes the flow read-only, but this flag is set only when at
            // least one document was parsed, so a submission that holds only attachments leaves it
            // unset.
            if (fs.getState().equals(FormSubmissionState.SUBMITTED_LITERAL)) {
                final GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
                ba.setValue("readonly", Boolean.TRUE);
            }
            DocumentsUtil.mergeDocuments(d2, flow.getDocumentSet());
        }
        // State, role override, skip flag, reset date and performer are copied onto matching
        // activities; stored activities with no counterpart in the flow are ignored.
        for (final ActivitySubmission as : fs.getActivities()) {
        	final Activity a = getActivityById(flow, as.getActivityId());
        	if (a != null) {
	        	a.setCurrentState(State.get(as.getCurrentState()));
		        a.setIgnoreRole(as.isIgnoreRole());
		        a.setSkipped(as.isSkipped());
		        a.setResetDate(as.getResetDate());
		        a.setPerformedBy(as.getSubmitterId());
        	}
        }
        // The stored current activity must exist in the flow or the load is refused; once it is
        // set, adjustCurrentActivity moves off a skipped step.
        if (fs.getCurrentActivityId() != null) {
	        final String id = fs.getCurrentActivityId();
        	boolean found = false;
        	for (final Activity a : flow.getActivities()) {
				if (id.equals(a.getId())) {
					flow.setCurrent(a);
					found = true;
					break;
				}
			}
        	if (!found) {
        		throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(206704)), 206704);
	        }
        	adjustCurrentActivity(flow);
        }        
        // User and role overrides apply to the current activity, which must exist; a submission
        // with no current activity id leaves whatever current activity the flow already had.
        if (fs.getUserIdentifier() != null) {
            flow.getCurrent().setUser(fs.getUserIdentifier());
        }
        
        // A non-empty role list replaces the current activity's roles entirely; a null or empty
        // list leaves them as they are.
        if (fs.getRoleIdentifier() != null && !fs.getRoleIdentifier().isEmpty()) {
        	flow.getCurrent().getRole().clear();
        	for (final Object roleIdentifier : fs.getRoleIdentifier()) {
                flow.getCurrent().getRole().add((String)roleIdentifier);
        	}
        }

        final GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        
        // Each signature is copied with EcoreUtil.copy, so the flow holds its own instances. The
        // signedLockedControls list is created on first use and appended to when it already
        // exists, not replaced.
        for (final Object o : fs.getSignatures()) {
        	final SignatureSubmission ss = (SignatureSubmission)o;
	        final SignatureSubmission ss2 = EcoreUtil.copy(ss);
	        List<SignatureSubmission> lss = (List)ba.getValue("signedLockedControls");
	        if (lss == null) {
	        	lss = new ArrayList<SignatureSubmission>(1);
	        	ba.setValue("signedLockedControls", lss);
	        }
	        lss.add(ss2);
        }
        
        // The reset activity id is stored only when present; a null id leaves any earlier bucket
        // value.
        if (fs.getResetActivityId() != null) {
        	ba.setValue("resetActivityId", fs.getResetActivityId());
        }
        
        return flow;
    }
    
    /**
     * Moves the current pointer backwards until it rests on an activity that is not skipped,
     * recursing once per step; with A -> B (skipped) -> C (skipped) and current C, it ends at A.
     * If the first activity is skipped there is nothing earlier to fall back on, and the load is
     * refused with an access error.
     */
    public static void adjustCurrentActivity(final Flow flow) {
    	final Activity at = flow.getCurrent();
    	if (!at.isSkipped())
    		return;
    	if (at.getPrevious() == null) {
    		throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(getLocale(flow), ObvefenStrings.get(206704)), 206704);
    	}
    	else	        		
		flow.setCurrent(at.getPrevious());
		adjustCurrentActivity(flow);
    }
    
	/**
	 * Builds a form activity type from an existing form type. The form type is copied with fresh
	 * ids into a new wrapper for the user, its actions are copied and the activity-document
	 * actions removed, and its display and position settings are carried over. Its assets are then
	 * copied into the flow's storage, and the activity is inserted at the given index.
	 */
	public static FormActivityType makeAndAddFormActivityType(final User user, final Application app, final FlowType flt, 
			final FormType ft, final int index) throws IOException {
		FormActivityType fat = FlowsUtil.makeFormActivityType(UUIDGenerator.generateUUID());			
		final FormTypeWrapper ftw = WrapperCreator.createFormTypeWrapper(user);
		ftw.setFormType(FormTypeCopyResource.copyFormType(ft, ft.getName())); // generate new ids for the copied form type
		ActionTypeUtil.copyActions(ft, fat);
		// remove actions that do the following:
		// On activity load load single document
		// On activity load load multiple documents
		// On activity submit generate document
		ActionTypeUtil.clearInvalidActivityDocActions(fat);
		fat.setShowSaveSwitch(ft.isShowSaveSwitch());
		fat.setPrintable(ft.isPrintable());
		fat.setSignaturePad(ft.isSignaturePad());
		fat.setTaskTemplate(ft.getTaskTemplate());
		fat.setPositionInterval(ft.getPositionInterval());
		fat.setPositionPeriod(ft.getPositionPeriod());
		fat.setPositionTimeout(ft.getPositionTimeout());
		fat.setPositionEnhanced(ft.isPositionEnhanced());
		
		// copy resources from original form type into new form in flow
		copyAssets(user, app, flt, ftw.getFormType(), ft, ft.getAssets());
		// The copy's own save switch is turned off only after the activity type has taken the
		// original's value above.
		ftw.getFormType().setShowSaveSwitch(false);	
		
		fat.setFormType(ftw);
		fat.setName(ft.getName());
		flt.getActivityTypes().add(index, fat);		
		return fat;
	}
	
    /**
     * Detaches every form generation mapping from the form type and returns them in their original
     * order. First each field mapping's data field is rewritten from the element type key to the
     * id of a control type bound to it; fields with no entry, or with an empty control type set,
     * are dropped and counted in a warning. Assets belonging to the mappings are removed from the
     * form type, and the mappings' own asset lists are cleared.
     */
    public static List<FormGenerationMapping> removeAndPreserveFormMappings(final FormType ft) {
    	
    	final List<FormGenerationMapping> preservedMappings = new ArrayList<FormGenerationMapping>(ft.getFormGenerationMappings().size());
    	
    	preservedMappings.addAll(ft.getFormGenerationMappings());

    	// we want to replace eformdatafield in mapping from control id to control type id. 
    	// If current value eformdatafield cannot be translated, go ahead and delete mapping
    	final Map<String,Set<ControlType>> etToControlTypeMap = FormGenerationAdapter.getElementTypeControlTypeMappingForFormOrFlowType(ft);
    	
    	for(final FormGenerationMapping fgm : preservedMappings) {
    		final List<FormFieldMapping> mappingsToRemove = new ArrayList<FormFieldMapping>();
    		for(final FormFieldMapping ffm : fgm.getFormFieldMappings()) {
    			if(etToControlTypeMap.containsKey(ffm.getEFormDataField())) {
    				final Set<ControlType> controlTypes = etToControlTypeMap.get(ffm.getEFormDataField());
    				
    				if(controlTypes.size() > 0) {
    					// When several control types share the element, the set's iteration order
    					// decides which id is kept.
    					ffm.setEFormDataField(controlTypes.iterator().next().getId());
    				} else {
    					mappingsToRemove.add(ffm);
    				}
    			} else {
    				mappingsToRemove.add(ffm);
    			}
    		}
    		
    	    if( mappingsToRemove.size() > 0 ) {
    	    	fgm.getFormFieldMappings().removeAll(mappingsToRemove);
    	    	FlowService.LOGGER.warn("Failed to preserve " + mappingsToRemove.size() + " pdf mappings for form type: " + ft.getName() + ", mapping name: " + fgm.getName() +
    				" while copying form to flow.");	
    	    }
    	}
    	
    	// remove mappings
    	// remove assets from ft
    	for(final FormGenerationMapping fgm : ft.getFormGenerationMappings()) {
    		// Each mapping asset is removed from the form type's asset list one at a time, and the
    		// mapping's own list is cleared afterwards.
    		for (final Asset a : fgm.getAssets())
    			ft.getAssets().remove(a);
    		fgm.getAssets().clear();
    	}
    	ft.getFormGenerationMappings().clear();
    	
    	return preservedMappings;
    }
	
    /**
     * Copies all valid mappings to flow. preserves eFormDataField = controlTypeId or binding node.
     * 
     * @param preservedMappings
     * @param ft
     * @param flt
     * @throws IOException
     */
    public static void restorePreservedFormMappingsToFlow(final List<FormGenerationMapping> preservedMappings, final FormType ft, final FlowType flt) throws IOException {
    	
    	// now need to reassign non-matching eFormDataField to element type id
    	final VisitorUtilities vu = new VisitorUtilities();
    	
    	// Every control type in the copied form is indexed by id below, so each preserved field
    	// mapping can be resolved from the control type id that removeAndPreserveFormMappings
    	// stored in it.
    	final List<ControlType> controlTypesList = vu.new ControlTypesListerAll().listControlTypes(ft.getRootControlType());
    	
    	final Map<String,ControlType> controlTypeMap = new HashMap<String,ControlType>();
    	
    	// indexed by control type id
    	for(final ControlType ct : controlTypesList) {
    		controlTypeMap.put(ct.getId(), ct);
    	}
    	
        for(final FormGenerationMapping fgm : preservedMappings) {
    		final List<FormFieldMapping> mappingsToRemove = new ArrayList<FormFieldMapping>();
        	
        	for(final FormFieldMapping ffm : fgm.getFormFieldMappings()) {
        		
        		if(!controlTypeMap.containsKey(ffm.getEFormDataField())) {
        			mappingsToRemove.add(ffm);
        			// Note: this can happen because assigning a type to an element type binds it to the element's binding node and
        			// changing this binding while the original control(s) is/are bound to that same node will yield weird behavior
        		} else {
                	// reassign this mapping to node's id
                	// !!! can only assign controls in mapping not control type id..think thats ok..there should only be one control type id in pdf mapping. 
        			// Now that a control type is a set of controls bound to the same node
        			final Object nodeType = controlTypeMap.get(ffm.getEFormDataField()).getBindingType().getNodeType();
        			// Only node types that are BaseNode instances carry an id that can serve as
        			// the data field; any other binding, including a null node type, drops the
        			// mapping.
        			if(nodeType instanceof BaseNode) {
        				ffm.setEFormDataField(((BaseNode)nodeType).getId());
        			} else {
        	    		mappingsToRemove.add(ffm);
        			}
        		}
        	}
        	
        	if( mappingsToRemove.size() > 0 ) {
        		fgm.getFormFieldMappings().removeAll(mappingsToRemove);
            	FlowService.LOGGER.warn("Failed to copy over " + mappingsToRemove.size() + " pdf mappings for form type: " + ft.getName() + ", mapping name: " + fgm.getName() +
    				" while copying form to flow.");	
        	}
        }
    	
        // copy mappings to flow
    	for(final FormGenerationMapping fgm : preservedMappings) {
    		// A fresh mapping is created for the flow with the id, flatten flag, name,
    		// precondition and the field mappings that survived the pass above.
    		final FormGenerationMapping newFgm = MappingFactory.eINSTANCE.createFormGenerationMapping();
    		
    		newFgm.setId(fgm.getId());
    		newFgm.setFlattenFields(fgm.isFlattenFields());
    		newFgm.setName(fgm.getName());
    		newFgm.setPrecondition(fgm.getPrecondition());
    		
    		newFgm.getFormFieldMappings().addAll(fgm.getFormFieldMappings());
    		
    		// setting the template name will find a random source pdf in the bucket...to avoid this find the original formgenerationmapping in the form type
    		// with this id and use ITS templateName
    		FormGenerationMapping sourceFgm = null;
    		// Only mappings whose id is still in ft's own mapping list get copied; the rest are
    		// logged and dropped, so ft must be a form type whose mappings have not been cleared.
    		for(final FormGenerationMapping ftFgm : ft.getFormGenerationMappings()) {
    			if(ftFgm.getId().equals(newFgm.getId())) {
    				sourceFgm = ftFgm;
    				break;
    			}
    		}
    		
    		if(sourceFgm != null) {

    			// The template is written into memory from the source mapping and read back into
    			// the new mapping under the flow type.
    			final ByteArrayOutputStream templateFile = new ByteArrayOutputStream();
	            FormGenerationAdapter.get(sourceFgm).writeTemplateFile(templateFile);
    			
            	try {
    				FormGenerationAdapter.get(newFgm).setTemplate(flt, fgm.getFormTemplateName(), new ByteArrayInputStream(templateFile.toByteArray()));
    			} catch (FormGeneratorException e) {
    				FlowService.LOGGER.warn("Failed to copy pdf mappings for form type: " + ft.getName() + ", mapping name: " + fgm.getName() +
    	    				" while copying form to flow.  Mapping was marked in error.");
    			}    			
				// A template failure is only logged, and the new mapping is still added to the
				// flow.
				flt.getFormGenerationMappings().add(newFgm);
    			
    		} else {
    			FlowService.LOGGER.warn("Failed to copy pdf mappings for form type: " + ft.getName() + ", mapping name: " + fgm.getName() +
    				" while copying form to flow.  Source form type mapping not found.");
    		}
		    		
    	}
    }
	
	/**
	 * Depth-first copy of an asset tree. Each named asset is loaded from the source form type's
	 * application into memory and stored again through the persister, under the flow type when one
	 * is given or directly under the target form type otherwise. Unnamed assets are not copied
	 * themselves, but their children are still visited, and the user parameter is only passed down
	 * the recursion.
	 */
	private static void copyAssets(final User user, final Application app, final FlowType flt, final FormType ft, final FormType fromFt, final List<Asset> assets) throws IOException {

		for (final Asset a : assets) {
			if (a.getName() != null && a.getName().length() > 0) {
				final Application fromApp = FormsUtil.getApplication(fromFt);
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					PersisterManager.getPersister().loadAsset(fromApp, fromFt, a.getName(), baos);
				} finally {
					baos.close();
				}
				final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				try {
					if (flt != null) { // copying from form into flow, also need to store assets in flow bucket...
						PersisterManager.getPersister().onNewAsset(app, flt, ft, a.getName(), bais);
					} else { // copying form...
						PersisterManager.getPersister().onNewAsset(app, ft, a.getName(), bais);
					}
				} finally {
					bais.close();
				}
			}

			copyAssets(user, app, flt, ft, fromFt, a.getChildren());
		}

	}
	
    /**
     * Creates a blank form type named Step followed by the user's next unique counter, for example
     * Step 7, wraps it for the user and inserts the new form activity at the index; no assets or
     * actions are copied.
     */
    public static FormActivityType makeAndAddFormActivityTypeWithNewForm(final User user, final FlowType flt, final int index) {
		FormActivityType fat = FlowsUtil.makeFormActivityType(UUIDGenerator.generateUUID());			
		final FormTypeWrapper ftw = WrapperCreator.createFormTypeWrapper(user);
		final FormType ft = FormTypeFactoryResource.makeFormType(user, UUIDGenerator.generateUUID(), "Step " + UserUtil.getUniqueCounter(user), null);
		ftw.setFormType(ft);
		fat.setFormType(ftw);
		fat.setName(ft.getName());
		flt.getActivityTypes().add(index, fat);		
		return fat;
    }
    
    /**
     * Inserts a form activity type that has a fresh id but no form type wrapper; a wrapper must be
     * attached before any code that calls getFormType() on it reaches this step.
     */
    public static FormActivityType makeAndAddEmptyFormActivityType(final FlowType flt, final int index) {
		FormActivityType fat = FlowsUtil.makeFormActivityType(UUIDGenerator.generateUUID());		
		flt.getActivityTypes().add(index, fat);		
		return fat;
    }
    
    /**
     * Creates the step through the shared activity type creator, casts it to the summary type, and
     * gives it a fresh id and the fixed name Summary.
     */
    public static SummaryActivityType makeAndAddSummaryActivityType(final FlowType flt, final int index) {
		SummaryActivityType sat = (SummaryActivityType)ActivityTypeCreator.DEFAULT.create(3);
		sat.setId(UUIDGenerator.generateUUID());		
		sat.setName("Summary");
		flt.getActivityTypes().add(index, sat);		
		return sat;        	
    }
    
    /**
     * Same pattern for an HTTP wait-notify step named HTTP; the cast throws if the creator returns
     * another class.
     */
    public static HttpWaitNotifyActivityType makeAndAddHttpWaitNotifyActivityType(final FlowType flt, final int index) {
		HttpWaitNotifyActivityType http = (HttpWaitNotifyActivityType)ActivityTypeCreator.DEFAULT.create(6);
		http.setId(UUIDGenerator.generateUUID());		
		http.setName("HTTP");
		flt.getActivityTypes().add(index, http);		
		return http;        	
    }
    
    /**
     * Same pattern for an email wait-notify step, which is given the name Anonymous Task.
     */
    public static EmailWaitNotifyActivityType makeAndAddEmailWaitNotifyActivityType(final FlowType flt, final int index) {
		EmailWaitNotifyActivityType	email = (EmailWaitNotifyActivityType)ActivityTypeCreator.DEFAULT.create(8);
		email.setId(UUIDGenerator.generateUUID());		
		email.setName("Anonymous Task");
		flt.getActivityTypes().add(index, email);		
		return email;        	
    }
    
    /**
     * Shared factory for the form activity helpers above: the creator's result gets the id and is
     * cast, so a ClassCastException here means the creator did not return a form activity type.
     */
    public static FormActivityType makeFormActivityType(final String id) {
		ActivityType at = ActivityTypeCreator.DEFAULT.create(2);
		at.setId(id);
		return (FormActivityType)at;
    }
    
    /**
     * Merges a newly added form's data model into the flow. The form's from-scratch document type
     * is merged into the flow's, then the form's default document into the flow's default
     * document, then from-schema document types, and finally fixAddedFormType rebinds the form to
     * the flow's documents. Nothing is merged when either side lacks a from-scratch document type,
     * but custom type definitions are fixed in every case.
     */
    public static void mergeDocumentsForAddedFormType(final FlowType flt, final Flow fl, final FormType ft) {
        DocumentType formDocType = FormsUtil.findFromScratchDocumentType(ft);
        final DocumentType flowDocType = FormsUtil.findFromScratchDocumentType(flt);
        
        if ((formDocType != null) && (flowDocType != null)) {
        	final DocumentTypeMerginator dtm = new DocumentTypeMerginator(flowDocType);
        	dtm.mergeDocumentTypes(formDocType, flowDocType);
        	Document formDoc = FormsUtil.findDocumentInstance(ft.getDefaultForm(), formDocType);
        	final Document flowDoc = FormsUtil.findDocumentInstance(flt.getDefaultFlow(), flowDocType);
        	final DocumentMerginator dm = new DocumentMerginator(flowDoc);
        	// Node type merges found by the type merge tell the document merge which node types
        	// now correspond.
        	dm.set_NTMerges(dtm.get_noNTMerges());
        	dm.mergeDocuments(formDoc);

        	
        	// merge documents from schema form type
        	final XSDDocumentTypeMerginator xdtm = handleFromSchemaDocuments(fl, ft);
        	// From-schema id replacements go into the same map as the from-scratch ones, so a key
        	// present in both ends up with the from-schema value.
        	dtm.get_noMerges().putAll(xdtm.get_noMerges());
	        
 	        // fix and merge document instances here...as we need to replace the source 
 	        // document if the merge happened for that document to account for ids
 	        // that were changed during the copy
 	        fixAddedFormType(ft, fl, dtm.get_noMerges(), xdtm.get_noNTMerges()); 
        }
        FlowTypeUtil.fixCustomTypeDefinitions(flt, ft);
    }
    
    /**
     * Diagnostic pass that only prints to standard output. For each object the flow type
     * references outside itself, a node type is checked to sit in the flow's document type set,
     * and each node referring to it is checked to have that type and to sit in the default flow's
     * document set; a mismatch prints oops, and nothing is changed.
     */
    public static void checkValues(final FlowType flt) {
    	final Map<EObject, Collection<EStructuralFeature.Setting>> result = EcoreUtil.ExternalCrossReferencer.find(flt);
    	for (final Map.Entry<EObject, Collection<EStructuralFeature.Setting>> entry : result.entrySet()) {
    		System.out.println("==> " + entry.getKey());
    		if (entry.getKey() instanceof NodeType) {
    			EObject current;
    			NodeType nodeType = (NodeType)entry.getKey();
    			// Climbs containers until it reaches a DocumentTypeSet or the root; all the work
    			// is in the loop header.
    			for (current = nodeType; current != null && !(current instanceof DocumentTypeSet); current = current.eContainer())
    				;
    			if (current == null || current != flt.getDocumentTypeSet())
    				System.out.println("oops");
    			for (final EStructuralFeature.Setting s : entry.getValue()) {
    				if (s.getEObject() instanceof Node) {
    					final Node node = (Node)s.getEObject();
    					if (node.getType() != entry.getKey())
    		    				System.out.println("oops");
    					for (current = node; current != null && !(current instanceof DocumentSet); current = current.eContainer())
    						;
    	    			if (current == null || current != flt.getDefaultFlow().getDocumentSet())
        				System.out.println("oops");
    				}
    			}
    		}
    	}
    }
    
    /**
     * Rebinds a form type that is being placed in a flow so that it uses the flow's documents,
     * then strips the form's own documents. Its from-scratch binding is pointed at the flow's
     * from-scratch type and document. Each from-schema document is either merged into a matching
     * flow document, limited to the nodes its controls reference, or moved into the flow along
     * with its type. Binding node types are then cleared, the form type and form are initialized
     * in the flow, and control binding paths are rewritten with the replaced id map.
     */
    public static void fixAddedFormType(final FormType formType, final Flow flow, final Map<String, String> replaced,
    		final Map<NodeType, NodeType> mergedNTs) {
        // running this code with the form document set will pick up added from schema nodetypes
        final FlowType flowType = flow.getType();
        DocumentType formDocType = FormsUtil.findFromScratchDocumentType(formType);
        DocumentType flowDocType = FormsUtil.findFromScratchDocumentType(flowType);
        Document formDoc = FormsUtil.findDocumentInstance(formType.getDefaultForm(), formDocType);
        Document flowDoc = FormsUtil.findDocumentInstance(flow, flowDocType);
        
        // fix from scratch document type associated with the form first
        DocumentBindingType formDocBindingType = FormsUtil.findDocumentBindingType(formType, formDocType); 
        formDocBindingType.setPathType("doc('" + flowDocType.getId() + "')" + "/" + "*");
        formDocBindingType.setPath("doc('" + flowDoc.getId() + "')" + "/" + "Document");
        formDocBindingType.setNodeType(null);
        DocumentBinding formDocBinding = FormsUtil.findDocumentBinding(formType.getDefaultForm(), formDocBindingType);
        formDocBinding.unsetNodes(); // the form is bound to the from scratch document
        
        // fix from schema document types next
        for (int i = formType.getDefaultForm().getDocumentSet().getDocuments().size() - 1; i >= 0; i--) {
        	// The index runs from the last document down, so the indexes still to be visited stay
        	// valid even if adding a document to the flow removes it from this list.
        	formDoc = formType.getDefaultForm().getDocumentSet().getDocuments().get(i);
        	formDocType = formDoc.getType();
        	if (FormsUtil.isFromScratchDocumentType(formDocType))
        		continue;
        	// else...

        	// handle from schemas
        	flowDocType = FormsUtil.findDocumentType(flowType, formDocType.getTargetNamespace(), formDocType.getRootElementType().getName());
            
            // if we can't find the from schema document type then add it into the flow type
            // also, set the document instance to be in the flow
            if (flowDocType != null) {
            	// need to merge it in
            	
            	// but first figure out which nodes in the document are referenced so we don't merge unreferenced nodes in
            	final List<Node> referencedNodes = new ArrayList<Node>(1);
            	// Only simple elements in this document that a value control is bound to go into
            	// the merge, so unreferenced nodes stay out of the flow document.
            	ReferencedFromSchemaNodeCollector.collectReferencedNodes(formType.getDefaultForm(), formDoc, referencedNodes);
            	
            	formDocBindingType = FormsUtil.findDocumentBindingType(formType, formDocType);
            	formDocBindingType.setPathType("doc('" + flowDocType.getId() + "')" + "/" + "*");
            	formDocBindingType.setNodeType(null);
            	
            	// now we need to set form doc binding path to flow document
            	flowDoc = FormsUtil.findDocumentInstance(flow, flowDocType);
            	formDocBindingType.setPath("doc('" + flowDoc.getId() + "')" + "/" + "Document");

            	final DocumentMerginator dm = new DocumentMerginator(flowDoc, referencedNodes);
            	dm.set_NTMerges(mergedNTs);
    	        dm.mergeDocuments(formDoc); 
            } else {
            	// just add the document type to flow type document type set
            	flowType.getDocumentTypeSet().getDocumentTypes().add(formDocType);
            	formDocType.setResourceType(null);
            	// add document instance to flow document set
            	flow.getDocumentSet().getDocuments().add(formDoc);
            }
        }
        
        // First clear binding nodes in document binding types
        for (DocumentBindingType dbt : formType.getDocumentBindingType())
        		dbt.setNodeType(null);
        // Document bindings on the form are emptied too, so no node from the form's own documents
        // is still bound when the Initializer calls run.
        for (final Object o : formType.getDefaultForm().getDocumentBinding()) {
        	final DocumentBinding db = (DocumentBinding)o;
        	db.unsetNodes();
        }
        
        // Then init the form type and form
        Initializer.initFormTypeInFlow(formType, flowType);
        Initializer.initFormInFlow(formType.getDefaultForm(), flow);
                
        // Then fix all the control node type ids
        BindingTypeFixer.fixBindingTypes(formType, replaced);
        
        // Finally remove all document types and document instances from the form type
        formType.getDocumentTypeSet().getDocumentTypes().clear();
        formType.getDefaultForm().getDocumentSet().getDocuments().clear();
    }

    /**
     * Runs an XSD type merge for every from-schema document of the form whose type already exists
     * in the flow, meaning it has the same non-empty namespace and root element name. The returned
     * merginator carries the id replacements and node type merges that fixAddedFormType needs, and
     * types with no counterpart are left for fixAddedFormType to move into the flow.
     */
    public static XSDDocumentTypeMerginator handleFromSchemaDocuments(final Flow flow, final FormType formType) {
        final XSDDocumentTypeMerginator dtm = new XSDDocumentTypeMerginator();
        for (final Object o1 : formType.getDefaultForm().getDocumentSet().getDocuments()) {
        	final Document formDoc = (Document)o1;
        	
        	final DocumentType formDocType = formDoc.getType();
        	if (FormsUtil.isFromScratchDocumentType(formDocType))
        		continue;
        	// else...

        	// check if the document type already exists in the flow type document type set
        	final DocumentType flowDocType = containsDocumentType(flow, formDocType);
        	if (flowDocType == null)
        		continue;
        	dtm.mergeDocumentTypes(formDocType, flowDocType);
        }
        return dtm;
	}

	/**
	 * Linear lookup by id among the flow type's activity types; a null or empty id returns null.
	 */
	public static ActivityType findActivityTypeById(final FlowType ft, final String id) {
		if (id == null || id.length() == 0)
			return null;
		for (final Object o : ft.getActivityTypes()) {
			final ActivityType at = ((ActivityType)o);
			if (id.equals(at.getId()))
				return at;
		}
		return null;
	}

	/**
	 * Reconciles a flow after its form activities were edited. For each form activity type flagged
	 * dirty in its generic bucket, stale document types and nodes are pruned first. Then dirty
	 * non-virtual form types are merged back in, or every non-virtual form type when the custom
	 * types schema had to be recreated. Finally, optional nodes left without values are removed
	 * from the flow documents, and the summary, save and key id lists are pruned to node types
	 * that still exist.
	 */
	public static void fixDocumentsForEditedFormType(final FlowType editedFlowType, final Flow flow) {
		for (final Object o : editedFlowType.getActivityTypes()) {
			final ActivityType at = (ActivityType)o;
			if (at instanceof FormActivityType == false)
				continue;
			final GenericBucketAdapter gba = GenericBucketAdapter.get(at);
			if (gba != null) {
				final Object dirty = gba.getValue("dirty");
				if (dirty != null && (Boolean)dirty) {
					// The lookup searches the same flow type by at's own id, so it returns the
					// first activity type with that id, which is at itself unless ids repeat.
					final FormActivityType ofat = (FormActivityType)findActivityTypeById(editedFlowType, at.getId());
					if (ofat != null)
						fixEditedFormType(ofat.getFormType().getFormType(), flow);
				}
			}
		}
        boolean corruptCustomTypes = false;
        // A custom types schema without its schema-for-schema is rebuilt from scratch, and the
        // flag set here then forces every non-virtual form activity to be merged again.
        if (editedFlowType.getCustomTypes().getSchemaForSchema() == null) {
        	LOGGER.warn("Flow customTypes XSD is corrupt. Recreating custom types ...");
        	corruptCustomTypes = true;
        	editedFlowType.setCustomTypes(FormTypeUtil.makeSchema("../../../types.xsd"));
        }
        for (final Object o : editedFlowType.getActivityTypes()) {
			final ActivityType at = (ActivityType)o;
			if (at instanceof FormActivityType == false)
				continue;
			if (((FormActivityType)at).isVirtual())
				continue;
			final GenericBucketAdapter gba = GenericBucketAdapter.get(at);
			if (gba == null)
				continue;
			final Object dirty = gba.getValue("dirty");
			// Unless custom types were recreated, clean form activities are skipped; a missing
			// dirty entry counts as clean.
			if (!corruptCustomTypes && (dirty == null || !(Boolean)dirty))
				continue;
			mergeDocumentsForAddedFormType(editedFlowType, flow, ((FormActivityType)at).getFormType().getFormType());
		}
		// remove invalid document instance nodes
        final List<Node> deletableNodes = DocumentValidator.validateDocuments(flow);
        for (final Node n : deletableNodes)
        	((ComplexElement)n.getParent()).getChildElements().remove(n);
        fixKeyedItems(editedFlowType);
	}
	
	/**
	 * Keeps in each of the flow type's summary, save and key id lists only the ids that name a
	 * node type in one of its document types, in their existing order. A working copy is filtered
	 * while the original list is iterated, and then the list is cleared and refilled. A stale id
	 * listed twice is removed once per occurrence, so no copy of it survives.
	 */
	public static void fixKeyedItems(final FlowType editedFlowType) {
		final Map<String, String> nodeTypeIds = new HashMap<String, String>();
		for (final Object o : editedFlowType.getDocumentTypeSet().getDocumentTypes())
			nodeTypeIds.putAll(new VisitorUtilities().new NodeTypeIdsLister().listNodeTypeIds((DocumentType)o));
		List<String> ids = new ArrayList<String>(editedFlowType.getSummaryIds());
		for (final Object o : editedFlowType.getSummaryIds()) {
			if (nodeTypeIds.containsKey(o))
				continue;
			ids.remove(o);
		}
		editedFlowType.getSummaryIds().clear();
		editedFlowType.getSummaryIds().addAll(ids);
		ids = new ArrayList<String>(editedFlowType.getSaveIds());
		for (final Object o : editedFlowType.getSaveIds()) {
			if (nodeTypeIds.containsKey(o))
				continue;
			ids.remove(o);
		}
		editedFlowType.getSaveIds().clear();
		editedFlowType.getSaveIds().addAll(ids);
		ids = new ArrayList<String>(editedFlowType.getKeyIds());
		for (final Object o : editedFlowType.getKeyIds()) {
			if (nodeTypeIds.containsKey(o))
				continue;
			ids.remove(o);
		}
		editedFlowType.getKeyIds().clear();
		editedFlowType.getKeyIds().addAll(ids);
	}
    
    /**
     * Prunes the flow after a form type leaves it: first from-scratch node types and nodes no
     * longer referenced by the remaining forms, then from-schema document types that no other form
     * binds to.
     */
    public static void fixDeletedFormType(FormType formType, Flow flow) {
		fixFromScratchDocumentTypeInFlowTypeForDeletedFormType(formType, flow);
	    fixFromSchemaDocumentTypesInDeletedFormType(formType, flow);
    }
    
    /**
     * Same from-scratch pruning as for deletion, but the from-schema pass checks every flow
     * document type against all forms, including the edited one, rather than only the form's own
     * bindings.
     */
    public static void fixEditedFormType(FormType formType, Flow flow) {
		fixFromScratchDocumentTypeInFlowTypeForDeletedFormType(formType, flow);
        fixFromSchemaDocumentTypesInFlowTypeForEditedFormType(formType, flow);
    }
    
    /**
     * Works out which from-scratch node types are still used and deletes the rest from the flow's
     * from-scratch document type and document. The root element type and its model group are
     * always kept, and every non-virtual form activity's form type adds the node types that its
     * untyped control bindings point at.
     */
    public static void fixFromScratchDocumentTypeInFlowTypeForDeletedFormType(FormType formType, Flow flow) {
        final FlowType flowType = flow.getType();
        final DocumentType flowDocType = FormsUtil.findFromScratchDocumentType(flowType);
        final Document flowDoc = FormsUtil.findDocumentInstance(flow, flowDocType);
            	
        // collect the root element type and the root element type's model group type and all node types associated with the
        // remaining form types in the flow type
        final List<NodeType> referenced = new ArrayList<NodeType>();
        final DocumentType fsdt = FormsUtil.findFromScratchDocumentType(flowType);
        referenced.add(fsdt.getRootElementType());
        referenced.add(((ComplexElementType)fsdt.getRootElementType()).getModelGroupType());
        
        for (final Object o : flowType.getActivityTypes()) {
			if (o instanceof FormActivityType == false || ((ActivityType)o).isVirtual())
				continue;
			// the node types of a step committed before are unset (FormTypeService
			// .replaceSharedFormTypeInFormActivityType): they are looked up in the flow's again
			BindingTypeSetter.setAllBindingTypes(((FormActivityType)o).getFormType().getFormType(),
					flowType.getDocumentTypeSet().getDocumentTypes());
			ReferencedFromScratchNodeTypeCollector.collectNodeTypes(((FormActivityType)o).getFormType().getFormType(), referenced);
		}

        // from-scratch node types not on this list will be marked as deletable
        final List<NodeType> deletableNodeTypes = new ArrayList<NodeType>();
		// The traversal lists every node type reached from the document type that is not
		// referenced, apart from attribute, value and model group types.
		DeletableFromScratchNodeTypeCollector.collectDeletableNodeTypes(flowDocType, referenced, deletableNodeTypes);

		// now we have deletable nodes, delete associated nodes in the flow document
        final List<Node> deletableNodes = new ArrayList<Node>();
		DeletableFromScratchNodeCollector.collectDeletableNodes(flowDoc, deletableNodeTypes, deletableNodes);
		
		// now delete associated nodes from the flow document and document type
		for (final NodeType nt : deletableNodeTypes)
			((ModelGroupType)nt.getParentNodeType()).getParticleTypes().remove(nt);
		
		// The nodes were collected before the node types were detached above, so they are still
		// found here and removed from their parent elements.
		for (final Node n : deletableNodes)
			((ComplexElement)n.getParent()).getChildElements().remove(n);
	}
    
    /**
     * For each from-schema document type the deleted form binds to, checks whether any other
     * non-virtual form binds to the same type, meaning the same object or the same namespace and
     * root element name. If none does, the flow type's matching document type is removed, together
     * with its instance in the default flow's document set.
     */
    public static void fixFromSchemaDocumentTypesInDeletedFormType(FormType formType, Flow flow) {
        // fix from schema document types next
        DocumentType formDocType = null;
        final FlowType flowType = flow.getType();
        for (final Object o : formType.getDocumentBindingType()) {
        	DocumentBindingType dbt = (DocumentBindingType)o;
        	formDocType = dbt.getDocumentType();
        	if (FormsUtil.isFromScratchDocumentType(formDocType))
        		continue;
        	// else
        
        	// search the remaining forms to see if they reference this 
        	boolean deletable = true;
        	for (final Object o1 : flowType.getActivityTypes()) {
        		if (o1 instanceof FormActivityType == false)
        			continue;
        		// The deleted form is excluded with equals on its form type, so its own bindings
        		// cannot keep the document type alive.
        		if (((FormActivityType)o1).isVirtual() || ((FormActivityType)o1).getFormType().getFormType().equals(formType) == true)
        			continue;
        		for (final Object o2 : ((FormActivityType)o1).getFormType().getFormType().getDocumentBindingType()) {
        			final DocumentBindingType dbt2 = (DocumentBindingType)o2;
        			final DocumentType dt = dbt2.getDocumentType();
        			if (isSameDocumentType(dt, formDocType)) {
        				deletable = false;
        				break;
        			}
        		}
        		if (!deletable)
        			break;
        	}
        	
        	if (deletable) {
        		final DocumentType flowDocType = FormsUtil.findDocumentType(flowType, formDocType.getTargetNamespace(), formDocType.getRootElementType().getName());
        		if (flowDocType != null) {
        	    	flowType.getDocumentTypeSet().getDocumentTypes().remove(flowDocType);
        	    	final Document flowDoc = FormsUtil.findDocumentInstance(flow, flowDocType);
        	    	flowType.getDefaultFlow().getDocumentSet().getDocuments().remove(flowDoc);
        		}
        	}
        }
    }
    
    /**
     * Remove removable documents. Line this code is executed after the new form type has been added.
     * There may be documents that the the new form type documents have been merged into. Therefore, we
     * potentially rebound them in the form. This routine ensures they have the right bindings when 
     * deleting documents.
     */
    public static void fixFromSchemaDocumentTypesInFlowTypeForEditedFormType(FormType formType, Flow flow) {
        // fix from schema document types in flow type
        DocumentType flowDocType = null;
        final FlowType flowType = flow.getType();
        final List<DocumentType> removableFlowDocTypes = new ArrayList<DocumentType>(1);
        for (final Object o : flowType.getDocumentTypeSet().getDocumentTypes()) {
        	flowDocType = (DocumentType)o;
        	if (FormsUtil.isFromScratchDocumentType(flowDocType))
        		continue;
        	// else
        
        	// search all forms to see if they reference this 
        	boolean deletable = true;
        	// Unlike the deletion variant, virtual form activities and the edited form also count
        	// as references; activities without a wrapper or form type are ignored.
        	for (final Object o1 : flowType.getActivityTypes()) {
        		if (o1 instanceof FormActivityType == false)
        			continue;
        			
        		final FormTypeWrapper ftw = ((FormActivityType)o1).getFormType();
        		if (ftw == null || ftw.getFormType() == null)
        			continue;
        		
        		for (final Object o2 : ftw.getFormType().getDocumentBindingType()) {
        			final DocumentBindingType dbt2 = (DocumentBindingType)o2;
        			final DocumentType dt = dbt2.getDocumentType();
        			if (isSameDocumentType(dt, flowDocType)) {
        				deletable = false;
        				break;
        			}
        		}
        		if (!deletable)
        			break;
        	}
        	
        	if (deletable) {
        		// can't just delete here...concurrent modification exception thrown from
        		// iterating over document type set while deleting
        		removableFlowDocTypes.add(flowDocType);
        	}
        }
        
        // delete removable flow doc type and flow doc
    	for (DocumentType removableDocType : removableFlowDocTypes) {
        	// Each removed type's instance is looked up in the passed flow but removed from the
        	// default flow's document set.
        	flowType.getDocumentTypeSet().getDocumentTypes().remove(removableDocType);
        	final Document flowDoc = FormsUtil.findDocumentInstance(flow, removableDocType);
        	flowType.getDefaultFlow().getDocumentSet().getDocuments().remove(flowDoc);
    	}
    }

    /**
     * Two document types match when they are the same object, or when their target namespaces are
     * both null or equal and their root element names are equal. An empty namespace does not match
     * a null one, and the name comparison needs a non-null root element name on dt1.
     */
    public static boolean isSameDocumentType(DocumentType dt1, DocumentType dt2) {
    	if (dt1 == dt2)
    		return true;
    	// else...
    	if ((dt1.getTargetNamespace() == null && dt2.getTargetNamespace() == null) ||
    			(dt1.getTargetNamespace() != null && dt1.getTargetNamespace().equals(dt2.getTargetNamespace()))) {
    		if (dt1.getRootElementType().getName().equals(dt2.getRootElementType().getName()) == true)
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Finds the document type in the flow with a matching root element type
     * name and target namespace.
     * 
     * @param flow
     * @param formDocType
     * @return the matching document type in the flow data structure or null if not found
     */
    public static DocumentType containsDocumentType(final Flow flow, final DocumentType formDocType) {
    	final String namespace = formDocType.getTargetNamespace();
    	// Types without a namespace never match, so handleFromSchemaDocuments never merges a
    	// from-schema document that has no namespace.
    	if (namespace == null || namespace.length() == 0) {
    		return null;
    	}
    	// else...
    	final String formRootElement = formDocType.getRootElementType().getName();
        final FlowType flowType = flow.getType();
    	for (final Object o : flowType.getDocumentTypeSet().getDocumentTypes()) {
        	final DocumentType dt = (DocumentType)o;
    		if (namespace.equals(dt.getTargetNamespace())) {
    			// check the root element
    			final String rootElement = dt.getRootElementType().getName();
    			if (rootElement.equals(formRootElement)) {
    				return dt;
    			}
    		}
        }
    	
        return null;
    }

    // collect node types reference by the remaining forms 
    public static class ReferencedFromScratchNodeTypeCollector extends EVisitor<ControlType> {
    	/**
    	 * List owned by the caller and appended to in place; the same list collects entries across
    	 * every form type passed to collectNodeTypes.
    	 */
    	private List<NodeType> collected;
    	
    	private ReferencedFromScratchNodeTypeCollector(final List<NodeType> collected) {
    		this.collected = collected;
    	}
    	
        public static void collectNodeTypes(final FormType formType, final List<NodeType> collected) {
		     new ETraversor(new ReferencedFromScratchNodeTypeCollector(collected), ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(formType, null);
        }

        /**
         * Untyped bindings add their node type once, and a complex element type also brings in its
         * model group type; typed bindings and controls without a binding add nothing. contains()
         * makes the list act like a set, at linear cost per check.
         */
        public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
        	if (controlType.getBindingType() != null &&
        			controlType.getBindingType().isTyped() == false) {
        		final NodeType nt = (NodeType)controlType.getBindingType().getNodeType();
        		if (nt != null && !collected.contains(nt))
        		{
        			collected.add(nt);
        			if (nt instanceof ComplexElementType)
        				collected.add(((ComplexElementType)nt).getModelGroupType());
        		}
        	}
        	return null;
        }
    }
    
    // collect deletable nodetypes
    public static class DeletableFromScratchNodeTypeCollector extends EVisitor<NodeType> {
    	private List<NodeType> referenced;
    	private List<NodeType> deletables;
    	
    	private DeletableFromScratchNodeTypeCollector(final List<NodeType> collected, final List<NodeType> deletables) {
    		this.referenced = collected;
    		this.deletables = deletables;
    	}
    	
        public static void collectDeletableNodeTypes(final DocumentType docType, final List<NodeType> collected,
        		final List<NodeType> deletables) {
		     new ETraversor(new DeletableFromScratchNodeTypeCollector(collected, deletables), ETraversorStrategy.VISIT_NODE_TYPE_STRATEGY).traverse(docType, null);
        }

        /**
         * Attribute, value and model group node types are passed over; any other node type reached
         * from the document type that is absent from the referenced list is recorded for deletion.
         */
        public EObject visitIn(NodeType nodeType, EVisitorContext<EObject> ctx) {
        	if (nodeType instanceof AttributeType || nodeType instanceof ValueType ||
        			nodeType instanceof ModelGroupType)
        		return null;
        	if (!referenced.contains(nodeType))
        	{
        		deletables.add(nodeType);
        	}
        	return null;
        }
    }

    // collect deletable nodes
    public static class DeletableFromScratchNodeCollector extends EVisitor<Node> {
    	private List<NodeType> deletableNodeTypes;
    	private List<Node> deletableNodes;
    	
    	private DeletableFromScratchNodeCollector(final List<NodeType> deletableNodeTypes, final List<Node> deletableNodes) {
    		this.deletableNodeTypes = deletableNodeTypes;
    		this.deletableNodes = deletableNodes;
    	}
    	
        public static void collectDeletableNodes(final Document document, final List<NodeType> deletableNodeTypes, 
        		final List<Node> deletableNodes) {
		     new ETraversor(new DeletableFromScratchNodeCollector(deletableNodeTypes, deletableNodes), ETraversorStrategy.VISIT_NODE_STRATEGY).traverse(document, null);
        }

        /**
         * Records each node in the document whose type is in the deletable list, compared with
         * equals through List.contains.
         */
        public EObject visitIn(Node node, EVisitorContext<EObject> ctx) {
        	if (deletableNodeTypes.contains(node.getType()))
        	{
        		deletableNodes.add(node);
        	}
        	return null;
        }
    }
    
    /**
     * Visits the controls of a form and records the simple-element nodes of one given document
     * that value controls are bound to, so that only those nodes are merged into the flow
     * document.
     */
    public static class ReferencedFromSchemaNodeCollector extends EVisitor<Control> {
    	private List<Node> referencedNodes;
    	private Document document;
    	
    	private ReferencedFromSchemaNodeCollector(final Document document, final List<Node> referencedNodes) {
    		this.document = document;
    		this.referencedNodes = referencedNodes;
    	}
    	
        public static void collectReferencedNodes(final Form form, final Document document, 
        		final List<Node> referencedNodes) {
		     new ETraversor(new ReferencedFromSchemaNodeCollector(document, referencedNodes), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(form, null);
        }

        /**
         * Group, upload, trigger, output and submit controls are ignored. A binding whose node
         * lookup throws is treated as unbound, and nodes that are not XSD-typed simple elements,
         * or that lie outside the target document, are skipped.
         */
        public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {
        	if (control instanceof GroupControl || control instanceof UploadControl
        			|| control instanceof TriggerControl || control instanceof OutputControl ||
        			control instanceof SubmitControl)
        		return null;
        	if (control.getBinding() == null) {
        		return null;
        	}
        	
        	Node n = null;
        	try {
        		n = (Node)control.getBinding().getNode();
        	}
        	catch (Exception e) {
        		return null;
        	}
        	if (n == null) {
        		return null;
        	}
        	
        	if (!(n.getType() instanceof XSDNodeType))
        		return null;
        	
        	if (n instanceof SimpleElement == false)
        		return null;
        	
        	if (!EObjectUtil.isSelfOrAscendent(n, document)) {
        		return null;
        	}
        	
        	referencedNodes.add(n);
        	
        	return null;
        }
    }
    
    /**
     * Rewrites each control type's binding after a merge: the node type is cleared, and each
     * replaced id key found in the path and path type is swapped for its new id.
     */
    public static class BindingTypeFixer extends EVisitor<ControlType> {
    	private Map<String, String> replaced;
    	
    	private BindingTypeFixer(final Map<String, String> replaced) {
    		this.replaced = replaced;
    	}
    	
        public static void fixBindingTypes(final FormType formType, final Map<String, String> replaced) {
		     new ETraversor(new BindingTypeFixer(replaced), ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(formType, null);
        }

        public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
        	if (controlType.getBindingType() == null)
        		return null;
        	
        	// fix the binding type node type
        	controlType.getBindingType().setNodeType(null);
        	
        	// fix the binding type path 
        	String path = controlType.getBindingType().getPath();
        	if (path != null) {
        		boolean updated = false;
        		for (final String s : replaced.keySet()) {
        			if (path.contains(s)) {
        				path = path.replace(s, replaced.get(s));
        				updated = true;
        			}
        		}
        		if (updated)
        			controlType.getBindingType().setPath(path);
        	}
        	
        	String pathType = controlType.getBindingType().getPathType();
        	if (pathType != null) {
        		boolean updated = false;
        		for (final String s : replaced.keySet()) {
        			if (pathType.contains(s)) {
        				pathType = pathType.replace(s, replaced.get(s));
        				updated = true;
        			}
        		}
        		if (updated)
        			controlType.getBindingType().setPathType(pathType);
        	}
        	
        	return null;
        }
    }

    /**
     * Finds optional document nodes that hold no data. visitIn judges each node and visitOut each
     * complex element after its children; each returns NOT_OPTIONAL for anything that must stay,
     * or OPTIONAL after adding the node to the deletable list.
     */
    public static class DocumentValidator extends EVisitor<Node> {
    	// value SimpleElement node indicates that the node is valid and the values should not be removed
    	private static Boolean OPTIONAL = Boolean.FALSE;
    	/**
    	 * The two constants are Boolean.FALSE and Boolean.TRUE, and visitOut compares child states
    	 * by reference with NOT_OPTIONAL, so only these constant instances should be returned as
    	 * states.
    	 */
    	private static Boolean NOT_OPTIONAL = Boolean.TRUE;

    	
    	private List<Node> deletableNodes;
    	
    	public DocumentValidator(final List<Node> deletableNodes) {
    		this.deletableNodes = deletableNodes;
    	}
    	
        /**
         * A fresh validator is used per document, all sharing one result list, so the deletable
         * nodes of every document in the flow come back together.
         */
        public static List<Node> validateDocuments(final Flow flow) {
        	final List<Node> l = new ArrayList<Node>();
			for (final Object o : flow.getDocumentSet().getDocuments())
				new ETraversor(new DocumentValidator(l), ETraversorStrategy.VISIT_ELEMENTS_STRATEGY).traverse((EObject)o, null);
        	return l;
        }

        /**
         * A node stays when its type requires at least one occurrence, when it is a proxy, or when
         * it is a simple element with at least one non-empty value; minOccurs 0 with the values
         * null and an empty string is deletable. Other node kinds return OPTIONAL here without
         * being listed, and complex elements are decided in visitOut.
         */
        public Boolean visitIn(Node node, EVisitorContext<Boolean> ctx) {
        	final NodeType nodeType = node.getType();
        	if (nodeType.getMinOccurs() > 0)
        		return NOT_OPTIONAL;
        	if (node.isProxy())
        		return NOT_OPTIONAL;
        	if (!(node instanceof SimpleElement))
        		return OPTIONAL;
        	final SimpleElement se  = (SimpleElement)node;
        	final List<Value> values = se.getValues();
        	for (final Value v : values) {
        		if (v.getValue() != null && v.getValue().length() > 0)
        			return NOT_OPTIONAL;
        	} 
        	deletableNodes.add(node);
        	return OPTIONAL;
        }
        
		/**
		 * A complex element stays if its type requires it or any child reported NOT_OPTIONAL;
		 * otherwise it is listed as well, even though its empty simple children were already
		 * listed on their own.
		 */
		public Boolean visitOut(ComplexElement ce, EVisitorContext<Boolean> ctx) {		
        	final ComplexElementType cet = (ComplexElementType)ce.getType();
        	if (cet.getMinOccurs() > 0)
        		return NOT_OPTIONAL;
        	for (final Boolean b : ctx.getChildStates()) {
        		if (b == NOT_OPTIONAL)
            		return NOT_OPTIONAL; 
        	}
        	deletableNodes.add(ce);
        	return OPTIONAL;
        }
    }
    
    /**
     * 
     * @param form
     * @return JSONObject containing readonly, next, previous and finish
     * properties
     * @throws JSONException
     */
    public static final JSONObject getFlowState(final Form form) throws JSONException {
        // The form's configuration adapter links it to its flow and form activity; a form outside
        // any flow yields null.
        final ConfigurationAdapter fc = ConfigurationAdapter.get(form);
        final Flow flow = fc.getFlow();
        
        if (flow == null) {
            return null;
        }
        
        final JSONObject j = new JSONObject();
        
        final FormActivity fa = fc.getFormActivity();
        
        j.put("readOnly", isReadOnly(flow));
        
        if (fa.getPrevious() != null) {
            j.put("previous", true);
        } else {
            j.put("previous", false);
        }
        
        // next is set when a later activity exists and finish otherwise, each holding whether the
        // root control is currently valid, so the JSON never carries both.
        if (fa.getNext() != null) {
            j.put("next", form.getRootControl().isValid());
        } else {
            j.put("finish", form.getRootControl().isValid());
        }
        
        final FormActivityType fat = (FormActivityType)fa.getType();
        // Rejectability is worked out once per configuration and then cached: it needs the
        // activity type to allow rejection and a previous task for this submission.
        if (fc.getRejectable() == null) {
        	fc.setRejectable(fat.isRejectable()  && TaskResource.hasPreviousTask(flow.getSubmissionId()));
        }
        j.put("reject", fc.getRejectable().booleanValue());
        
        // Each button label is added only when non-blank, after template resolution and
        // translation.
        if (StringUtils.isNotBlank(fat.getButtonLabel())) {
	        j.put("continueBtnLabel", translateTemplate(flow, fat.getButtonLabel()));
        }
        
        if (StringUtils.isNotBlank(fat.getRejectButtonLabel())) {
	        j.put("rejectBtnLabel", translateTemplate(flow, fat.getRejectButtonLabel()));
        }

        if (StringUtils.isNotBlank(fat.getButtonLabelSave())) {
	        j.put("saveBtnLabel", translateTemplate(flow, fat.getButtonLabelSave()));
        }
        
        return j;
    }

    /**
     * Resolves template placeholders against the flow's parameter data first and only then
     * translates, so the translation lookup sees the resolved text.
     */
    public static String translateTemplate(final Flow flow, final String text) {
    	String result = text;
    	if (FormsUtil.isTemplatized(text)) {
    		final FlowParameterResolver fpr = FlowParameterResolver.get(flow);
    		result = FormsUtil.resolveTemplate(text, fpr);
    	}
    	return translate(flow, result);
    }
    
    /**
     * Translates a string using the flow locale resolver
     * 
     * @param flow
     * @param string
     * @return
     */
    public static String translate(final Flow flow, final String string) {
        if (string == null) {
        	return null;
        }
        if (flow == null) {
        	return string;
        }
        // Without a locale resolver on the flow, the text comes back unchanged.
        final FlowLocaleResolver flr = FlowLocaleResolver.get(flow);
        if (flr != null) {
        	return flr.getString(string);
        }
        return string;
    }

    /**
     * Translates a string using the flow locale resolver and escapes
     * the chars \ and '
     * 
     * @param flow
     * @param string
     * @return
     */
    public static String escTranslate(final Flow flow, final String string) {
        // Backslashes are doubled before quotes are escaped, so the quote escapes are not doubled
        // again; a'b\c becomes a\'b\\c.
        String s = translate(flow, string);
        if (s != null) {
        	s = s.replace("\\", "\\\\");
        	s = s.replace("\'", "\\\'");
        }
        return s;
    }

    /**
     * @param flow
     * @return the current locale
     */
    public static String getLocale(Flow flow) {
        if (flow == null) {
            return null;
        }
        FlowLocaleResolver flr = FlowLocaleResolver.get(flow);
        if (flr != null) {
            return flr.getLocale();
        }
        return null;
    }   

    /**
     * Shorthand for the full variant with no flow id, the servlet path included and no banner
     * message.
     */
    public static String buildRejectFormUrl(HttpServletRequest request, String backUrl, String tenantId,
            String resourceOwnerId, String submissionId) throws UnsupportedEncodingException {
        return buildRejectFormUrl(request, backUrl, tenantId, resourceOwnerId, submissionId,null,true, false);
    }

    /**
     * Builds a URL to a fixed reject form: an optional context and servlet path prefix, fixed
     * query options, the back URL, the timezone, device and style parameters copied from the
     * request, and a _data block in parenthesised key:'value' syntax. That block names the tenant,
     * owner, application, submission, an optional flow id and the locale, plus the banner flag.
     * Request values and the back URL are URL-encoded as UTF-8, while the ids are inserted as
     * given, and the request must carry an Application attribute.
     */
    public static String buildRejectFormUrl(HttpServletRequest request, String backUrl, String tenantId,
            String resourceOwnerId, String submissionId, String flowId, boolean includePath, boolean showBannerMessage) throws UnsupportedEncodingException {
    	// The user path segment depends on the request's standalone attribute, which must be
    	// Boolean.TRUE to select the first value.
    	final String user = Boolean.TRUE.equals(request.getAttribute("obvefen.standalone")) ? "admin" : "obvefen";
        String formUrl = "";
        if (includePath) {
            formUrl += request.getContextPath() + request.getServletPath();
        }
		formUrl += "/tn/d/user/" + user + "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_TUyaoCe0EeSJj_06Gifj9A?_method=post&embed=true&_scrollParentToTop=false";

		if (backUrl != null) {  // used to go back to the task home page
		    formUrl += "&obvefen.back.url=" + URLEncoder.encode(backUrl,"utf-8");
		}
		formUrl +="&_unsavedWarning=false";
		
		String tz = request.getParameter("_formTz");
		if (tz != null) {
		    formUrl += "&_formTz=" + URLEncoder.encode(tz, "utf-8");
		}
		String device = request.getParameter("_device");  // should only be present for mobile
		if (device != null) {
		    formUrl += "&_device=" + URLEncoder.encode(device, "utf-8");
		}
		String style = request.getParameter("_styleId"); 
		if (style != null) {
			formUrl += "&_styleId=" + URLEncoder.encode(style, "utf-8");
		}

		Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
		formUrl += "&_data=(tenantId:'" + tenantId + "',ownerId:'" + resourceOwnerId + "',appId:'" + app.getId() + "',submissionId:'" + submissionId + "'";
		if (!StringUtils.isBlank(flowId)) {
		    formUrl += ",flowId:'" + flowId + "'";
		}
		String locale = request.getParameter("locale");
		if (!StringUtils.isBlank(locale)) {
		    // The locale gets its backslashes and quotes escaped for the quoted _data syntax and
		    // is then URL-encoded, so fr'CA becomes fr\'CA and then fr%5C%27CA.
		    formUrl += ",locale:'" + URLEncoder.encode(locale.replace("\\", "\\\\").replace("'", "\\'"), "utf-8") + "'";
		}
		// The banner flag is written as the text true or false inside quotes.
		formUrl += ",showMessage:'" + showBannerMessage + "'";
		formUrl += ")";
        return formUrl;
    }


}
