package com.obvefen.security.hardcoded;

import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;

import java.util.Map;

/**
 * Obvefen SubjectInfo implementation backed by a hardcoded User.
 *
 */
public class HardcodedSubjectInfo implements SubjectInfo {
	private User u;

	/**
	 * Constructor.
	 *
	 * @param u the backing user
	 */
	public HardcodedSubjectInfo(User u) {
		this.u = u;
	}

	/**
	 * @return the email or null if unknown.
	 */
	public String getEmail() {
		return u!=null ? u.getEmail()  : null;
	}

	/**
	 * @return the first name or null if unknown.
	 */
	public String getFirstName() {
	  return u!=null ? u.getFirstName()  : null;
	}

	/**
	 * @return the user Id or null if unknown.
	 */
	public String getId() {
	  return u!=null ? u.getName()  : null;
	}

	/**
	 * @return the last name or null if unknown.
	 */
	public String getLastName() {
	  return u!=null ? u.getLastName()  : null;
	}

	/**
	 * @return the notification preference; returns TaskNotification.OFF if unknown
	 */
	public TaskNotification getNotificationPreference() {
		return u!=null ? u.getNotificationPreference()  : TaskNotification.OFF;
	}

	/**
	 * @return null; no signature is available.
	 */
	public byte[] getSignature() {
		return null;
	}

	public String getSignatureContentType()
	{
		return null;
	}

	public String getReportsTo() {
		return null;
	}

	/**
	 * @return the tenant name of this user.
	 */
	public String getTenant() {
      return u!=null && u.getTenant()!=null ? u.getTenant().getName()  : null;
	}

	/**
	 * @return the user's enabled flag; true if unknown.
	 */
	public boolean isEnabled() {
	  return u!=null ? u.isEnabled() : true;
	}

	public TaskNotification getTaskNotification() {
	  return u!=null ? u.getNotificationPreference() : TaskNotification.OFF;
	}

	/**
	 * @return 0;
	 */
	public int getMaxAttachmentSize() {
		return 0;
	}

	public String getActivationId() {
		return null;
	}

	public Map<String, Object> getCustomProperties() {
		return null;
	}
}
