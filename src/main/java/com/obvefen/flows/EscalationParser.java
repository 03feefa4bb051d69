/*
 * Turns an escalations XML stream into a list of flow escalation definitions. parse builds a DOM
 * and passes each top-level Escalation element to parseEscalation. parseEscalation reads each
 * field through text, which uses child to find the first direct child of that name, and converts
 * the values with integer, literal and addAll. Each escalation gets a newly generated id, so
 * parsing the same XML twice gives escalations with different ids. Any bad XML, date, number or
 * enum literal ends the whole parse with an IOException, and no partial list is returned.
 */
package com.obvefen.flows;

import com.galranex.forms.flow.type.AssigneeType;
import com.galranex.forms.flow.type.DeadlineCondition;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.FlowTypeFactory;
import com.galranex.forms.flow.type.TimeUnit;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads escalations back from the XML that {@link EscalationTransformer} writes (and the
 * escalations form submits): one Escalation element per escalation under the root, with Days,
 * Hours, Minutes, BusinessCalendar, DueDateTemplate, DueDate (yyyy-MM-dd'T'HH:mm:ss'Z', GMT),
 * Reassignment (ReassigneeType, Assignee), SkipTask, Condition, Notification (RecipientType,
 * Recipients, NotificationSubject, NotificationMessage) and Reminder (RepeatCount,
 * RepeatInterval, IntervalUnit, ReminderSubject, ReminderMessage). Lists are comma separated;
 * enum values are literals. Missing or empty elements leave the feature unset.
 */
public class EscalationParser {

    public List<EscalationType> parse(InputStream is) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // With this feature set, a document that contains a DOCTYPE declaration fails to parse
            // and surfaces as the IOException below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(is);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid escalations XML", e);
        }
        List<EscalationType> result = new ArrayList<EscalationType>();
        // Only direct children of the root element are scanned, so an Escalation nested deeper is
        // ignored, as is any element with a different name.
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Escalation".equals(localName(n))) {
                result.add(parseEscalation((Element) n));
            }
        }
        return result;
    }

    private EscalationType parseEscalation(Element e) throws IOException {
        EscalationType et = FlowTypeFactory.eINSTANCE.createEscalationType();
        // the id names the escalation's trigger (EscalationService) and finds it again when it fires
        et.setId(UUIDGenerator.generateUUID());
        et.setDays(text(e, "Days"));
        et.setHours(text(e, "Hours"));
        et.setMinutes(text(e, "Minutes"));
        // Boolean.parseBoolean gives false for a missing element and for any text other than
        // "true" in any case, so "yes" also means false.
        et.setBusinessDuration(Boolean.parseBoolean(text(e, "BusinessCalendar")));
        et.setDueDateTemplate(text(e, "DueDateTemplate"));
        String due = text(e, "DueDate");
        if (due != null) {
            // A new formatter is made for each call. The literal 'Z' only matches the letter; it
            // does not read an offset, and GMT is applied instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                et.setDueDate(sdf.parse(due));
            } catch (ParseException ex) {
                throw new IOException("Invalid DueDate: " + due, ex);
            }
        }
        et.setSkipTask(Boolean.parseBoolean(text(e, "SkipTask")));
        String condition = text(e, "Condition");
        if (condition != null) {
            // DeadlineCondition.get returns null for text that is not a literal, and literal turns
            // that null into an IOException that names the element and the text.
            et.setCondition(literal(DeadlineCondition.get(condition), "Condition", condition));
        }

        Element reassign = child(e, "Reassignment");
        if (reassign != null) {
            String type = text(reassign, "ReassigneeType");
            if (type != null) {
                et.setReassigneeType(literal(AssigneeType.get(type), "ReassigneeType", type));
            }
            // Names are appended to the reassignee list the new escalation already holds.
            addAll(et.getReassignees(), text(reassign, "Assignee"));
        }

        Element notification = child(e, "Notification");
        if (notification != null) {
            String type = text(notification, "RecipientType");
            if (type != null) {
                et.setRecipientType(literal(AssigneeType.get(type), "RecipientType", type));
            }
            addAll(et.getRecipients(), text(notification, "Recipients"));
            et.setNotificationSubject(text(notification, "NotificationSubject"));
            et.setNotificationMessage(text(notification, "NotificationMessage"));
        }

        Element reminder = child(e, "Reminder");
        if (reminder != null) {
            // A missing RepeatCount or RepeatInterval becomes 0 through integer.
            et.setRepeatCount(integer(text(reminder, "RepeatCount")));
            et.setRepeatInterval(integer(text(reminder, "RepeatInterval")));
            String unit = text(reminder, "IntervalUnit");
            if (unit != null) {
                et.setIntervalUnit(literal(TimeUnit.get(unit), "IntervalUnit", unit));
            }
            et.setReminderSubject(text(reminder, "ReminderSubject"));
            et.setReminderMessage(text(reminder, "ReminderMessage"));
        }
        return et;
    }

    private static <T> T literal(T value, String element, String text) throws IOException {
        if (value == null) {
            throw new IOException("Invalid " + element + ": " + text);
        }
        return value;
    }

    /**
     * Gets trimmed input from text, so " 3 " arrives as "3" and gives 3. An input such as "3.5" or
     * "two" fails with an IOException.
     */
    private static int integer(String s) throws IOException {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid number: " + s, ex);
        }
    }

    /**
     * Example: "a, ,b," adds a and b. Blank items are trimmed and skipped, and split drops the
     * trailing empty string.
     */
    private static void addAll(List<String> list, String commaSeparated) {
        if (commaSeparated == null) {
            return;
        }
        for (String s : commaSeparated.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
    }

    /**
     * Uses the name without any prefix, so a prefixed Escalation element matches whatever
     * namespace it is in. The node name is the fallback when no local name is set.
     */
    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Only the first direct child with the name is returned, so a repeated element such as a
     * second Days is ignored.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Trimmed text of a child element, null when missing or empty. */
    private static String text(Element parent, String name) {
        Element c = child(parent, name);
        if (c == null) {
            return null;
        }
        // getTextContent joins the text of all descendants, so markup nested inside the element is
        // flattened into one string.
        String s = c.getTextContent().trim();
        return s.isEmpty() ? null : s;
    }
}
