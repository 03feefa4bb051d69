package com.obvefen.flows;

import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.AssigneeType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.user.Application;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used to transform Processes escalations to a XML document.
 */
public class EscalationTransformer {
	
    /**
     * One formatter instance is shared by every transformer. The pattern writes a literal 'Z'
     * rather than a zone offset, so the output is only correct while the formatter's zone is GMT.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Transform Processes to XML.
	 * 
	 * @param app
	 *            - the Processes application.
	 * @param flow
	 *            - the Processes flow.
	 * @return document instance representing the flow escalations XML.
	 */
	public Document transform(Application app, Flow flow) {
		FlowType ft = flow.getType();
		// Flow-level escalations pass a null activity, so enableReassignment reports true for
		// them.
		return transform(app, flow, null, ft.getEscalations());
	}

	/**
	 * Transform Processes to XML.
	 * 
	 * @param app
	 *            - the Processes application.
	 * @param flow
	 *            - the Processes flow.
	 * @param activity
	 *            - the Processes activity.
	 * @return document instance representing the activity escalations XML.
	 */
	public Document transform(Application app, Flow flow, Activity activity) {
		ActivityType at = activity.getType();
		// The activity is passed through so that enableReassignment can check its type.
		return transform(app, flow, activity, at.getEscalations());
	}

	/**
	 * Transforms application, flow, activity and escalation to XML.
	 * 
	 * @param app
	 *            - the Processes application.
	 * @param flow
	 *            - the Processes flow.
	 * @param activity
	 *            - the Processes activity.
	 * @param escalations
	 *            - the Processes escalation.
	 * 
	 * @return document instance representing escalation XML.
	 */
	private Document transform(Application app, Flow flow, Activity activity, List<EscalationType> escalations) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// create a new document node.
			Document doc = docBuilder.newDocument();

			// create the root node for the escalations document.
			Element root = doc.createElementNS("http://www.obvefen.com/schemas/_OjpQIGczEeOeo45GbhRL5A", "p0:form");
			// Only the root is created with a namespace; every child element below is created
			// without one.
			doc.appendChild(root);

			// iterate through escalations and add them to the root node.
			for (EscalationType e : escalations) {

				// add the current escalation to the root node, then add the
				// escalation configuration elements to it.
				Element eNode = doc.createElement("Escalation");
				root.appendChild(eNode);

				// These values are written as the strings the escalation holds. Under DOM rules, a
				// null value leaves the element empty.
				addTextContentNode(doc, eNode, "Days", e.getDays());
				addTextContentNode(doc, eNode, "Hours", e.getHours());
				addTextContentNode(doc, eNode, "Minutes", e.getMinutes());
				addTextContentNode(doc, eNode, "BusinessCalendar", Boolean.toString(e.isBusinessDuration()));
				addTextContentNode(doc, eNode, "DueDateTemplate", e.getDueDateTemplate());
                // DueDate is written only when a due date is set, while DueDateTemplate above is
                // always written.
                if(e.getDueDate() != null) {
                  // The zone is set before every format because the pattern's 'Z' is literal text,
                  // not a computed offset.
                  String dueDate;
                  synchronized (sdf) {
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    dueDate = sdf.format(e.getDueDate());
                  }
                  addTextContentNode(doc, eNode, "DueDate", dueDate);
                }

				// The Reassignment element is always appended, even when it ends up with no
				// children.
				Element reassignNode = doc.createElement("Reassignment");
				eNode.appendChild(reassignNode);

				// only append reassignments info if there are reassignees or
				// the reassign type is potential owners.
				if (e.getReassignees() == null || e.getReassignees().isEmpty()) {
					if (!AssigneeType.POTENTIAL_OWNERS.equals(e.getReassigneeType())) {
						// skip - reassignments will not be enabled.
					} else {
						addTextContentNode(doc, reassignNode, "ReassigneeType", e.getReassigneeType()
								.getLiteral());
						addTextContentToElement(doc, reassignNode, "Assignee", e.getReassignees());
					}
				} else {
					// A non-empty reassignee list requires a reassignee type, since it is
					// dereferenced here without a check.
					addTextContentNode(doc, reassignNode, "ReassigneeType", e.getReassigneeType()
							.getLiteral());
					addTextContentToElement(doc, reassignNode, "Assignee", e.getReassignees());
				}
				
				addTextContentNode(doc, eNode, "SkipTask", Boolean.toString(e.isSkipTask()));
				// The condition must be non-null here. Escalations saved through
				// EscalationTypeResource keep only those with a condition set.
				addTextContentNode(doc, eNode, "Condition", e.getCondition().getLiteral());
				
				// Notification values.
				Element notificationNode = doc.createElement("Notification");
				eNode.appendChild(notificationNode);
				
				// only append notifications if there are recipients or the
				// recipient type is potential owners.
				if (e.getRecipients() == null || e.getRecipients().isEmpty()) {
					if (!AssigneeType.POTENTIAL_OWNERS.equals(e.getRecipientType())) {
						// skip - notification is not enabled.
					} else {
						addTextContentNode(doc, notificationNode, "RecipientType", e.getRecipientType().getLiteral());
						addTextContentToElement(doc, notificationNode, "Recipients", e.getRecipients());
						addTextContentNode(doc, notificationNode, "NotificationSubject", e.getNotificationSubject());
						addTextContentNode(doc, notificationNode, "NotificationMessage", e.getNotificationMessage());
					}
				} else {
					addTextContentNode(doc, notificationNode, "RecipientType", e.getRecipientType().getLiteral());
					addTextContentToElement(doc, notificationNode, "Recipients", e.getRecipients());
					addTextContentNode(doc, notificationNode, "NotificationSubject", e.getNotificationSubject());
					addTextContentNode(doc, notificationNode, "NotificationMessage", e.getNotificationMessage());
				}

				// Reminder values.
				Element reminderNode = doc.createElement("Reminder");
				eNode.appendChild(reminderNode);
				
				// Only append reminder if it was selected.
				if (e.getRepeatCount() != 0) {
					addTextContentNode(doc, reminderNode, "RepeatCount", Integer.toString(e.getRepeatCount()));
					addTextContentNode(doc, reminderNode, "RepeatInterval", Integer.toString(e.getRepeatInterval()));
					addTextContentNode(doc, reminderNode, "IntervalUnit", e.getIntervalUnit().getLiteral());
					addTextContentNode(doc, reminderNode, "ReminderSubject", e.getReminderSubject());
					addTextContentNode(doc, reminderNode, "ReminderMessage", e.getReminderMessage());
				}
			}
			
