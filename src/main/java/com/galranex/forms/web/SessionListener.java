/*
 * Keeps a static registry that maps generated session keys to HTTP sessions, and links child
 * sessions to a parent session. putSession stores a SessionKey under API_KEY_ATTR. Binding that
 * key registers the session in sessionMap through both SessionKey.valueBound and attributeAdded,
 * and sessionDidActivate registers it again after the session is reactivated. getParentUser finds
 * a parent by key and links a child to it, keeping the parent alive while it has children.
 * removeSession, reached from sessionDestroyed, undoes these links and registrations. Both static
 * maps are guarded by one static read-write lock shared by every caller.
 */
package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.galranex.forms.storage.cache.HttpSessionStore;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util.UUIDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionListener implements HttpSessionListener, HttpSessionAttributeListener {

    /**
     * A SessionKey placed under this name is what puts a session into sessionMap; its key string
     * is the value callers later pass to getSession.
     */
    public final static String API_KEY_ATTR = "apikey"; // session attribute name => SessionKey
    public final static String AUTOLOGIN_API_KEY_ATTR = "apikey.autologin";

    /**
     * Set on a child session to the string that found its parent in sessionMap; removeSession
     * reads it back to locate the parent.
     */
    private static final String PARENT_SESSION_ID_ATTRIBUTE = "parent.session";
    
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.SessionListener");
    
    /**
     * The maps below are plain HashMaps shared by all listener instances and static callers, so
     * every access that changes them takes the write lock.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final Lock readLock = readWriteLock.readLock();
    private static final Lock writeLock = readWriteLock.writeLock();
    
    // maps a session key to its session for quick lookups
    private static Map<String, HttpSession> sessionMap = new HashMap<String, HttpSession>();

    // map of child sessions against a parent session
    private static Map<HttpSession, List<HttpSession>> childSessionMap = new HashMap<HttpSession, List<HttpSession>>();
    
    
    /**
     * Returns the parent's current user, or null when the key is null, unknown, or the parent has
     * no readable user; in that last case the parent is also unregistered. The key is looked up in
     * sessionMap, not matched against container session ids. If a distinct child is given and is
     * not yet linked, it is linked and the parent's timeout is made unlimited. childSessionTimeout
     * is in minutes, and zero or less keeps the child's current timeout.
     */
    public static LoadCurrentUserFilter.CurrentUser getParentUser(String parentSessionId, HttpSession childSession, 
                                                                  short childSessionTimeout) {
        
        if (parentSessionId == null) {
            return null;
        }

        // The write lock is needed because the child list and timeouts may change.
        // ReentrantReadWriteLock lets the thread holding it also take the read lock in getSession
        // and the write lock again in removeSession, so those nested calls do not block.
        writeLock.lock();
        try {
            HttpSession parentSession = getSession(parentSessionId);
    
            if (parentSession == null) {
                return null;
            }
            
            LoadCurrentUserFilter.CurrentUser parentUser = getSessionUser(parentSession);
            if (parentUser == null) {
                // A parent whose user cannot be read is dropped from the registry before null is
                // returned.
                removeSession(parentSession);
                return null;
            }
            
            // no val for child session id - skip the rest
            if (childSession == null || childSession == parentSession){
                return parentUser;
            }

            // The list is created lazily and is stored in the map only when a child is actually
            // added.
            List<HttpSession> children = childSessionMap.get(parentSession);
            if (children == null) {
                children = new ArrayList<HttpSession>();
            }

            // A repeat call for a child that is already linked returns the user without touching
            // any timeout or attribute, so the child timeout is applied only on the first link.
            if (!children.contains(childSession)) {
                children.add(childSession);
                childSessionMap.put(parentSession, children);
                /*
                 * While the parent has child sessions it never expires. When the last
                 * child is removed, the parent's timeout is reset to that of the child.
                 */
                parentSession.setMaxInactiveInterval(-1);     // make parent never expire

                LOG.debug("Added child session: " + childSession.getId() +
                         " to parent: " + parentSession.getId() + ". Parent session will never expire");

                // Set parent session id as attribute of child sesson
                String psi = (String)childSession.getAttribute(PARENT_SESSION_ID_ATTRIBUTE);
                if(psi != null && !psi.equals(parentSessionId)){
                    LOG.debug("Overriding: parent.session={} (was {})",
                             parentSessionId, psi);
                }
                assert ((psi == null) || (psi.equals(parentSessionId)));
                // removeSession on the child uses this attribute to find the parent and restore
                // its timeout.
                childSession.setAttribute(PARENT_SESSION_ID_ATTRIBUTE, parentSessionId);
                Utilities.copyEditingFormIdPrefix(parentSession, childSession);

                if (childSessionTimeout > 0) {
                     // Example: 30 minutes becomes 1800 seconds. The short is widened to int
                     // before multiplying, so even 32767 gives 1966020 without overflow.
                     childSession.setMaxInactiveInterval(childSessionTimeout * 60);  // convert to seconds (from mins)
                }

                LOG.debug("Set child session: " + childSession.getId() + " idle timeout (sec) to " +
                         childSession.getMaxInactiveInterval());
            }
            return parentUser;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A session in an invalid state yields null here, the same as a session with no user, so
     * callers treat both cases alike.
     */
    private static LoadCurrentUserFilter.CurrentUser getSessionUser(HttpSession apiSession) {
        try {
            return LoadCurrentUserFilter.CurrentUser.get(apiSession);
        } catch (IllegalStateException e) {
            // session could be in invalid state
            return null;
        }
    }

    /**
     * Returns null for a key that was never registered or has already been removed. The read lock
     * allows concurrent lookups.
     */
    public static HttpSession getSession(String sessionKey) {
        readLock.lock();
        try {
            HttpSession apiSession = sessionMap.get(sessionKey);
            if (apiSession == null) {
                return null; // no session
            }
            return apiSession;
        } finally {
            readLock.unlock();
        }
    }

    public static void putSession(HttpSession session) {
        // Locking on the session stops two concurrent calls from each generating a key for it. A
        // session that already has a key keeps it.
        synchronized (session) {
            SessionKey key = (SessionKey) session.getAttribute(API_KEY_ATTR);
            if (key == null) {
                // Setting the attribute triggers valueBound and attributeAdded, which register the
                // session under the new key.
                session.setAttribute(API_KEY_ATTR, new SessionKey(UUIDGenerator.generateUUID()));
            }
        }
    }

    /**
     * Runs under the write lock. If the session is a child, it is unlinked from its parent and the
     * parent's timeout is restored once no children remain. Form instances are then cleaned up
     * when a subject is present, every key mapping to the session is removed, and the session's
     * own children are unregistered and lose their current user.
     */
    public static void removeSession(HttpSession session) {
        HttpSession parentSession = null;
        String parentSessionId = null;

        writeLock.lock();
        try {
            parentSessionId = (String)session.getAttribute(PARENT_SESSION_ID_ATTRIBUTE);
            if (parentSessionId != null) {
                parentSession = getSession(parentSessionId);
            }

            // parentSession is null when the session has no parent attribute or the parent is
            // already unregistered, and then no timeout is changed.
            if (parentSession != null) {
                // If the parent session is the same as session, don't touch its
                // expiry timeout; any child sessions expire on their own.
                if (parentSession == session) {
                    List<HttpSession> children = childSessionMap.get(parentSession);
                    if (children != null && !children.isEmpty()) {
                        LOG.warn("Parent session: " + parentSession.getId() +
                                " is expiring. But child sessions not expired: " + children.toString());
                    }
                } else {
                    List<HttpSession> children = childSessionMap.get(parentSession);
                    if (children != null) {
                        if (children.remove(session)) {
                            LOG.debug("Removed child session: " + session.getId() +
                                    " from parent: " + parentSession.getId());
                        } else {
                            LOG.warn("Child session: " + session.getId() +
                                    " expired. But was not found in parent session: " + parentSession.getId());
                        }
                    }

                    // reset the expiration of the parent to match child's expiration
                    // only if no further children sessions exist.
                    if (children == null || children.isEmpty()) {
                        // The parent takes the departing child's timeout. For example, a child at
                        // 1800 seconds moves the parent from -1 (never expire) back to 1800.
                        parentSession.setMaxInactiveInterval(session.getMaxInactiveInterval());
                        LOG.debug("Reset parent session: " + parentSession.getId() +
                                " expiration (sec) to: " + parentSession.getMaxInactiveInterval());
                    }
                }
            }
            
            Subject subject = (Subject)session.getAttribute("auth.subject");
            if (subject != null) {
                SessionFormsListener.cleanupInstances(session, subject);
            }

            // bruteforce approach of searching by value
            Iterator<String> iterator = new HashSet<String>(sessionMap.keySet()).iterator();
            while (iterator.hasNext()) {
                String apikey = iterator.next();
                if (sessionMap.get(apikey) == session) {
                    sessionMap.remove(apikey);
                    LOG.debug("Removed session: {}", session.getId());
                }
            }
    
            // expire children sessions
            List<HttpSession> children = childSessionMap.remove(session);
            if (children != null) {
                ListIterator<HttpSession> childIterator = children.listIterator();
                while (childIterator.hasNext()) {
                    HttpSession child = childIterator.next();
                    // This is null for a child that has no SessionKey.
                    String childKey = getSessionKey(child);
                    // remove the child session key from the session key map
                    sessionMap.remove(childKey);
                    
                    LOG.debug("Removed child session: {}", child);
                    
                    // remove any security stuff from the child session
                    try {
                        // Clearing the child's user means a later getSessionUser on it yields
                        // null.
                        LoadCurrentUserFilter.CurrentUser.remove(child);
                    } catch (Exception e) {
                        // ignore errors. can happen if child already invalidated
                    }
                    
                    // remove the child session from our map
                    childIterator.remove();
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sessions get a random value under csrf_secret_key at creation. No SessionKey is created
     * here; that happens only through putSession.
     */
    public void sessionCreated(HttpSessionEvent e) {

        // create csrf secret key on a new session
        String secretKey = UUIDGenerator.generateRandomUUID();
        e.getSession().setAttribute("csrf_secret_key", secretKey);
    }

    public void sessionDestroyed(HttpSessionEvent e) {
        // Unregistration runs while the session is still readable inside the destroy callback.
        removeSession(e.getSession());
        LOG.debug("Session " + e.getSession().getId() + " destroyed");
    }

    /*
     * registers the session under its key when a SessionKey is added as the api key attribute
     */
    public void attributeAdded(HttpSessionBindingEvent event) {
        // Only a non-null value under API_KEY_ATTR registers the session, and the cast requires
        // that value to be a SessionKey. SessionKey.valueBound performs the same put, so the
        // second put just overwrites the entry with the same session.
        if (API_KEY_ATTR.equals(event.getName()) && event.getValue() != null) {
            LOG.debug("Parent session added: value={}, session={}", 
                     event.getValue(), event.getSession().getId());
            writeLock.lock();
            try {
                SessionKey newKey = (SessionKey) event.getValue();
                sessionMap.put(newKey.getKey(), event.getSession());
            } 
            finally {
                writeLock.unlock();
            }
            return;
        }
    }

    /**
     * Replacing or removing the key attribute does not touch sessionMap, so the old key stays
     * mapped until removeSession runs for the session.
     */
    public void attributeReplaced(HttpSessionBindingEvent event) {
    }

    public void attributeRemoved(HttpSessionBindingEvent event) {
    }

    /**
     * Builds a readable dump under the read lock: one line per registered key with its session id,
     * followed by the ids of any children linked to that session.
     */
    public static String getSnapshot() {
        readLock.lock();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("sessionMap (size=" + sessionMap.size() + "):\n");
            for (Map.Entry<String, HttpSession> e : sessionMap.entrySet()) {
                sb.append("\tsession key=").append(e.getKey()).append(" => sessionId=")
                .append(e.getValue().getId()).append("\n");
                List<HttpSession> childSessions = childSessionMap.get(e.getValue());
                if (childSessions != null) {
                    sb.append("\t\tchildSessions: [");
                    for (HttpSession child : childSessions) {
                        sb.append(child.getId()).append(" ");
                    }
                    sb.append("]\n");
                }
            }
    
            return sb.toString();        
        } finally {
            readLock.unlock();
        }
    }
    
    public static int size() {
        // This counts keys, not distinct sessions.
        return sessionMap.size();
    }

    // returns the key stored in the session's api key attribute, or null
    public static String getSessionKey(HttpSession session) {
        if (session != null) {
            SessionKey key = (SessionKey) HttpSessionStore.getAttribute(session, API_KEY_ATTR);
            if (key != null) {
                return key.getKey();
            }
        }
        return null;
    }
    
    // helper class to place in the session and have it added to the session map
    //
    static class SessionKey implements HttpSessionActivationListener, Serializable,HttpSessionBindingListener {
 
        /**
         * Equality and hashCode both depend only on this string.
         */
        private String key;
        
        public SessionKey(String key){
            this.key = key;
        }
        
        public String getKey(){
            return key;
        }
        
        public int hashCode(){
            return key.hashCode();
        }
        
        /**
         * Two keys are equal when both strings are null or both are equal strings. Any object that
         * is not a SessionKey is never equal.
         */
        public boolean equals(Object obj){
            if ((obj != null) && (obj instanceof SessionKey)){
                SessionKey other = (SessionKey)obj;
                if ((other.key) == key){
                    return true;
                }
                if ((key != null) && key.equals(other.key)){
                    return true;
                }
            }
            return false;
        }
        
        /* before passivation - do nothing */
        public void sessionWillPassivate(HttpSessionEvent se){
        }
        
        /* on rehydration - put again in the session map */
        public void sessionDidActivate(HttpSessionEvent se){
            // sessionMap lives only in memory, so an activated session must be registered again
            // under its key.
            if (LOG.isDebugEnabled()) {
                LOG.debug("sessionDidActivate : adding key {} (sessionId={}) to session map (count=" + sessionMap.size() + ")", 
                         key, se.getSession().getId());
            }

            writeLock.lock();
            try {
                // The put replaces any stale entry left for this key.
                sessionMap.put(key, se.getSession());
            }
            finally {
                writeLock.unlock();
            }
        }

        public void valueBound(HttpSessionBindingEvent e) {
            // Add the session to the sessionMap when the SessionKey is added to the session
            if (LOG.isDebugEnabled()) {
                // This fires when the SessionKey is set as a session attribute, for example from
                // putSession.
                LOG.debug("valueBound : adding key {} (sessionId={}) to session map (count=" + sessionMap.size() + ")", 
                         key, e.getSession().getId());
            }

            writeLock.lock();
            try {
                sessionMap.put(key, e.getSession());
            }
            finally {
                writeLock.unlock();
            }
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            // Do nothing here; the map entry is removed when the session is destroyed.
        }
        
        @Override
        public String toString() {
            // The output adds the key to the default Object string so log lines can identify the
            // session key.
            return super.toString() + " [key=" + key + "]";
        }
    }
}
