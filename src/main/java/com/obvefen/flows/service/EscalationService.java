/*
 * Schedules and removes the Quartz triggers that fire the escalation job. processTaskEscalations
 * first unschedules every trigger belonging to the flow. It then has the activity create its
 * escalations and, in save, schedules CREATED ones and unschedules OBSOLETE ones. Each trigger is
 * keyed by escalation type id in the group "activityId|flowId", so the same escalation maps back
 * to the same key. A trigger without reminders fires once at the due date. With reminders it
 * starts early enough that its last repeat lands exactly on the due date. Scheduler failures
 * become runtime exceptions, and SQL causes are translated by Spring.
 */
package com.obvefen.flows.service;

import com.obvefen.flows.util.FlowParameterResolver;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Escalation;
import com.galranex.forms.flow.instance.EscalationState;
import com.galranex.forms.flow.type.DeadlineCondition;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.TimeUnit;
import com.galranex.forms.user.BusinessCalendar;
import com.galranex.forms.util.FormsUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.annotation.Transactional;

/**
 *  Notes
 *  1. Escalation triggers are named by escalation type id and grouped by
 *     "activityid|flowid".
 */
@Transactional
public class EscalationService {
	/**
	 * Created once for the class. If no factory can be configured, the static block throws and the
	 * class cannot initialise.
	 */
	private static final DatatypeFactory dataTypeFactory;
	
	static {
		try {
			dataTypeFactory = DatatypeFactory.newInstance(); 
		} catch (DatatypeConfigurationException dtce) {
			throw new IllegalStateException(dtce);
		}
	}
	
	/**
	 * Built from the scheduler's data source so that SQL errors beneath Quartz become Spring data
	 * access exceptions.
	 */
	private final SQLExceptionTranslator sqlExceptionTranslator;
	private static final Logger LOGGER = LoggerFactory.getLogger(EscalationService.class);

	private Scheduler scheduler;
	/**
	 * The shared job detail that every trigger built in create is bound to.
	 */
	private JobDetail action;
	
	public EscalationService(Scheduler scheduler, JobDetail action, DataSource dataSource) {
		this.scheduler = scheduler;
		this.action = action;
		this.sqlExceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(dataSource);
	}
	public void processTaskEscalations(Activity firstTaskActivity, BusinessCalendar calendar, String baseUrl) {
		// Removing the flow's old triggers first stops escalations of earlier activities from
		// firing after the flow has moved on.
		obsoleteEscalations(firstTaskActivity.getFlow().getId());
		firstTaskActivity.createEscalations();
		save(firstTaskActivity, calendar, baseUrl);
	}

	private void save(Activity activity, BusinessCalendar calendar, String baseTaskLinkUrl) {
		for (Escalation escalation : activity.getEscalations()) {
			switch (escalation.getState()) {
			case CREATED:
				createEscalation(escalation, calendar, baseTaskLinkUrl);
				break;
			case OBSOLETE:
				obsoleteEscalation(escalation);
				break;
			}
		}
	}

	/**
	 * Only START_WITHIN escalations are made obsolete here, and other deadline conditions keep
	 * their triggers.
	 */
	public void obsoleteStartEscalations(Activity activity) {
		activity.obsoleteEscalations(DeadlineCondition.START_WITHIN);
		for (Escalation escalation : activity.getEscalations()) {
			if (EscalationState.OBSOLETE == escalation.getState()) {
				obsoleteEscalation(escalation);
			}
		}
	}

	public void obsoleteEscalations(String flowId) {
		Set<TriggerKey> triggerKeys = null;
		try {
			// The suffix "|flowId" matches the group of every activity in this flow.
			triggerKeys = scheduler.getTriggerKeys(GroupMatcher.<TriggerKey>triggerGroupEndsWith("|" + flowId));
			LOGGER.debug("Removing escalations " + triggerKeys);
			if (triggerKeys.isEmpty()) {
				return;
			}
			scheduler.unscheduleJobs(new ArrayList<TriggerKey>(triggerKeys));
		} catch (SchedulerException se) {
			// triggerKeys is still null in this message when the key lookup itself failed.
			throw translate("Removing escalations " + triggerKeys, se);
		}
	}