			// add the flow, tenant, owner and application ids.
			addTextContentNode(doc, root, "flowId", flow.getId());
			// The application's owner and that owner's tenant must both be non-null.
			addTextContentNode(doc, root, "tenantId", app.getOwner().getTenant().getId());
			addTextContentNode(doc, root, "ownerId", app.getOwner().getId());
			addTextContentNode(doc, root, "appId", app.getId());

			addTextContentNode(doc, root, "enableReassignment", Boolean.toString(enableReassignment(activity)));

			return doc;
		} catch (Exception e) {
			// Parser configuration errors and null dereferences both surface as an unchecked
			// exception that wraps the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method that appends a comma delimited list of collection values as
	 * text content to the specified parent.
	 * 
	 * @param parent
	 *            - the node to append text content to.
	 * @param elementName
	 *            - name of the new element to add.
	 * @param commaDelimitedTextContent
	 *            - values to join with commas and add.
	 */
	private void addTextContentToElement(Document doc, Element parent, String elementName,
			List<String> commaDelimitedTextContent) {
		// A null list adds no element, while an empty list adds an element with empty text. For
		// example, ["a","b"] becomes "a,b".
		if (commaDelimitedTextContent != null) {
			addTextContentNode(doc, parent, elementName, StringUtils.join(commaDelimitedTextContent, ","));
		}
	}

	/**
	 * Helper method that appends a text content node to the specified parent.
	 * 
	 * @param parent
	 *            - the node to append text content to.
	 * @param elementName
	 *            - name of the new element to add.
	 * @param textContent
	 *            - string of values to add.
	 */
	private void addTextContentNode(Document doc, Element parent, String elementName, String textContent) {
		Element e = doc.createElement(elementName);
		e.setTextContent(textContent);
		parent.appendChild(e);
	}

	/**
	 * Helper method that returns true if reassignment is applicable for the
	 * specified activity.
	 * 
	 * @param activity
	 *            the Processes activity, or null for flow escalations.
	 * @return false for email-wait-notify activities, true otherwise.
	 */
	private boolean enableReassignment(Activity activity) {
		// A null activity means flow-level escalations, which always allow reassignment.
		if (activity != null && activity.getType() instanceof EmailWaitNotifyActivityType) {
			return false;
		}
		return true;
	}

}
