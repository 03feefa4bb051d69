/*
 * Authenticates users against the user database. Subjects are ObvefenSubject instances, filled
 * with a UserInfo from UserDBUtil when an id is given, and the base behaviour comes from
 * DefaultSecurityManager built with an ObvefenSubjectInfoProvider. External authentication is
 * accepted only when the request's token parameter equals the token stored in the existing HTTP
 * session.
 */
package com.obvefen.security.obvefen;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.DefaultSecurityManager;
import com.obvefen.security.ObvefenSubjectInfoProvider;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obvefen SecurityManager that uses the user database for 
 * user authentication and group/role membership.
 */
public class ObvefenSecurityManager extends DefaultSecurityManager {
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.security.obvefen.ObvefenSecurityManager");

    public ObvefenSecurityManager() {
      super(new ObvefenSubjectInfoProvider(), true);
    }

  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#isContainerManaged()
   */
  public boolean isContainerManaged() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#isReadOnly()
   */
  public boolean isReadOnly() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#createSubject(java.lang.String, java.lang.String)
   */
  public Subject createSubject(String tenant, String subjectId) {
    ObvefenSubject fs = new ObvefenSubject(tenant);
    // A null or empty subjectId, or an id that is not in the database, gives a subject with no
    // UserInfo.
    if (subjectId != null && subjectId.length() > 0) {
      UserInfo ui = UserDBUtil.getUserInfo(tenant, subjectId);
      // setUserInfo leaves the subject unauthenticated, so a login is still needed.
      if (ui != null)
        fs.setUserInfo(ui);
    }
    return fs;
  }

  protected Subject newSubject(String tenantId, String subjectId, SubjectInfo info)
  {
    // Subjects are built only through createSubject above; this factory hook rejects every call.
    throw new UnsupportedOperationException();
  }
  
  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#getNumUsers(java.lang.String)
   */
  public int getNumUsers(String tenant) {
    List<String> users = getUsers(tenant);
    // The count comes from the user list returned by the base class for this tenant.
    return users.size();
  }
  
  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#isExtAuthenticated(java.lang.String, javax.servlet.http.HttpServletRequest)
   */
  public boolean isExtAuthenticated(String tenant, HttpServletRequest request)
  {
	  String token = request.getParameter("obvefen.auth.token");
	  // Passing false means no session is created for a stray request; with no session the check
	  // fails.
	  HttpSession session = request.getSession(false);
	  // only the token that the sign-in kept in this session
	  if(token!=null && token.length() >0 && session != null && token.equals(session.getAttribute("obvefen.auth.token"))){
		  return true;
	  }	  
	  else{
		  return false;
	  }		  	  	  
  }

	public boolean isPasswordResetSupported() {
		return true;
	}
}