	private void createEscalation(Escalation escalation, BusinessCalendar calendar, String baseTaskLinkUrl) {
		Trigger trigger = create(escalation, calendar, baseTaskLinkUrl);
		LOGGER.debug("Creating escalation " + trigger.getKey());
		try {
			scheduler.scheduleJob(trigger);
		} catch (ObjectAlreadyExistsException oaee) {
			LOGGER.info("Trigger already exists with key " + trigger.getKey());
		} catch (SchedulerException se) {
			throw translate("Creating escalation " + trigger.getKey(), se);
		}
	}

	private void obsoleteEscalation(Escalation escalation) {
		TriggerKey triggerKey = getKey(escalation);
		LOGGER.debug("Removing escalation " + triggerKey);
		try {
			scheduler.unscheduleJob(triggerKey);
		} catch (SchedulerException se) {
			throw translate("Removing escalation " + triggerKey, se);
		}
	}

	private RuntimeException translate(String task, SchedulerException e) {
		Throwable cause = e.getUnderlyingException();
		if (cause instanceof SQLException) {
			return sqlExceptionTranslator.translate(task, null, (SQLException)cause);
		}
		return new RuntimeException(e);
	}

	/**
	 * Example: due in 10 hours, a 3-hour reminder interval and a configured count of 5.
	 * maxRepeatCount is 10/3 = 3 and repeatCount is min(3, 5) = 3. The trigger starts at due minus
	 * 9 hours, that is now plus 1, and fires at +1, +4, +7 and +10 hours. On the last firing
	 * mayFireAgain is false, so EscalationAction treats it as final.
	 */
	private Trigger create(Escalation escalation, BusinessCalendar calendar, String baseTaskLinkUrl) {
		TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(getKey(escalation));
		// TODO timezone for scheduled dates?
		// TODO When task's due date changes? how does one update trigger?
		// TODO is startDate allowd to be earlier than current date?
		Date currentDate = new Date();
		Date dueDate = getDueDate(escalation, calendar, currentDate);
		EscalationType escalationType = escalation.getType();
		if (escalationType.hasReminder()) {
			long interval = milliseconds(escalationType.getRepeatInterval(), escalationType.getIntervalUnit());
			int maxRepeatCount = maxRepeatCount(dueDate, currentDate, interval);
			int repeatCount = repeatNoLimit(escalationType) ? maxRepeatCount : Math.min(maxRepeatCount, escalationType.getRepeatCount());
			tb.startAt(getStartDate(dueDate, currentDate, repeatCount, interval));
			tb.withSchedule(getSchedule(repeatCount, interval));
		} else {
			tb.startAt(dueDate);
		}
		return tb.forJob(action).usingJobData(jobData(escalation, baseTaskLinkUrl)).build();
	}

	private TriggerKey getKey(Escalation escalation) {
		return new TriggerKey(escalation.getType().getId(),
				escalation.getActivity().getId() + "|" +
				escalation.getActivity().getFlow().getId());
	}

	/**
	 * Any non-zero duration takes precedence and counts from now, in business time when the type
	 * asks for it and a calendar is given. Otherwise the due date template is used, then the fixed
	 * due date. Negative parts are skipped in plain time. For example, days -1 and hours 2 give
	 * now plus 2 hours.
	 */
	private Date getDueDate(Escalation escalation, BusinessCalendar calendar, Date currentDate) {
		EscalationType escalationType = escalation.getType();
		FlowParameterResolver resolver = FlowParameterResolver.get(escalation.getActivity().getFlow());
		int days = resolveDuration(escalationType.getDays(), resolver, 0);
		int hours = resolveDuration(escalationType.getHours(), resolver, 0);
		int minutes = resolveDuration(escalationType.getMinutes(), resolver, 0);
		if (days == 0 && hours == 0 && minutes == 0) {
			if (StringUtils.isNotBlank(escalationType.getDueDateTemplate())) {
				return resolveDate(escalationType.getDueDateTemplate(), resolver, currentDate);
			} else {
				return escalationType.getDueDate();
			}
		} else if (escalationType.isBusinessDuration() && calendar != null) {
			return calendar.getDateAfter(currentDate, days, hours, minutes);
		} else {
			Date date = currentDate;
			if (days > 0) {
				date = DateUtils.addDays(date, days);
			}
			if (hours > 0) {
				date = DateUtils.addHours(date, hours);
			}
			if (minutes > 0) {
				date = DateUtils.addMinutes(date, minutes);
			}
			return date;
		}
	}

