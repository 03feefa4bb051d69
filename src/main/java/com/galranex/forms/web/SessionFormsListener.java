/*
 * Reacts to session attributes being removed, as happens when a session is invalidated, to release
 * what a user or subject held. When the current-user wrapper is removed, it cleans the form and
 * flow holders in the session store for that user, dropping added assets, transient applications
 * and attachments. It then removes the user's transient applications, or deletes a quick-trial
 * tenant tied to this session, or removes a trial user. When the "auth.subject" attribute is
 * removed, it unlocks the submissions of the session's form and flow holders that the subject had
 * locked, then logs the subject out. Each session walk first probes whether the session is already
 * invalid and does nothing if so.
 */
package com.galranex.forms.web;

import com.obvefen.security.DefaultSubject;
import com.obvefen.security.Subject;
import com.obvefen.user.tenant.TenantResource;
import com.obvefen.users.UsersMonitor;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Instance;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.util.GenericBucketAdapter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class SessionFormsListener implements HttpSessionAttributeListener {
	private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.SessionFormsListener");

	/**
	 * Adding or replacing an attribute triggers no work; only removal does.
	 */
	public void attributeAdded(HttpSessionBindingEvent se) {
	}

	public void attributeRemoved(HttpSessionBindingEvent se) {
		// Dispatch is on the removed value's type. The Subject branch also requires the name
		// "auth.subject", so a Subject stored under another name is ignored.
		if (se.getValue() instanceof LoadCurrentUserFilter.CurrentUser) {
			final LoadCurrentUserFilter.CurrentUser cu = (LoadCurrentUserFilter.CurrentUser)se.getValue();
			if (cu != null) {
				// The holders kept in the session are cleaned for that user first, while the
				// user still has the applications they name; then the user-level cleanup runs.
				final User u = cu.get(Users.getInstance());	//NOSONAR
				// The resolved user may be null; both cleanups accept that, the holder cleanup
				// skipping user-based steps and the user cleanup returning at once.
				cleanupInstances(se.getSession(), u);		//NOSONAR
				cleanupCurrentUser(se.getSession(), u);		//NOSONAR
			}
			
		} else if ((se.getValue() instanceof Subject) &&
				"auth.subject".equals(se.getName())) {
			// Submissions are unlocked with the subject's id before the subject is logged out
			// below.
			cleanupInstances(se.getSession(), (Subject)se.getValue());	//NOSONAR
			cleanupSubject((Subject)se.getValue());						//NOSONAR
		}
	}

	public void attributeReplaced(HttpSessionBindingEvent se) {
	}


	/**
	 * The result is ignored by the caller. A transient user only has its application list emptied.
	 * Otherwise, a user with a tenant may cause the quick-trial tenant to be deleted.
	 */
	private User cleanupCurrentUser(HttpSession session, User u) {
		if (u == null) {
			return null;
		}
		if (u != null && u.isTransient()) {
			LOG.debug("Removing transient applications for {}@{} on session expiration ...",
					u.getTenant().getName(), u.getId());
			// Removing from the end keeps the remaining indexes stable; with three applications,
			// indexes 2, 1 and 0 are removed in that order.
			for (int i = u.getApplications().size(); i > 0; i--) {
				u.getApplications().remove(i - 1);
			}
			return u;
		}

        Tenant t = u.getTenant();
        if (t != null) {
            // The tenant is looked up again by id so that its settings are read only while it
            // still exists.
            Tenant exists = UserUtil.getTenant(t.getId());
            if (exists != null) {
    		    GenericBucketAdapter gba = GenericBucketAdapter.get(t);
    		    Boolean qtt = (Boolean)gba.getValue("saas_quick_trial");
    		    String qtsid = (String)gba.getValue("saas_quick_trial_session_id");

                // Both settings must be present, the flag true and the stored session id equal to
                // this session's id. A trial tenant started in session A is therefore left alone
                // when session B ends.
                if (qtt != null && qtsid != null) {
                    if (qtt.booleanValue() && qtsid.equals(session.getId())) {
                        LOG.debug("Removing quick trial tenant {} on session expiration ...", u.getTenant().getName());
                        // The deletion runs inside a persister transaction, and an IOException is
                        // rethrown unchecked.
                        PersisterManager.getPersister().doInTransaction(new Callable<Object>() {
                            public Object call() throws Exception {
                                try {
                                    TenantResource.deleteTenant(t, true);
                                    return null;
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }
                }
            }
        } else if (u != null && u.isTrial() ){
            try {
                LOG.debug("Removing trial user {}@{} on session expiration ...",
                        u.getTenant().getName(), u.getId());
                PersisterManager.getPersister().removeUser(u.getTenant().getName(), u.getId());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
		return u;
	}

	/**
	 * Applies only to authenticated subjects that are not an exempt DefaultSubject. Anonymous
	 * subjects are returned untouched; others have the logout reported to UsersMonitor for their
	 * tenant and are then logged out.
	 */
	private Subject cleanupSubject(Subject s) {
		if (s != null && s.isAuthenticated() && !((s instanceof DefaultSubject) && ((DefaultSubject)s).isUccExempt())) {
			// Do nothing for anonymous case
			if (s.isAnonymous()) {
				return s;
			}

			if (s.isAuthenticated()) {
				UsersMonitor.logout(UserUtil.getTenant(s.getTenantId()));
				LOG.debug("Forcing a Subject {}@{} logout on session expiration ...", s.getTenantId(), s.getId());
				s.logout();
			}
		}
		return s;
	}



	/**
	 * Passes the non-null holder of every SessionEntry in the session store to the per-holder
	 * cleanup. An exception during the walk is logged and ends the walk early.
	 */
	private static void cleanupInstances(HttpSession session, User u) {
		if (isInvalid(session)) {
			LOG.debug("Session already invalid - nothing to cleanup for {}@{} ...",
					userId(u), tenantId(u));
			return;
		}
		try {
			// locate any HttpSessionStore attributes that need cleanup
			Enumeration<String> attrs = com.galranex.forms.storage.cache.HttpSessionStore.getAttributeNames(session);
			while (attrs.hasMoreElements()) {
				String attrName = attrs.nextElement();
				Object attrValue = com.galranex.forms.storage.cache.HttpSessionStore.getAttribute(session, attrName);
				if (attrValue instanceof com.galranex.forms.storage.cache.HttpSessionStore.SessionEntry) {
					ValueHolder holder = ((com.galranex.forms.storage.cache.HttpSessionStore.SessionEntry) attrValue).getHolder();
					if (holder != null) {
						cleanupInstances(u, holder);
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Error cleaning up using form/flow instance in session: " + session.getId(), e);
		}
	}

	/**
	 * unlock the submissions of the form/flow instances held in the session
	 * @param session the session
	 * @param s the subject
	 */
	public static void cleanupInstances(HttpSession session, Subject s) {
		if (s == null) {
			LOG.debug("Nothing to cleanup for null Subject.");
			return;
		}
		if (isInvalid(session)) {
			LOG.debug("Session already invalid - nothing to cleanup for {}@{} ...",
					s.getId(), s.getTenantId());
			return;
		}

		try {
			// locate any HttpSessionStore attributes that need cleanup
			Enumeration<String> attrs = com.galranex.forms.storage.cache.HttpSessionStore.getAttributeNames(session);
			while (attrs.hasMoreElements()) {
				String attrName = attrs.nextElement();
				Object attrValue = com.galranex.forms.storage.cache.HttpSessionStore.getAttribute(session, attrName);
				if (attrValue instanceof com.galranex.forms.storage.cache.HttpSessionStore.SessionEntry) {
					ValueHolder holder = ((com.galranex.forms.storage.cache.HttpSessionStore.SessionEntry) attrValue).getHolder();
					if (holder != null) {
						// Both holder kinds carry a submission id; other holder kinds are skipped,
						// and an empty id is ignored by unlockSubmission.
						if (holder instanceof FormHolder) {
							FormHolder usingHolder = (FormHolder) holder;
							unlockSubmission(usingHolder.getSubmissionId(), s.getId());
						} else if (holder instanceof FlowHolder) {
							FlowHolder usingHolder = (FlowHolder) holder;
							unlockSubmission(usingHolder.getSubmissionId(), s.getId());
						}
					}
				}
			}
		} catch (Exception e) {	//NOSONAR
			LOG.warn("Error cleaning up using form/flow instance in session: " + session.getId(), e);
		}
	}

	/**
	 * cleanup the attached attachments of passing in holder
	 *
	 * @param u the current user
	 * @param holder the value holder
	 * @throws IOException
	 */
	public static void cleanupInstances(User u, ValueHolder holder) throws IOException {
		try {
			// if any asset holders clean them up
			if (holder instanceof com.galranex.forms.storage.cache.TypedHolder) {
				com.galranex.forms.storage.cache.TypedHolder th =
					(com.galranex.forms.storage.cache.TypedHolder)holder;

				if (u != null) {
					Application application =
						u.getApplication(th.getAppId());
					if (application != null) {
						Instance instance =
							th.getValue(
									application);
						AssetsUtil.removeAssets(AssetsUtil.getAddedAssets(instance));
					}
				}
			}
			if (holder instanceof FormHolder) {
				FormHolder usingHolder = (FormHolder) holder;
				if (u != null) {
					Application application =
						u.getApplication(
								usingHolder.getAppId());

					if (application != null) {
						// A transient application is detached from its owner's list before the
						// form is read from it and its attachments are cleaned.
						if (application.isTransient() && application.getOwner() != null) {
							LOG.debug("Removing transient application {} on session expiration ...",
									application.getId(), userId(u) + '@' + tenantId(u));
							application.getOwner().getApplications().remove(
									application);
						}

						Form form = usingHolder.getValue(
								application);
						FormSaveUtil.cleanAttachments(form);
					}
				}
			}
			if (holder instanceof FlowHolder) {
				FlowHolder usingHolder = (FlowHolder) holder;
				if (u != null) {
					Application application =
						u.getApplication(
								usingHolder.getAppId());

					if (application != null) {
						if (application.isTransient() && application.getOwner() != null) {
							application.getOwner().getApplications().remove(
									application);
						}

						// The flow is read with a null application, unlike the form above.
						Flow flow = usingHolder.getValue(
								null);
						FormSaveUtil.cleanAttachments(flow);
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Error cleaning up using form/flow instances", e);
		}
	}

	/**
	 * unlock the submission by submission id
	 *
	 * @param submissionId the submission id
	 * @param lockUserId submission lock user id
	 * @throws Exception
	 */
	public static void unlockSubmission(String submissionId ,String lockUserId) throws Exception {
		// Both ids must be non-empty, or nothing happens. The lookup and unlock run in one
		// transaction, and the debug line is logged only when unlockIfMySubmission reports true.
		if (submissionId != null && submissionId.length() > 0 && lockUserId != null && lockUserId.length() >0) {
			final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
			ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					FormSubmission submission = service.findById(submissionId);
					if (submission == null) {
						LOG.warn("Submission " + submissionId + " could not be unlocked because it may not be the latest");
					} else if (service.unlockIfMySubmission(submission, lockUserId)) {
						LOG.debug("Unlocked submission id: " + submissionId + " locked by: " + lockUserId);
					}
				}
			});
		}
	}

	/**
	 * check to see if the session is invalid
	 * @param session http session
	 * @return true if invalidated false if not
	 */
	public static boolean isInvalid(HttpSession session) {
		// Reading the attribute names of an invalidated session throws IllegalStateException in
		// the Servlet API, so any exception counts as invalid; a null session counts as valid.
		try {
			if (session != null)
				session.getAttributeNames();
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Null-tolerant helper used only to fill log messages.
	 */
	private static String userId (User u){
		if (u != null)
			return u.getId();
		else
			return null;
	}

	private static String tenantId(User u){
		if (u != null && u.getTenant() != null)
			return u.getTenant().getId();
		else
			return null;

	}



}
