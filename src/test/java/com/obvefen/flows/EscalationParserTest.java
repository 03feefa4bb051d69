/*
 * Hands EscalationParser one XML form document holding two Escalation elements and checks the list
 * of EscalationType it builds. The first escalation fills every field, and the second has only
 * Days and empty children.
 */
package com.obvefen.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.flow.type.AssigneeType;
import com.galranex.forms.flow.type.DeadlineCondition;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.TimeUnit;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EscalationParserTest {

    @Test
    public void parsesEscalationsOfTheTransformerFormat() throws Exception {
        String xml = "<p0:form xmlns:p0=\"http://www.obvefen.com/schemas/_OjpQIGczEeOeo45GbhRL5A\">"
                + "<Escalation><Days>1</Days><Hours>2</Hours><Minutes>30</Minutes><BusinessCalendar>true</BusinessCalendar>"
                + "<DueDateTemplate/><DueDate>2020-01-02T03:04:05Z</DueDate>"
                + "<Reassignment><ReassigneeType>USER</ReassigneeType><Assignee>ann,bob</Assignee></Reassignment>"
                + "<SkipTask>false</SkipTask><Condition>COMPLETE_WITHIN</Condition>"
                + "<Notification/><Reminder><RepeatCount>3</RepeatCount><RepeatInterval>15</RepeatInterval>"
                + "<IntervalUnit>MINUTES</IntervalUnit><ReminderSubject>Late</ReminderSubject><ReminderMessage>m</ReminderMessage></Reminder>"
                + "</Escalation><Escalation><Days>4</Days><Reassignment/><Notification/><Reminder/></Escalation>"
                + "<flowId>f1</flowId></p0:form>";
        // parse takes an InputStream, so the text is wrapped as UTF-8 bytes; the trailing flowId
        // element must not add a list entry, as the count of 2 shows.
        List<EscalationType> es = new EscalationParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, es.size());
        EscalationType e = es.get(0);
        assertEquals("1", e.getDays());
        assertEquals("30", e.getMinutes());
        assertTrue(e.isBusinessDuration());
        // The expected milliseconds are the DueDate text read as a UTC instant, since it ends in
        // Z; reading it in the local zone would shift the value by the zone offset.
        assertEquals(1577934245000L, e.getDueDate().getTime());
        assertEquals(AssigneeType.USER, e.getReassigneeType());
        // The comma-separated Assignee text becomes one reassignee per name, in document order.
        assertEquals(Arrays.asList("ann", "bob"), e.getReassignees());
        assertEquals(DeadlineCondition.COMPLETE_WITHIN, e.getCondition());
        // The filled Reminder element makes hasReminder true, and its IntervalUnit text maps onto
        // the TimeUnit enum by name.
        assertTrue(e.hasReminder());
        assertEquals(TimeUnit.MINUTES, e.getIntervalUnit());
        // without a Condition the escalation is not "set" and EscalationTypeResource drops it
        assertFalse(es.get(1).isSetCondition());
    }
}
