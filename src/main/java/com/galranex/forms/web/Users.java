package com.galranex.forms.web;

import com.obvefen.spaces.SpaceFactoryResource;
import com.obvefen.upgrade.Upgrade;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.jdbc.DatabasePersister;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There will be one instance in every JVM that serves as a factory to provide
 * an in-memory representation for a requested {@code User}. It handles the case
 * in which the user exists and also the case where the user is being queried
 * for on the fly. It does not provide an overall access to all available users.
 * 
 */
public class Users implements Persister.ReloadCallback, RuleObserver.RuleUsersCallback {

	private static Users INSTANCE;

	/**
	 * @return the single instance of this class
	 */
	public static Users getInstance() {
		return INSTANCE;
	}

	private static final Logger logger = LoggerFactory
			.getLogger("com.obvefen.forms.web.Users");

	private static final int UUID_USERID_CACHE_SIZE = 5000;

	private Map<String, String> uuidUserIdCache = Collections
			.synchronizedMap(new LRUMap(UUID_USERID_CACHE_SIZE));

	private boolean standalone;

	private DatabasePersister persister;

	private User globalUser;

	/**
	 * @param persister
	 *            the {@code DatabasePersister} that will be used to directly
	 *            interact with the database when new user connections are
	 *            demand
	 */
	public Users(DatabasePersister persister, boolean standalone) {
		// Only one instance may exist. A second construction throws, and INSTANCE is set before
		// the global user loads, so getInstance() already returns this object during that load.
		if (INSTANCE != null)
			throw new IllegalStateException(
					"fatal error: users already initialized!");
		INSTANCE = this;
		this.standalone = standalone;
		this.persister = persister;
		loadGlobalUser();
	}

	protected void loadGlobalUser() {
		// This lookup does not create, so the global user must already be stored. Otherwise the
		// constructor fails with IllegalStateException.
		globalUser = getUser(UserUtil.getDefaultTenant(), getGlobalUserId());
		if (globalUser == null) {
			throw new IllegalStateException("Cound not find global user "
					+ getGlobalUserId() + "@"
					+ UserUtil.getDefaultTenant().getId());
		}
	}

	/**
	 * @return true if running in standalone mode, false otherwise
	 */
	public boolean isStandalone() {
		return standalone;
	}

	/**
	 * @return the id of the globalUser on which this deployment instance should
	 *         be based
	 */
	public String getGlobalUserId() {
		if (isStandalone())
			return ADMINUSER_ID;
		return FREVVOUSER_ID;
	}

	/**
	 * @return the globalUser for this deployment instance
	 */
	public User getGlobalUser() {
		return globalUser;
	}

	/**
	 * @return true if this user is the global user for this deployment,
	 *         otherwise false
	 */
	public boolean isGlobalUser(User u) {
		if (u == null)
			return false;
		// Both global ids are accepted whatever the standalone mode. A user with no tenant counts
		// as belonging to the default tenant.
		return ((ADMINUSER_ID.equals(u.getId()) || FREVVOUSER_ID.equals(u
				.getId())) && (u.getTenant() == null || UserUtil
				.getDefaultTenant().getId().equals(u.getTenant().getId())));
	}

	public static final String FREVVOUSER_ID = "obvefen";
	public static final String ADMINUSER_ID = "admin";

	/**
	 * Query to find a user based on their user identifier. If the user is not
	 * found it will return null.
	 * 
	 * @param tenant
	 *            the entity taken to be the one a given user belongs to
	 * @param uuid
	 *            represents the identifier of the desired user
	 * @return the requested user if it is found, otherwise null
	 */
	synchronized public User getUserByUuid(Tenant tenant, String uuid) {
		String userId = getUserIdByUuid(tenant, uuid);
		if (userId == null)
			return null;
		// The link target is created when the link exists but the target user does not.
		return getUser(tenant, userId, true);
	}

