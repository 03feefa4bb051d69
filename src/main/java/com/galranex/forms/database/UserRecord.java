package com.galranex.forms.database;

import java.util.Date;

/**
 *  This interface defines the methods to manage user information in underlying database.
 *  
 */
 public interface UserRecord {

	/**
	 * @return the address1
	 */
	public String getAddress1();

	/**
	 * @param address1 the address1 to set.
	 */
	public void setAddress1(final String address1);

	/**
	 * @return the address2
	 */
	public String getAddress2();

	/**
	 * @param address2 the address2 to set.
	 */
	public void setAddress2(final String address2);


	/**
	 * @return the city
	 */
	public String getCity();

	/**
	 * @param city the city to set.
	 */
	public void setCity(final String city);

	/**
	 * @return the company
	 */
	public String getCompany();

	/**
	 * @param company the company to set.
	 */
	public void setCompany(final String company);

	/**
	 * @return the country
	 */
	public String getCountry();

	/**
	 * @param country the country to set.
	 */
	public void setCountry(final String country);

	/**
	 * @return the email
	 */
	public String getEmail();

	/**
	 * @param email the email to set.
	 */
	public void setEmail(final String email);

	/**
	 * @return the enabled
	 */
	public boolean isEnabled();

	/**
	 * @param enabled the enabled to set.
	 */
	public void setEnabled(final boolean enabled);

	/**
	 * @return the firstName
	 */
	public String getFirstName();

	/**
	 * @param firstName the firstName to set.
	 */
	public void setFirstName(final String firstName);

	/**
	 * @return the howHeard
	 */
	public String getHowHeard();

	/**
	 * @param howHeard the howHeard to set.
	 */
	public void setHowHeard(final String howHeard);

	/**
	 * @return the lastName
	 */
	public String getLastName();

	/**
	 * @param lastName the lastName to set.
	 */
	public void setLastName(final String lastName);

	/**
	 * @return the password
	 */
	public String getPassword();

	/**
	 * @param password the password to set.
	 */
	public void setPassword(final String password);

	/**
	 * @return the promos
	 */
	public boolean isPromos();

	/**
	 * @param promos the promos to set.
	 */
	public void setPromos(final boolean promos);

	/**
	 * @return the state
	 */
	public String getState();

	/**
	 * @param state the state to set.
	 */
	public void setState(final String state);

	/**
	 * @return the transient_
	 */
	public boolean isTransient_();

	/**
	 * @param transient_ the transient_ to set.
	 */
	public void setTransient_(final boolean transient_);


	/**
	 * @return the userId
	 */
	public String getUserId();

	/**
	 * @param userId the userId to set.
	 */
	public void setUserId(final String userId);

	/**
	 * @return the zip
	 */
	public String getZip();

	/**
	 * @param zip the zip to set.
	 */
	public void setZip(final String zip);

	/**
	 * @return the plan
	 */
	public Plan getPlan();

	/**
	 * @param plan the plan to set.
	 */
	public void setPlan(final Plan plan);

	/**
	 * @return the member since
	 */
	public Date getMemberSince();

	/**
	 * @param memberSince the member since to set.
	 */
	public void setMemberSince(final Date memberSince);

}