	/**
	 * A blank value yields the default. A value that resolves to a non-integer is logged and also
	 * yields the default, so that part of the duration is treated as zero.
	 */
	private int resolveDuration(String value, FlowParameterResolver resolver, int defaultValue) {
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		String resolvedValue = FormsUtil.resolveUrl(value, resolver);
		try {
			return Integer.valueOf(resolvedValue);
		} catch (NumberFormatException nfe) {
			LOGGER.error("Escalation Duration " + value + " resolves to an invalid value <" + resolvedValue + ">");
			return defaultValue;
		}
	}

	private Date resolveDate(String value, FlowParameterResolver resolver, Date defaultValue) {
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		String resolvedValue = FormsUtil.resolveTemplate(value, resolver);
		try {
			// The value is parsed as an XML Schema date or dateTime. A date with no hour is moved
			// to the midnight that begins the following day, so the whole date counts as before
			// the deadline.
			XMLGregorianCalendar cal = dataTypeFactory.newXMLGregorianCalendar(resolvedValue);
			if (cal.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
				return endOfDay(cal.toGregorianCalendar());
			} else {
				return cal.toGregorianCalendar().getTime();
			}
		} catch (Exception dtex) {
			// Any parse failure returns the supplied current date, which makes the escalation due
			// at once.
			LOGGER.error("Escalation Due Date " + value + " resolves to an invalid value <" + resolvedValue + ">");
			return defaultValue;
		}
	}

	private Date endOfDay(Calendar cal) {
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	private Date getStartDate(Date dueDate, Date currentDate, int repeatCount, long interval) {
		assert repeatCount >= 0;
		// The start lies repeatCount whole intervals before the due date, so the last repeat falls
		// exactly on it. With a count of zero, the start is the due date itself.
		return new Date(dueDate.getTime() - 1 * repeatCount * interval);
	}

	private int maxRepeatCount(Date dueDate, Date currentDate, long interval) {
		assert interval > 0;
		long current = currentDate.getTime();
		long end = dueDate.getTime();
		// Integer division rounds down, so only repeats that fit entirely before the due date are
		// counted. A due date already past gives 0.
		return current > end ? 0 : (int)((end - current) / interval);
	}

	private boolean repeatNoLimit(EscalationType escalationType) {
		// A negative configured count means no cap, so the number of repeats that fit before the
		// due date is used as is.
		return escalationType.getRepeatCount() < 0;
	}

	private long milliseconds(int interval, TimeUnit unit) {
		switch (unit) {
		case DAYS:
			// The long literals keep each product from overflowing int. For example, 2 HOURS gives
			// 2 × 3600 × 1000 = 7,200,000 ms.
			return interval * 24L * 3600 * 1000;
		case HOURS:
			return interval * 3600L * 1000;
		case MINUTES:
			return interval * 60L * 1000;
		}
		return 0;
	}

	private ScheduleBuilder<SimpleTrigger> getSchedule(int repeat, long interval) {
		SimpleScheduleBuilder builder = SimpleScheduleBuilder.simpleSchedule();
		// The Quartz repeat count excludes the first firing, so a trigger fires repeat + 1 times
		// in all.
		builder.withRepeatCount(repeat);
		builder.withIntervalInMilliseconds(interval);
		return (ScheduleBuilder)builder;
	}

	private JobDataMap jobData(Escalation escalation, String baseTaskLinkUrl) {
		JobDataMap map = new JobDataMap();
		// Each key matches a setter on EscalationAction, which QuartzJobBean fills from this map
		// before every run.
		map.put("flowId", escalation.getActivity().getFlow().getId());
		map.put("activityId", escalation.getActivity().getId());
		map.put("escalationTypeId", escalation.getType().getId());
		map.put("baseTaskUrl", baseTaskLinkUrl);
		return map;
	}
}
