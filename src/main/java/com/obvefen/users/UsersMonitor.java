/*
 * Keeps in-memory counts of logged-in users, for the whole server and per tenant, and decides
 * whether one more login fits within their limits. isAllowed and logout are synchronized on the
 * class and adjust the shared static counters. The server cap comes from LicenseMonitor; the
 * tenant cap comes from the tenant itself in standalone mode and from its billing record
 * otherwise, and a cap of zero or less means no limit. As a thread, it only sleeps in a loop until
 * interrupted.
 */
package com.obvefen.users;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersMonitor extends Thread {

    /**
     * Single shared instance, created on the first call to create and returned by every later
     * call.
     */
    private static UsersMonitor INSTANCE;

    private UsersMonitor() {
    }

    public static UsersMonitor create() {
        if (INSTANCE == null)
            INSTANCE = new UsersMonitor();
        return INSTANCE;
    }

    private static int nUsers = 0;
    /**
     * Maps a tenant id to its current login count.
     */
    private static Map<String, Integer> tUsers = new HashMap<String, Integer>(1);
    public static final long DEFAULT_USERS_MONITOR_INTERVAL = 5 * 60 * 1000; // 5 minutes

    public static boolean isAllowed(Tenant t) {
        return isAllowed(t, true);
    }

    public static synchronized boolean isAllowed(Tenant t, boolean incrementUserCounters) {
        // Example: with a server cap of 50 and 50 users counted, the login is refused before any
        // tenant check.
        if (LicenseMonitor.getMaxUsers() > 0 && nUsers == LicenseMonitor.getMaxUsers()) {
            LOGGER.warn("Server max user limit: " + nUsers + " reached.");
            return false;
        }
        Integer ntUsers = tUsers.get(t.getId());
        // A tenant seen for the first time gets a zero entry, even when the counters are not
        // incremented.
        if (ntUsers == null) {
            ntUsers = 0;
            tUsers.put(t.getId(), ntUsers);
        }
        short maxUsers = 0;
        if (ApplicationContainer.isStandalone()) {
            maxUsers = t.getMaxUsers();
        } else {
            SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(t.getId(), t.getAdminUserId());
            if (sui != null) {
                maxUsers = (short) sui.getMaxUsers();
            }
        }
        if (maxUsers > 0 && ntUsers == maxUsers) {
            LOGGER.warn("Tenant: " + t.getId() + " max user limit: " + maxUsers + " reached.");
            return false;
        }
        // With false, this is only a check and both counters stay as they are.
        if (incrementUserCounters) {
            nUsers++;
            tUsers.put(t.getId(), tUsers.get(t.getId()) + 1);
            printUserCount("login", t);
        }
        return true;
    }

    public static int getUserCount(String tId) {
        // Tenants with no entry report zero.
        return tUsers.get(tId) != null ? tUsers.get(tId) : 0;
    }

    public static int getUserCount(Tenant t) {
        return getUserCount(t.getId());
    }

    public static void printUserCount(String desc, Tenant t) {
        if (t != null)
            LOGGER.debug("Tenant (" + t.getId() + "): " + desc + ": num users: " + getUserCount(t) + ". Server num users: " + nUsers);
        else
            LOGGER.warn("Cannot print user count for tenant: " + t + ". Server num users: " + nUsers);
    }

    public static synchronized void logout(Tenant t) {
        if (t == null) {
            LOGGER.warn("Logout for NULL tenant");
            return;
        }
        // Counts never drop below zero; for a tenant with no entry, only the server count is
        // reduced.
        if (nUsers > 0)
            nUsers--;
        Integer ntUsers = tUsers.get(t.getId());
        if (ntUsers != null) {
            if (ntUsers > 0)
                ntUsers--;
            tUsers.put(t.getId(), ntUsers);
        }
        printUserCount("logout", t);
    }

    public static final Logger LOGGER = LoggerFactory.getLogger(UsersMonitor.class.getName());

	@Override
	public void run() {
		try {
			// The loop ends once the interrupt flag is set, which sleepInterval restores after
			// catching InterruptedException.
			while (!Thread.currentThread().isInterrupted()) {
				sleepInterval();
			}
		} catch (Exception e) {
			LOGGER.error("Users Monitor: unable to continue.", e);
		}
	}

	private long sleepInterval = DEFAULT_USERS_MONITOR_INTERVAL;

	private void sleepInterval() {
		try {
			Thread.sleep(sleepInterval);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A new interval applies from the next sleep onward.
	 */
	public void setSleepInterval(long sleepInterval) {
		this.sleepInterval = sleepInterval;
	}
}
