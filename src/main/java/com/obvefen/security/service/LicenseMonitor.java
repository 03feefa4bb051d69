/*
 * Runs a daemon thread that loads the license from configuration or the persister, pings a license
 * server on an interval, and tracks whether the product stays licensed. create builds the single
 * instance, whose constructor reads the license and starts the thread at once. The thread first
 * blocks in pollLicenseFile until a valid license is present, sends a startup ping, then loops:
 * sleep, re-poll, continue ping. lockObject couples the thread with updateLicense, which writes a
 * license, interrupts the thread and waits for its notify. Failed pings are counted and persisted,
 * and reaching the license's max pings clears licensed. When P_LIC is set, parsing and pinging are
 * skipped and isLicensed reports true.
 */
package com.obvefen.security.service;

import com.obvefen.license.LicenseConstants;
import com.obvefen.license.LicenseHolder;
import com.obvefen.security.Constants;
import com.obvefen.security.http.client.SecureHttpClient;
import com.obvefen.security.signature.PrivateKeyUtil;
import com.obvefen.security.signature.PublicKeyUtil;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Performs periodic license checks to see if
 * the license is still valid.
 */
public class LicenseMonitor extends Thread {
    public static final Logger LOGGER =
            LoggerFactory.getLogger("com.obvefen.security.service.LicenseMonitor");

    /**
     * Display strings written by pingLicense; both stay null until the first ping completes.
     */
    public static String CURRENT_EXPIRATION_DATE = null;
    public static String LICENSE_REFRESH_DATE = null;
    /**
     * Wait between checks while no valid license is present.
     */
    private static final long POLLING_TIME = 10000; // in millis 

    private static final long NUM_SECONDS_HOUR = 60 * 60;
    private static final long NUM_SECONDS_DAY = NUM_SECONDS_HOUR * 24;

    /**
     * Like the other limit getters, returns 0 when no monitor has been created or no license is
     * loaded.
     */
    public static int getMaxUsers() {
        if (LicenseMonitor.get() != null && LicenseMonitor.get().getLicense() != null)
            return LicenseMonitor.get().getLicense().getMaxUsers();

        return 0;
    }

    public static int getMaxNamedUsers() {
        if (LicenseMonitor.get() != null && LicenseMonitor.get().getLicense() != null)
            return LicenseMonitor.get().getLicense().getMaxNamedUsers();

        return 0;
    }

    public static int getMaxForms() {
        if (LicenseMonitor.get() != null && LicenseMonitor.get().getLicense() != null)
            return LicenseMonitor.get().getLicense().getMaxForms();

        return 0;
    }

    public static int getMaxSubmissions() {
        if (LicenseMonitor.get() != null && LicenseMonitor.get().getLicense() != null)
            return LicenseMonitor.get().getLicense().getMaxSubmissions();

        return 0;
    }
    
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss Z");

    private CloseableHttpClient httpClient;
    private LicenseHolder       license;
    /**
     * Consecutive failed pings; reset on a successful ping or a freshly parsed license, and
     * persisted after each server attempt.
     */
    private int                 numPings = 0;
    /**
     * Starts true so a valid license counts as licensed before any ping has run.
     */
    private boolean             licensed = true;
    private boolean             warned;
    private String              serverUrl;
    private String              obvefenVersion;
    private boolean             testing = false;
    /**
     * Last persister timestamp that was loaded; 0 makes the first read load any license with a
     * positive timestamp.
     */
    private long                licenseFileTimestamp;
    private Runnable callback;
    private Persister persister;
    private Environment environment;

    /**
     * Shared monitor between updateLicense and the thread's poll and ping blocks.
     */
    public static final Object lockObject = new Object();

    private static boolean P_LIC=false;

    public static boolean isP_LIC() {
        return P_LIC;
    }

    public static void setP_LIC(boolean p_LIC) {
        P_LIC = p_LIC;
    }

    private static LicenseMonitor INSTANCE;

    public static LicenseMonitor get(){
        return INSTANCE;
    }

