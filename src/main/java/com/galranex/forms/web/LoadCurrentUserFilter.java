/*
 * Works out which user the rest of the request chain sees. handle takes the user stored in the
 * session, or the tenant's anonymous user. Unless the tenant uses the container security manager,
 * it also tries an api key from the request or from the session's auto-login entry. A user found
 * through the key replaces the request attribute only while the chain runs. Accepted keys go into
 * a session map keyed by resource id, which the static lookups later use to reach the parent
 * session's subject or user. CurrentUser is the session holder: it keeps tenant and user ids and
 * resolves the User lazily.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.ContainerSecurityManager;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.storage.cache.TypedHolder;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ResourceKey;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the current user into the request, replacing it by the user of a valid
 * api key while the rest of the chain is handled.
 */
public class LoadCurrentUserFilter extends Filter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.LoadCurrentUserFilter");
	
    /**
     * Name of the request attribute that holds the effective user; given by whoever builds the
     * filter chain.
     */
    private String currentUserAttribute;

    public LoadCurrentUserFilter(String currentUserAttribute) {
        this.currentUserAttribute = currentUserAttribute;
    }
    
    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The tenant comes from a request attribute set earlier in the chain; getAPIUser reads it
        // again the same way.
        Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
        User currentUser = CurrentUser.getUser(request, ApplicationContainer.getUsers());
        // With no user in the session, the anonymous user is stored there, so later requests find
        // a session user.
        if(currentUser == null) {
        	currentUser = Utilities.getAnonymousUser(t);
            CurrentUser.set(request.getSession(), currentUser);
        }
        
        com.obvefen.security.SecurityManager secManager = SecurityManagerFactory.getSecurityManager(t);
        User apiUser = null;
        // With a container-managed security manager, api keys are never consulted and apiUser
        // stays null.
        if (!(secManager instanceof ContainerSecurityManager)) {
        	apiUser = processApiKey(request);
        }
        
        // An auto-login key saved in the session by an earlier api-key request is mirrored into
        // the request for this one.
        String autoLoginApikey = (String)request.getSession().getAttribute("apikey.autologin");
        if (autoLoginApikey != null) {
        	request.setAttribute("apikey.autologin", autoLoginApikey);
        }

        String apikey = SessionListener.getSessionKey(request.getSession());
     	if (apikey != null) {
            request.setAttribute("apikey", apikey);
    	}
    	// The session user is published before any api user, and its uuid stays under
    	// userSubjectUuid even when an api user takes over below.
    	request.setAttribute(currentUserAttribute, currentUser);
    	request.setAttribute("userSubjectUuid", currentUser.getUuid());
        try {
        	// The api user replaces the attribute only for the downstream chain; the finally block
        	// restores the session user even when the chain throws.
        	if (apiUser != null) {
        		request.setAttribute(currentUserAttribute, apiUser);
        	}
            super.handle(path, request, response);
        } finally {
        	if (apiUser != null) {
        		request.setAttribute(currentUserAttribute, currentUser);
        	}
        }
    }

    /**
     * The apikey parameter takes precedence and may be saved as the auto-login key, while a key
     * taken from the session is not saved again. A missing or empty key gives null.
     */
    private User processApiKey(HttpServletRequest rq) {
    	boolean saveInSession = true;
    	String key = rq.getParameter("apikey");
    	if (key == null) {
    	     key = (String) rq.getSession().getAttribute("apikey.autologin");
    	     saveInSession = false;
    	}
    	if (key != null && key.length() > 0) {
    		String originalKey = key;
    		// Only an exception moves on to the next form of the key: raw, then URL-encoded, then
    		// URL-decoded. A null result (no parent user) is returned at once, with no retry.
    		try {
    			return getAPIUser(rq, saveInSession, key);
    		} catch (Exception e) {
    			//retry with the key URL-encoded
    			try {
					key = URLEncoder.encode(originalKey, "UTF8");
					return getAPIUser(rq, saveInSession, key);
				} catch (Exception e1) {
					//retry with the key URL-decoded
					try {
						key = URLDecoder.decode(originalKey, "UTF8") ;
						return getAPIUser(rq, saveInSession, key);
					} catch (Exception e2 ) {
						LOGGER.warn("Ignoring invalid key: " + key, e);
					}
				}
    		}
    	}
    	return null;
    }

	/**
	 * If the key came from the request parameter and names the auto-login resource, the raw key is
	 * stored in the session. The parent user is then looked up in the session the key points to.
	 */
	private User getAPIUser(HttpServletRequest rq, boolean saveInSession, String key) {
		Tenant t = (Tenant)rq.getAttribute("com.galranex.forms.user.Tenant");
		// If parseKey returns null, the dereference on the next line throws, and processApiKey
		// goes on to its next encoding.
		ResourceKey resourceKey = ResourceKey.parseKey(key);
		if (saveInSession && "auto-login-resource-id".equals(resourceKey.getResourceId())) {							
           rq.getSession().setAttribute("apikey.autologin", key);
		}
		CurrentUser apiUser = SessionListener.getParentUser(resourceKey.getSessionKey(), rq.getSession(), getChildSessionTimeout(t));
		if (apiUser != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found user " + apiUser.getId() + " in sessionId " + rq.getSession().getId() + " for " + rq.getContextPath() + rq.getServletPath() + rq.getPathInfo());
			}
			// this puts api key in session
			addResourceKey(rq, resourceKey);
			AuthUtil.getSubjectApiKey(rq, "auto-login-resource-id");
			return apiUser.get(ApplicationContainer.getUsers());
		}
		return null;
	}
	
	/**
	 * Only a positive tenant timeout is passed on; a tenant timeout of 0, or no tenant, gives -1.
	 */
	private short getChildSessionTimeout(Tenant t) {
		if (t != null && t.getSessionTimeout() > 0) {
			return t.getSessionTimeout();
		}
		return -1;
	}

	/**
	 * Returns a localized message when the apikey parameter points to a session that is gone or
	 * belongs to another subject. Returns null for no key, an empty key, a matching subject or an
	 * unparsable key. It retries only with the URL-encoded key.
	 */
	public static String apiKeyMismatchMessage(HttpServletRequest rq, Subject subject) {
	   	String key = rq.getParameter("apikey");
	   	if (key == null) {
	         return null;
	    }
    	if (key.length() > 0) {
    		String locale = rq.getParameter("locale");
    		try {
    			//check if the key belongs to the current subject
    			return checkTheSubject(subject, key, locale);
    		} catch (Exception e) {
    			//retry with the key URL-encoded
    			try {
					key = URLEncoder.encode(key, "UTF8");
					return checkTheSubject(subject, key, locale);
				} catch (Exception e1) {
					LOGGER.warn("Ignoring invalid key: " + key + ": " + e.getMessage());
				}
    		}
		}
    	return null;
    }
	
	private static String checkTheSubject(Subject subject, String key, String locale) {
		ResourceKey resourceKey = ResourceKey.parseKey(key);
		if (resourceKey == null) {
			LOGGER.warn("Ignoring invalid key: " + key);
			return null;
		}
		HttpSession parentSession = SessionListener.getSession(resourceKey.getSessionKey());
		if (parentSession == null) {
			return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206706));
		}
		Subject parentSubject = (Subject)parentSession.getAttribute("auth.subject");
		// The subjects match if they are the same object or equal; two null subjects also count as
		// a match.
		if (parentSubject != subject && (parentSubject == null || !parentSubject.equals(subject))) {
			// The mismatch text ends with the subject id, plus "@" and the tenant id unless the
			// tenant id is "d": subject u1 in tenant t2 gives "...u1@t2".
			return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206707)) + 
					subject.getId() + ("d".equals(subject.getTenantId()) ? "" : "@" + subject.getTenantId());
		}
		return null;
	}
	
	/**
	 * The map is keyed by resource id, so a different key for the same resource replaces the old
	 * entry. A new map is created if the session has none, and it is stored only when the key was
	 * not already present.
	 */
	private void addResourceKey(HttpServletRequest request, ResourceKey apiKey) {
		Map<String, ResourceKey> keys = (Map<String, ResourceKey>)request.getSession().getAttribute(ResourceKey.ATTRIBUTE_NAME);
		if (keys == null) {
			keys = new ConcurrentHashMap<String, ResourceKey>();
		}
		if (!keys.containsValue(apiKey)) {
			keys.put(apiKey.getResourceId(), apiKey);
			request.getSession().setAttribute(ResourceKey.ATTRIBUTE_NAME, keys);
		}		
	}
	
	/**
	 * Does nothing without a resource id or an existing session, and never creates a session. The
	 * attribute is set again after the removal.
	 */
	private static void removeResourceKey(HttpServletRequest rq, String rsId) {
		if (rsId == null) {
			return;
		}
		HttpSession session = rq.getSession(false);
		if (session == null) {
            return;
        }
		Map<String, ResourceKey> keys = (Map<String, ResourceKey>)session.getAttribute(ResourceKey.ATTRIBUTE_NAME);
		if (keys != null) {
			keys.remove(rsId);
			rq.getSession().setAttribute(ResourceKey.ATTRIBUTE_NAME, keys);
		}
	}
	
	/**
	 * Uses getSession(false), so it returns null instead of creating a session when there is none.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, ResourceKey> getResourceKeys(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
            return null;
        }
		Map<String, ResourceKey> keys = (Map<String, ResourceKey>)session.getAttribute(ResourceKey.ATTRIBUTE_NAME);
		if (keys == null) {
			return null;
		}
		return keys;		
	}
	
	/**
	 * A parent session without a subject makes the key stale, so it is removed from the map before
	 * returning null.
	 */
	public static Subject getSubject(HttpServletRequest request, Object resource) {
		ResourceKey key = getResourceKey(request, resource);
		if (key == null) {
			return null;
		}
		HttpSession  parentSession = SessionListener.getSession(key.getSessionKey());
		if (parentSession == null) {
			return null;
		}
		Subject subject = (Subject)parentSession.getAttribute("auth.subject");
		if (subject == null) {
			removeResourceKey(request, key.getResourceId());
			return null;
		}
		return subject;
	}
	
    /**
     * A holder that is missing or has no resolved User also drops the key. This includes a holder
     * restored by readExternal that has not yet run get.
     */
    public static User getCurrentUser(HttpServletRequest request, Object resource) {
		ResourceKey key = getResourceKey(request, resource);
		if (key == null) {
			return null;
		}
		HttpSession  parentSession = SessionListener.getSession(key.getSessionKey());
		if (parentSession == null) {
			return null;
		}
		CurrentUser cu = CurrentUser.get(parentSession);
		if (cu == null || cu.isNull()) {
			removeResourceKey(request, key.getResourceId());
			return null;
		}
		return cu.get(ApplicationContainer.getUsers());
	}

	/**
	 * An auto-login key, if present, beats every resource-specific key. For an Instance with id f1
	 * of type T and the map {T→k}, the lookup misses f1 and then returns k through the type id.
	 * Unsupported resource kinds give null.
	 */
	protected static ResourceKey getResourceKey(HttpServletRequest rq, Object resource ) {
		Map<String, ResourceKey> keys = LoadCurrentUserFilter.getResourceKeys(rq);
		if (keys == null) {
			return null;
		}		
		ResourceKey key = keys.get("auto-login-resource-id");
		if (key != null) {
			return key;
		}
		if (resource instanceof Type) {
			key = keys.get(((Type)resource).getId());
		} else if (resource instanceof Instance) {
			Instance f = (Instance)resource;
			key = keys.get(f.getId());
			if(key == null && f.getType() != null) {
				key = keys.get(f.getType().getId());
			}
		} else if (resource instanceof String && "auto-login-resource-id".equals(resource)) {
			key = keys.get(resource);
		} else if (resource instanceof TypedHolder) {
			String typeId = ((TypedHolder)resource).getTypeId();
			if (typeId != null) {
				key = keys.get(typeId);
			}
		} else {
			return null;
		}
		return key;
	}


	/**
	 * Holds the session's user: only tenant and user ids are serialized, and the transient User is
	 * resolved again on the first get after deserialization.
	 */
	public static class CurrentUser implements Externalizable {

    	/**
    	 * Written in place of a null id; readExternal turns any empty string back into null, so an
    	 * empty id reads back as null.
    	 */
    	private static final String NULL_STRING = ""; // null placeholder
		private static final String CURRENTUSER_ATTRIBUTE = "session-currentUser";
		private transient User user;
    	private String tenantId;
    	private String userId;

        /**
         * Uses getSession(false), so it never creates a session; returns null when there is no
         * session or no holder.
         */
        public final static User getUser(HttpServletRequest req, Users users) {
            if(req != null)
                return getUser(req.getSession(false), users);
            return null;
        }

    	public final static User getUser(HttpSession session, Users users) {
    		CurrentUser currentUser = get(session);
    		if(currentUser != null){
    			return currentUser.get(users);
    		}
    		return null;
    	}
        
        /**
         * Stores a new holder only when the stored tenant or user id differs, or either is null.
         * Calling it again with the same user keeps the existing holder and its already resolved
         * User.
         */
        public static void set(HttpSession session, User currentUser) {
        	if (session != null) { 
        		CurrentUser cu = (CurrentUser)session.getAttribute(CURRENTUSER_ATTRIBUTE);
        		String tId = (currentUser.getTenant() != null ? currentUser.getTenant().getId() : null);
        		if(cu == null || cu.getTenantId() == null || !cu.getTenantId().equals(tId)  
        				|| cu.getUserId() == null || !cu.getUserId().equals(currentUser.getId())) {
        			session.setAttribute(CURRENTUSER_ATTRIBUTE, new CurrentUser(currentUser));
        		}
        	}
        }

        public final static CurrentUser get(HttpServletRequest req) {
            if(req != null)
                return get(req.getSession(false));
            return null;
        }

        public final static CurrentUser get(HttpSession session) {
            if(session != null)
                return (CurrentUser) session.getAttribute(CURRENTUSER_ATTRIBUTE);
            return null;
        }

        public final static void remove(HttpServletRequest req) {
            if(req != null)
                remove(req.getSession(false));
        }
       
        public final static void remove(HttpSession session) {
            if(session != null)
                session.removeAttribute(CURRENTUSER_ATTRIBUTE);
        }

        /**
         * Externalizable needs a public no-arg constructor to rebuild the object when it is
         * deserialized.
         */
        public CurrentUser() {
        }
        
        private CurrentUser(User user) {
        	this.user = user;
        	this.tenantId = user.getTenant().getId();
        	this.userId = user.getId();
        }


    	/**
    	 * User u1 in tenant t2 gives "u1@t2"; a null part prints as "null".
    	 */
    	public final String getId() {
        	return getUserId() + '@' + getTenantId();
        }

        public final String getTenantId() {
            return tenantId;
        }

        public final String getUserId() {
            return userId;
        }
        
        /**
         * True until get has resolved the User, including right after deserialization.
         */
        public final boolean isNull() {
        	return this.user == null;
        }
        
        /**
         * Resolves the user once under the instance lock and then caches it. An unknown user falls
         * back to the tenant's anonymous user, which is given the stored user id.
         */
        public final User get(Users users) {
            User user = this.user;
            if (user == null) {
                synchronized (this) {
                    user = this.user;
                    if (user == null) {

                        LOGGER.info("Resolving currentUser {}@{} ...", getUserId(), getTenantId());

                        Tenant t = UserUtil.getTenant(getTenantId());
                        user = users.getUser(t, getUserId());
						if (user == null) {
							user = Utilities.getAnonymousUser(t);
							if (getUserId() != null) {
								user.setId(getUserId());
							}
						}

                        this.user = user;
                    }
                }
            }
            return user;
        }

        @Override
        public final String toString() {
            return super.toString() + "[" + getUserId() + '@' + getTenantId() + "] - " + user;
        }
        
        /**
         * Reads tenant then user, the same order writeExternal writes them; an empty string
         * becomes null.
         */
        @Override
        public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        	this.tenantId = in.readUTF();
        	if(this.tenantId != null) {
        		if(this.tenantId.length() == 0)
        			this.tenantId = null;
        	}
        	this.userId = in.readUTF();
        	if(this.userId != null) {
        		if(this.userId.length() == 0)
        			this.userId = null;
        	}        	
        }
        
        @Override
        public final void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(getTenantId() != null ? getTenantId() : NULL_STRING);
			out.writeUTF(getUserId() != null ? getUserId() : NULL_STRING);
        }
    }
}