	/**
	 * Query to find a user based on their user identifier. If the user is not
	 * found it will return null.
	 * 
	 * @param tenant
	 *            the entity taken to be the one a given user belongs to
	 * @param uuid
	 *            represents the identifier of the desired user
	 * @return the requested user if it is found, otherwise null
	 */
	synchronized public String getUserIdByUuid(Tenant tenant, String uuid) {
		// The LRU cache holds up to 5000 uuid-to-id entries and drops the least recently used.
		// Failed lookups are never cached, so an unknown uuid reaches the persister every time.
		String userId = uuidUserIdCache.get(uuid);
		if (userId == null) {
			// A uuid is stored as the id of a link record whose linkTarget names the real user.
			// Such records are written by addDesignerUserLink.
			User symLinkUser = getUser(tenant, uuid);
			if ((symLinkUser == null) || (symLinkUser.getLinkTarget() == null))
				return null;

			userId = symLinkUser.getLinkTarget();
			uuidUserIdCache.put(uuid, userId);
		}
		return userId;
	}

	/**
	 * Query to find and the requested user based on their user identifier. If
	 * the user is not found it will return null.
	 * 
	 * @param tenant
	 *            the entity taken to be the one a given user belongs to
	 * @param id
	 *            represents the name of the desired user
	 * @return the requested user if it is found, otherwise null
	 */
	synchronized public User getUser(Tenant tenant, String id) {
		return getUser(tenant, id, false);
	}

	/**
	 * Similar to getUser, except if the requested user is not found it will
	 * create the requested user.
	 * 
	 * @param tenant
	 *            the entity taken to be the one a given user belongs to
	 * @param id
	 *            represents the name of the desired user
	 * @return the requested user if it is found, otherwise null
	 */
	synchronized public User getOrCreateUser(Tenant tenant, String id) {
		return getUser(tenant, id, true);
	}