    /**
     * The license is read before start(), so getLicense already reflects the stored license when
     * create returns; the daemon flag keeps the thread from holding the JVM open.
     */
    private LicenseMonitor(Environment env, CloseableHttpClient httpClient, Persister persister,
                           String serverUrl, String version, Runnable cb) {
        super("LicMon");  // Name of thread
        this.environment = env;
        setDaemon(true);
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.persister = persister;
        this.obvefenVersion = version;
        this.callback = cb;
        licenseFileTimestamp = 0;
        readLicense();
        start();
    }

    public static LicenseMonitor create(Environment env, CloseableHttpClient httpClient, Persister persister,
                                       String serverUrl, String version, Runnable cb)
            throws SocketException, ParseException {
        // Only the first call builds the monitor; arguments to later calls are ignored.
        if(INSTANCE == null)
            INSTANCE = new LicenseMonitor(env, httpClient, persister, serverUrl, version, cb);
        return INSTANCE;
    }

    public Persister getPersister() {
        return persister;
    }

    /**
     * wait releases lockObject so the thread can enter its synchronized blocks; the interrupt
     * wakes it to re-poll, and it notifies after its next ping or, while the license is invalid,
     * after each failed poll. An InterruptedException here just ends the wait.
     */
    public void updateLicense(String licStr) throws IOException {
        synchronized (lockObject) {
            try {
                writeLicenseFile(licStr);
                interrupt();
                lockObject.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isLicensed() {
        if(P_LIC)
            return true;
        // Needs a parsed license that reports itself valid and has not been revoked by failed
        // pings.
        return license != null && license.isValid() && licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public LicenseHolder getLicense() {
        return license;
    }

    public String getServerUrl() {
        return serverUrl;
    }


    public synchronized boolean isWarned() {
        return warned;
    }

    public synchronized void setWarned(boolean warned) {
        this.warned = warned;
    }

    public String getWarning() {

        // Remaining pings times the ping interval in ms, divided by ms per day; for max pings 5, 2
        // failures and an interval of 86,400,000 ms this gives 3 days. Integer division truncates,
        // and a parsed license is required here.
        long daysToExpiration = ((license.getMaxPings() - numPings) * license.getPingInterval()) / (1000 * NUM_SECONDS_DAY); //  millis -> days
        if(daysToExpiration < 0){
           daysToExpiration = 0; 
        } 
        return "Unable to renew license for " + numPings + " attempt(s). "
            + "Your license will expire in " + daysToExpiration + " day(s). "
            + "Please contact obvefen for help.";
    }

    /**
     * Checks the license field, not readLicense's return, so an earlier valid license passes even
     * when nothing new was read. Until one is valid it notifies waiters and sleeps 10 s per round;
     * an interrupt only cuts the sleep short.
     */
    protected void pollLicenseFile() {
        if(P_LIC)
            return;
        int i = 0;
        while (true) {
            synchronized (lockObject) {
                readLicense();
                if(license!=null && license.isValid()) {
                    return;
                } else {
                    if(license==null || !license.isValid()) {
                        LOGGER.warn("Invalid license. Please, update make sure you have a valid license");
                    }
                    // Releases a caller blocked in updateLicense even when the license it wrote
                    // was rejected.
                    lockObject.notify();
                }
            }
            try {
                Thread.sleep(POLLING_TIME);
            } catch (InterruptedException e) {
            }
            i++;
        }
    }

    public void run() {
        // Any exception from polling or pinging is logged and the loop starts over with a fresh
        // poll and startup ping.
        while (true) {
            try {
                if(!P_LIC) {
                    // here the monitor checks for updated license data
                    pollLicenseFile();
                    synchronized (lockObject) {
                    // here the monitor pings the license server
                        pingLicense(true);
                        lockObject.notify();
                    }
                }

                while (true) {
                    sleepInterval();
                    if(!P_LIC) {
                        synchronized (lockObject) {
                            pingLicense(false);
                            lockObject.notify();
                        }
                    }
                }
            } catch (Exception e) {
            	LOGGER.error("License Monitor: unable to continue. The obvefen server may not be able to continue. Please record this message and contact obvefen.", e);
             }
        }

    }

    /**
     * Returns true on a successful ping or for a license that needs no pings. At startup the
     * stored failure count is loaded first, so a restart keeps earlier failures.
     */
    private boolean pingLicense(boolean startup) throws IOException {
        if(P_LIC)
            return true;
    	if (startup) {
            readPings();
        }
        
        // A non-positive ping interval means no server contact: only the end date is shown, and
        // licensed can be set here but never cleared.
        if (license.getPingInterval() <= 0) {
	        CURRENT_EXPIRATION_DATE = (license.getEndDate() != null) ? DATE_FORMAT.format(license.getEndDate()) : "n/a";
    	    LICENSE_REFRESH_DATE = "Not Applicable";
            if (license.isValid()) {
                licensed = true;
            }
            return true;
		}

        try {
        	try {
        		setWarned(false);
        		String result = startup ? sendStartupRequest() : sendContinueRequest();
        		if (result != null) {
        			 // Colon-separated reply: "true" first on success, the next sleep in ms third.
        			 // For "true:x:3600000" the monitor sleeps one hour, the refresh date is now
        			 // plus one hour and the log says 1 hour(s).
        			 String[] results = result.split(":");
        			 if ("true".equals(results[0])) {
        	            	CURRENT_EXPIRATION_DATE = "Non-expiring";
        	            	sleepInterval = Long.parseLong(results[2]);
        	            	LICENSE_REFRESH_DATE = DATE_FORMAT.format(new Date(System.currentTimeMillis() + sleepInterval));
        	                numPings = 0;
        	                licensed = true;
        	                if (license.getMaxPings() > 0)
        	                	LOGGER.info("License monitor: license successfully authorized for: " + (sleepInterval / (1000 * 60 * 60)) + " hour(s)");
        	                return true;
        			 }
        		}
        		// failed attempt: count it, and once the allowed number is reached the license is revoked
                numPings++;
                // With max pings 0, failures are counted but never warn, revoke or change the
                // sleep; with max pings 3, the third consecutive failure clears licensed.
                if (license.getMaxPings() > 0) {
                	setWarned(true);
                	if (numPings >= license.getMaxPings()) {
                		licensed = false;
                	}
                	LOGGER.warn("License monitor: failed to authorize license for " + numPings + " attempts. Next attempt in " + (license.getPingInterval() / (1000 * 60 * 60)) + " hour(s)");
                	sleepInterval = license.getPingInterval();
                }
                return false;
            } catch (Exception e) {
                LOGGER.info("License monitor: got exception " + e);
                LOGGER.info("License monitor: next attempt in " + (license.getPingInterval() / (1000 * 60 * 60)) + " hours");
                return false;
            }
        } finally {
        	// Persists the count after every server attempt; licenses without pings return before
        	// this try and skip it.
        	updatePings();
        }
    }

    /**
     * One hour at first, then replaced by the server's value on success or the license's ping
     * interval on counted failures.
     */
    private long sleepInterval = NUM_SECONDS_HOUR * 1000;
    /**
     * Re-polls after the sleep or after an interrupt, so a license written by updateLicense is
     * picked up before the next ping; with P_LIC the sleep is effectively endless.
     */
    private void sleepInterval() {

        try {
            if(P_LIC)
                Thread.sleep(Long.MAX_VALUE);
            else {
                Thread.sleep(sleepInterval);
                pollLicenseFile();
            }
        } catch (InterruptedException e) {
            if(!P_LIC)
                pollLicenseFile();
        }
    }

    /**
     * Synchronized on this instance, separate from lockObject. A non-blank obvefen.license
     * property wins; otherwise the persister is read only when its timestamp is newer than the
     * last load. Returns null when nothing new was loaded, and the license field then keeps its
     * prior value.
     */
    private  synchronized LicenseHolder readLicense() {
        if(P_LIC) {
            Utilities.setEdition("e_xml");
            Utilities.setFlowsEdition(false);
            Utilities.setVersion("DL");
            return null;
        }
        if (getPersister() == null) {
            LOGGER.warn("Cannot read license: product not initialized properly!");
            return null;
        }
        try {
            String licenseStr = null;
            if(environment != null ) {
                // A non-empty obvefen.license property overrides the persisted license and is
                // re-parsed on every call.
                String  lic  = environment.getProperty("obvefen.license","").trim();
                if (lic != null && lic.length() > 0){
                   licenseStr = lic;
                }
            }
            if(licenseStr == null){
               long lastModified = getPersister().getLicenseTimestamp();
               if (lastModified > licenseFileTimestamp) {
                  // Cleared first so an empty or failing read leaves no license in place.
                  license = null;
                  licenseFileTimestamp = lastModified;
                  String lic = doReadLicense();
                  if(lic == null || lic.trim().length() == 0) {
                    LOGGER.warn("Empty license!");
                    return null;
                  }
                  licenseStr= lic.trim();
            }
            }
            // Reached with null when the stored timestamp is not newer, leaving the current
            // license untouched.
            if(licenseStr==null)
                return null;
            // The raw license string is also what each ping sends to the server.
            Constants.customerKey = licenseStr;
            // false accepts only the current key format; any other license parses to null.
            license = parseLicenseString(Constants.customerKey,false);
            if(license==null)
                return null;
            // Only license version "7" is kept; any other version clears the license.
            if (!"7".equals(license.getLicenseVersion())) {
                license = null;
                return null;
            }
            // Standard editions map to e_web and every other edition to e_xml; the flows flag is
            // only ever set true here, never cleared.
            if (LicenseConstants.isStandardEdition(license.getEdition())) {
                Utilities.setEdition("e_web");
            } else if (LicenseConstants.isXMLEdition(license.getEdition())) {
                Utilities.setEdition("e_xml");
            } else {
                Utilities.setEdition("e_xml");
            }
            if (LicenseConstants.isFlowsEdition(license.getEdition())) {
                Utilities.setFlowsEdition(true);
            }
            Utilities.setVersion(LicenseConstants.getVersion(license.getEdition()));

            // A positive form limit switches the default deploy state to development.
            if (license.getMaxForms() > 0)
                FormsUtil.setDEFAULT_DEPLOY_STATE(DeployState.DEVELOPMENT);

            LOGGER.info("License file successully processed:\n{}", license.toHumanReadableString());
            // A newly parsed license resets the failure count and revocation, then runs the
            // callback.
            licensed = true;
            numPings = 0;
            if (callback != null)
                callback.run();
            return license;
        } catch (Exception e) {
            // Any failure while reading or parsing is logged and yields null.
            LOGGER.error("Could not process license file. Make sure it contains a valid license", e);
            return null;
        }
    }

    /**
     * Reads the stored license inside a persister transaction.
     */
    private String doReadLicense() throws IOException {
        try {
            return  getPersister().doInTransaction(new Callable<String>() {
                public String call() throws Exception {
                    return getPersister().readLicense();
                }
            });
        }
        catch(Exception e) {
            throw (IOException)e;
        }
    }

    /**
     * Decodes the string as base64 of its UTF-8 bytes and parses it with the v5 key. With
     * tryEarlierVersions false a failure returns null; otherwise the v4 key and then the older key
     * are tried, and a failure of the last one propagates.
     */
    public static LicenseHolder parseLicenseString(String lic,boolean tryEarlierVersions) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
            IOException, UnsupportedEncodingException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ParseException {
        initializeKeys();
        LicenseHolder lh=null;
    	try {
            lh = LicenseHolder.parse(Constants.v5PublicKey,Base64.decodeBase64(lic.getBytes("utf-8")));
    	} catch (Exception e) {
    	    if(!tryEarlierVersions) {
    	        LOGGER.warn("Could not parse v5 license : {}", e.getMessage());
                return null;
            }
    		try {
                lh = LicenseHolder.parse(Constants.v4PrivateKey,Base64.decodeBase64(lic.getBytes("utf-8")));
    		} catch (Exception e1) {
                lh = LicenseHolder.parse(Constants.publicKey,Base64.decodeBase64(lic.getBytes("utf-8")));
    		}
    	}
    	return lh;
    }

    /**
     * Each key is built once from its stored base64 string and kept in static Constants fields
     * shared by all callers.
     */
    public static void initializeKeys() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, IOException, UnsupportedEncodingException {
        if (Constants.v5PublicKey == null) {
            Constants.v5PublicKey = PublicKeyUtil
                    .makePublicKey(Base64.decodeBase64(Constants.v5PublicKeyStr.getBytes("utf-8")));
        }
        if (Constants.v4PrivateKey == null) {
            Constants.v4PrivateKey = PrivateKeyUtil
                    .makePrivateKey(Base64.decodeBase64(Constants.v4PrivateKeyStr.getBytes("utf-8")));
        }
        if (Constants.publicKey == null) {
            Constants.publicKey = PublicKeyUtil
                    .makePublicKey(Base64.decodeBase64(Constants.publicKeyStr.getBytes("utf-8")));
        }
    }

    /**
     * Posts the license string and version; the testing flag picks the test request name. Errors
     * are logged and give null, which pingLicense counts as a failed ping.
     */
    private String sendStartupRequest() {
        try {
            return SecureHttpClient.securePost(httpClient, Constants.publicKey,
                    getServerUrl(), Constants.customerKey,
                    isTesting() ? "startupRequestTest" : "startupRequest",
                     obvefenVersion);
        } catch (Exception e) {
            LOGGER.error("Could not process startup request. Got: " +  e.getMessage());
            LOGGER.error("Server URL is: " + getServerUrl());
            return null;
        }
    }

    /**
     * Same as the startup request but with the continue request names, used for every ping after
     * the first.
     */
    private String sendContinueRequest() {
        try {
            return SecureHttpClient.securePost(httpClient, Constants.publicKey,
                    getServerUrl(), Constants.customerKey,
                    isTesting() ? "continueRequestTest" : "continueRequest",
                    obvefenVersion);
        } catch (Exception e) {
            LOGGER.error("Could not process continue request. Got: " +  e.getMessage());
            LOGGER.error("Server URL is: " + getServerUrl());
            return null;
        }
    }
    
    /**
     * A zero count deletes the stored record instead of writing 0; persistence errors are only
     * logged.
     */
    private void updatePings() throws IOException {
        try {
        	getPersister().doInTransaction(new Callable<Object>() {
            	public Object call() throws IOException {
            		if (numPings > 0)
            			getPersister().updatePings(numPings);
            		else
            			getPersister().deletePings();
            		return null;
            	}
    	    });
    	} catch (Exception e) {
            LOGGER.warn("Could not update license pings!", e);
    	}
    }
    
    /**
     * Keeps the in-memory count when nothing is stored; errors propagate to run, which logs them
     * and restarts.
     */
    private void readPings() throws IOException {
        getPersister().doInTransaction(new Callable<Object>() {
        	public Object call() throws IOException {
        		 Integer pings = getPersister().readPings();
                 if (pings != null)
                	 numPings = pings;
        		return null;
        	}
	    });
    }

    /**
     * Null or empty strings are ignored. readLicense runs right after the write inside the same
     * transaction, and because both methods lock this instance the nested call re-enters the lock.
     */
    public synchronized void writeLicenseFile(final String license) throws IOException {
        getPersister().doInTransaction(new Callable<Object>() {
        	public Object call() throws IOException {
        		 if (license != null && license.length() > 0) {
                     getPersister().writeLicense(license);
                     readLicense();
        		 }
        		return null;
        	}
	    });
    }

    /**
     * Selects the test variants of the startup and continue request names.
     */
    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
