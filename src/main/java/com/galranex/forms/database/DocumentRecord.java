package com.galranex.forms.database;

import java.util.Date;

/**
 *  This interface defines the methods to manage document information in underlying database.
 *  
 */
 public interface DocumentRecord {

	/**
	 * @return the applicationId
	 */
	public String getApplicationId();

	/**
	 * @param applicationId the applicationId to set.
	 */
	public void setApplicationId(final String applicationId);

	/**
	 * @return the createDate
	 */
	public Date getCreateDate();

	/**
	 * @param createDate the createDate to set.
	 */
	public void setCreateDate(final Date createDate);

	/**
	 * @return the data
	 */
	public String getData();

	/**
	 * @param data the data to set.
	 */
	public void setData(final String data);

	/**
	 * @return the documentId
	 */
	public String getDocumentId();

	/**
	 * @param documentId the documentId to set.
	 */
	public void setDocumentId(final String documentId);

	/**
	 * @return the formTypeId
	 */
	public String getFormTypeId();

	/**
	 * @param formTypeId the formTypeId to set.
	 */
	public void setFormTypeId(final String formTypeId);

	/**
	 * @return the userId
	 */
	public String getUserId();

	/**
	 * @param userId the userId to set.
	 */
	public void setUserId(final String userId);

}