	synchronized private User getUser(Tenant tenant, String userId,
			boolean create) {

		if (tenant == null)
			return null;

		try {
			User user = persister.getUser(tenant.getId(), userId);
			if (user == null) {
				User globalUser = null;
				// Every user except obvefen/admin in tenant "d" is loaded with the global user as
				// its defaults.
				if (!"d".equals(tenant.getId())
						|| (!FREVVOUSER_ID.equals(userId) && !ADMINUSER_ID
								.equals(userId))) {
					// Point all non-global user defaults to the global user.
					globalUser = this.getGlobalUser();
				}

				User tenantAdmin = null;
				// The tenant admin is loaded or created before any other user of that tenant. The
				// admin itself skips this branch, so the recursion stops after one level. If the
				// admin cannot be loaded, the requested user is not returned even if it is stored.
				if (!userId.equals(tenant.getAdminUserId())) {
					// Make sure the tenant admin exists before loading any
					// other user of the tenant.
					tenantAdmin = getUser(tenant, tenant.getAdminUserId(), true);
					if (tenantAdmin == null) {
						logger.warn(
								"Could not load tenant admin while trying to load {}@{}",
								userId, tenant.getId());
						return null;
					}
				}

				user = persister.load(tenant.getId(), userId, globalUser);
				if ((user == null) && create) {
					logger.info(
							"Could not find the user resource {}. Creating ...",
							PersisterIds.getUserKey(tenant.getId(), userId));
					user = UserFactory.eINSTANCE.createUser();
					user.setId(userId);
					String uuid = UUIDGenerator.generateRandomUUID();
					user.setUuid(uuid);
					user.setTransient(false);
					user.setVersion(ApplicationContainer.getObvefenVersion());
					user.setTenant(tenant);
					// The user is saved before its uuid link, so a link never points at an unsaved
					// id.
					persister.save(user);
					// Since the user is saved to the repo, the user uuid
					// must be registered in user db.
					addDesignerUserLink(tenant, uuid, userId);
				}

				if (user != null) {
					SpaceFactoryResource.loadSpaces(user);
				}
				// tenantAdmin is null when the user being loaded is the tenant admin itself.
				Upgrade.upgradeUser(user, tenantAdmin);

			}

			return user;
		} catch (Exception e) {
			// Every failure, including one during creation, becomes null. Callers cannot tell a
			// missing user from an error.
			logger.warn("Could not load user " + userId + "@" + tenant.getId() + ": {}",
					e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when the user already exists, not the existing user. Saving goes through
	 * PersisterManager rather than the persister held here.
	 */
	synchronized public User addDesignerUser(Tenant tenant, String u) {
		User user = ApplicationContainer.getUsers().getUser(tenant, u);
		if (user != null)
			return null;
		user = UserFactory.eINSTANCE.createUser();
		user.setId(u);
		String uuid = UUIDGenerator.generateRandomUUID();
		user.setUuid(uuid);
		user.setTransient(false);
		user.setVersion(ApplicationContainer.getObvefenVersion());
		user.setTenant(tenant);
		PersisterManager.getPersister().save(user);
		addDesignerUserLink(tenant, uuid, u);
		return user;
	}

	synchronized public User addDesignerUserLink(Tenant tenant, String uuid,
			String linkTarget) {
		// Idempotent: an existing record under this uuid is returned unchanged, even if its
		// linkTarget differs.
		User user = ApplicationContainer.getUsers().getUser(tenant, uuid);
		if (user != null)
			return user;
		user = UserFactory.eINSTANCE.createUser();
		// The link record uses the uuid as both its id and its uuid.
		user.setId(uuid);
		user.setUuid(uuid);
		user.setLinkTarget(linkTarget);
		user.setTransient(false);
		user.setVersion(ApplicationContainer.getObvefenVersion());
		user.setTenant(tenant);
		PersisterManager.getPersister().save(user);
		return user;
	}

	public static void updateDeployStates(Tenant tenant, User user) {
		for (Application a : user.getApplications()) {
			updateDeployStates(tenant, user, a);
		}
	}

	public static void updateDeployStates(Tenant tenant, User user,
			Application a) {
		if (a.isVirtual()) {
			// Virtual applications are skipped.
			return;
		}

		FormSubmissionService fss = ApplicationContainer
				.getFormSubmissionService();
		List<String> pfl = fss.getProductionFormsForUser(tenant, user);
		updateDeployState(tenant, user, a, pfl);
	}

	public static void updateDeployState(Tenant tenant, User user,
			Application a, List<String> productionFormIds) {
		DeployState state;

		// Entries with a non-zero load error are skipped. Deploy state is written only when it
		// changes.
		for (FormTypeWrapper fw : a.getFormTypes()) {
			if (fw.getLoadError() != 0)
				continue;
			FormType ft = fw.getFormType();
			state = DeployState.DEVELOPMENT;
			if (productionFormIds.contains(ft.getId())) {
				// set to production if there is a production form with the
				// same id.
				state = DeployState.PRODUCTION;
			}
			if (!state.equals(ft.getDeployState())) {
				ft.setDeployState(state);
			}
		}

		// Flows are matched against the same production id list as forms.
		for (FlowTypeWrapper fw : a.getFlowTypes()) {
			if (fw.getLoadError() != 0)
				continue;
			FlowType ft = fw.getFlowType();
			state = DeployState.DEVELOPMENT;
			if (productionFormIds.contains(ft.getId())) {
				// set to production if there is a production form with the
				// same id.
				state = DeployState.PRODUCTION;
			}
			if (!state.equals(ft.getDeployState())) {
				ft.setDeployState(state);
			}
		}
	}

	/**
	 * Only tenant id and user id are compared. An IOException is logged and reported as absence.
	 */
	synchronized public boolean containsUser(User user) {
		if (user == null || user.getTenant() == null)
			return false;
		try {
			return (PersisterManager.getPersister().getUser(
					user.getTenant().getId(), user.getId()) != null);
		} catch (IOException e) {
			logger.warn("Could not get user {}@{}", user.getId(), user
					.getTenant().getId());
			return false;
		}
	}

	/**
	 * Reloaded resources get their deploy states recomputed from the production forms.
	 */
	@Override
	public void onReloaded(Tenant t, User user) throws IOException {
		updateDeployStates(t, user);
	}

	public void reloadInvalidResources() throws IOException {
		persister.reloadInvalidResources(this);
	}

}
