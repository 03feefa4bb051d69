package com.obvefen.security.obvefen;

import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.billing.database.UserSignature;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.DefaultSubject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Obvefen Subject (authenticated user).
 */
public class ObvefenSubject extends DefaultSubject implements SubjectInfo {	

	List<String> rolesCache = null;

	/* true when a user logged in, false otherwise */
	private boolean authenticated = false;

	/* The UserInfo for this subject. */
	private UserInfo ui = null;
	private SaaSUserInfo sui = null;
  private String contentType;
	private byte[] signature;
	private boolean signatureInitialized;


	public ObvefenSubject(String tenantId) {
		super(tenantId);
	}

	/**
	 * Return the UserInfo of this Subject.
	 * 
	 * @return the UserInfo, or null if none is set
	 */
	public UserInfo getUserInfo() {
		return ui;
	}

  public SaaSUserInfo getSaaSUserInfo() {
    return sui;
  }

	public void setSaaSUserInfo(SaaSUserInfo sui) {
		this.sui = sui;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getId()
	 */
	public String getId() {
		return ui != null ? ui.userId : null;		
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getFirstName()
	 */
	public String getFirstName() {
		if (ui != null) {
			return ui.firstName != null ? ui.firstName : ui.userId;
		}
		return null;
	}

	public void setFirstName(String first) {
		if (ui != null)
			ui.firstName = first;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getLastName()
	 */
	public String getLastName() {
		if (ui != null) {
			return ui.lastName != null ? ui.lastName : ui.userId;
		}
		return null;
	}

	public void setLastName(String last) {
		if (ui != null)
			ui.lastName = last;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getReportsTo()
	 */
	public String getReportsTo() {
		return ui != null ? ui.reportsTo : null;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getTaskNotification()
	 */
	public TaskNotification getTaskNotification() {
		return (ui != null && ui.taskNotification != null) ? TaskNotification.valueOf(ui.taskNotification) : TaskNotification.OFF;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#getEmail()
	 */
	public String getEmail() {
		if (ui!=null) {
			return ui.email;
		} else if (isAnonymous())
			return email;
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#setEmail(java.lang.String)
	 */
	public void setEmail(String email) {
		super.setEmail(email);
		if (ui!=null)
			ui.email = email;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#hasRole(java.lang.String)
	 */
	public boolean hasRole(String roleIdentifier) {
		if (!isAuthenticated()) 
			return false;
		return getRoles().contains(roleIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#isAuthenticated()
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#login(java.lang.String, java.lang.String)
	 */
	public int login(String tenant, String user, String password) {
		return doLogin(tenant,user,password,true,true);
	}

	/**
	 * Shared impl of login. 
	 * 
	 * @param tenant
	 * @param user
	 * @param password
	 * @param checkPassword
	 * @param checkUser
	 * @return 0 on successful login, 1 for invalid credentials, 2 for a disabled user,
	 * 4 for a user whose account still needs activation.
	 */
	protected int doLogin(String tenant, String user, String password, 
			boolean checkPassword, boolean checkUser) {
		assert tenant.equals(getTenantId());
		if(user == null || user.length() == 0)
			return 1;
		if(checkPassword && (password == null || password.length() == 0))
			return 1;
		if (isAuthenticated()) {
			if (user.equals(ui.userId))
				return 0;
			else
				throw new IllegalStateException("Already authenticated as another user. Logout first.");
		}
		UserInfo ui = UserDBUtil.getUserInfo(tenant, user);
		if (ui == null) {
			return 1;
		}
		// compare passwords & check if user is enabled. If invalid creds then return invalid credentials
		if (checkPassword && !AuthenticationUtil.checkPassword(password,ui.password))
			return 1;
		if (checkUser && !ui.enabled)
		{
		    logout();
			if (ui.activationId != null && ui.activationId.length() > 0)
			    // user has signed up for an account, but has not activated their account
			    return 4;
			else
			    // user has been disabled
			    return 2;
		}

		authenticated = true;
		this.ui = ui;
		setAnonymous(false);
		getRoles();
		if (updateLoginCount())
		{
		  ui.loginCount++;
		  ui.lastLoginDate = new Date();
		  UserDBUtil.updateUserLogin(ui.id, tenant, ui.userId, ui.loginCount, ui.lastLoginDate);
		}

		return 0;
	}

	/**
	 * Initialize from the given UserInfo.
	 * @param ui
	 */
	public void setUserInfo(UserInfo ui) {
		this.ui = ui;
		authenticated = false;
	}

	/* 
	 * Login as another user without checking the password.
	 * 
	 * @param 
	 *   tenant the tenant where user is validated
	 *   user to log in as
	 *   
	 * @return 0 on successful login, non-zero status otherwise.
	 */
	public int loginAs(String tenant, String user) {
		return loginAs(tenant, user, true);
	}

	public int loginAs(String tenant, String user, boolean checkUser) {
		return doLogin(tenant,user,null,false,checkUser);
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#logout()
	 */
	public void logout() {
		setAnonymous(true);
		authenticated = false;
		ui = null;
		sui = null;
		rolesCache = null;
	}

  public void clearRoles() {
    rolesCache=null;
  }

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getRoles()
	 */
	public List<String> getRoles() {
		if (!isAuthenticated()) {
			return Collections.emptyList();
		}
		if (rolesCache == null) {
			rolesCache = UserDBUtil.getRolesForUser(ui.tenant, ui.userId);
		}
		return rolesCache;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getMaxAttachmentSize()
	 */
	public int getMaxAttachmentSize() {
		if (!isAuthenticated())
			throw new IllegalStateException("Not authenticated");
		return ui.maxAttachmentSize;
	}

	public boolean isEnabled() {
		if (isAnonymous())
			return true;
		if (!isAuthenticated())
			throw new IllegalStateException("Not authenticated");
		return ui.enabled;
	}

	private void loadSignature() throws IOException {
		if (!isAuthenticated())
			throw new IllegalStateException("Not authenticated");
		UserSignature us = UserDBUtil.getUserSignature(getTenantId(), getId());
		if(us!=null){
			contentType = us.contentType;
			if(us.signature != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileUtil.copy(us.signature, baos);
				signature = baos.toByteArray();
			}
		}
		signatureInitialized = true;
	}
	
	public byte[] getSignature() {
		if (!signatureInitialized)
		{
			try {
				loadSignature();
			} catch (IOException e) {
				throw new RuntimeException("Could not get subject's signature content type",e);
			}
		}
		return signature;
	}

	public String getSignatureContentType() {
		if (!signatureInitialized)
		{
			try {
				loadSignature();
			} catch (IOException e) {
				throw new RuntimeException("Could not get subject's signature content type",e);
			}
		}
		return contentType;
	}

	/**
	 * @return the userInfo if set; "Anonymous subject" otherwise.
	 */
	public String toString() {
		if (ui != null)
			return ui.toString();
		else
			return "Anonymous subject";
	}

	public boolean isSSO() {
		return false;
	}

	public void setSSO(boolean sso)
	{
	}

	public SubjectInfo getInfo() {
		return this;
	}

	public String getTenant() {
	  return ui != null ? ui.tenant : null;
	}

	public String getActivationId() {
		return ui != null ? ui.activationId : null;
	}

	protected boolean updateLoginCount()
	{
		return true;
	}
}
