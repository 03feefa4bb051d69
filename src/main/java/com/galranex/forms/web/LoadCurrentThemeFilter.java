/*
 * Works out the theme, color scheme and script URL for a request and stores them as request
 * attributes before the request goes on down the chain. handle takes the first context object it
 * finds on the request (flow type, flow, form type, form, space, or none) and passes it to
 * setCurrentThemeAndColorScheme. For flow and form instances, a theme or color scheme already held
 * in the instance's ConfigurationAdapter wins. Otherwise themes come from the `_themeId`
 * parameter, the saved theme, the application or the global user. Color schemes follow a similar
 * chain that ends in a cached scheme named "Blue". Ids joined with "!" name a theme or scheme held
 * by a given tenant user or application; getStyleId builds them and findStyleById reads them back.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.space.Space;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.FN;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadCurrentThemeFilter extends Filter {
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.LoadCurrentThemeFilter");
    
    /**
     * Accepts either a plain theme id or name, or a compound "theme!user!tenant" or
     * "theme!app!user!tenant" id.
     */
    public static final String THEMEID_PARAMETER = "_themeId";
    public static final String THEME_ATTRIBUTE = "theme";
    public static final String THEMEURL_ATTRIBUTE = "themeBaseUrl";
    public static final String FORM_THEMEURL_ATTRIBUTE = "formThemeBaseUrl";

    public static final String STYLE_ID_PARAMETER = "_styleId";
    public static final String FORM_STYLE_ATTRIBUTE = "formStyle";
    public static final String FORM_STYLE_ID_ATTRIBUTE = "formStyleId";
    public static final String FORM_STYLE_URL_ATTRIBUTE = "formStyleBaseUrl";
    
    public static final String FORM_SCRIPT_URL_ATTRIBUTE = "formScriptUrl";

    /**
     * Expects user, its tenant, app and form to be non-null. For tenant t1, user uuid u9, app a2
     * and form type f5 with no flow, the result is "/tn/t1/u/u9/app/a2/formtype/f5". When the form
     * belongs to a flow of type ft3, "/flowtype/ft3" is inserted before "/formtype".
     */
    public static final void setAssetsBaseUrl(HttpServletRequest request, User user, Application app, Form form) {
    	ConfigurationAdapter ca = ConfigurationAdapter.get(form);
    	if(ca.getFlow() != null) {
    		request.setAttribute("assetsBaseUrl", 
    				"/tn/"+user.getTenant().getId()+
    				"/u/"+user.getUuid()+ 
    				"/app/"+ app.getId()+
        			"/flowtype/" + ca.getFlow().getType().getId()+
    				"/formtype/" + form.getType().getId());
    	} else {
    		request.setAttribute("assetsBaseUrl", 
    				"/tn/"+user.getTenant().getId()+
    				"/u/"+user.getUuid()+ 
    				"/app/"+ app.getId()+
        			"/formtype/" + form.getType().getId());
    	}
    }
    
	/**
	 * The checks run in a fixed order and the first non-null attribute wins. Only the flow and
	 * form instances pass their ConfigurationAdapter, so only they can reuse or cache a
	 * per-instance theme and color scheme.
	 */
	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		// A flow type takes priority over a flow instance, so when both are present the instance's
		// configuration is not consulted.
		FlowType flt = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");
		if(flt != null) {
			setCurrentThemeAndColorScheme(path, request, response, flt, null);
			return;
		} 
	
		Flow fl = (Flow)request.getAttribute("flow");
		if(fl != null) {
			ConfigurationAdapter fc = ConfigurationAdapter.get(fl);
			setCurrentThemeAndColorScheme(path, request, response, fl.getType(), fc);
			return;
		} 
		
		FormType ft = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
		if(ft != null) {
			setCurrentThemeAndColorScheme(path, request, response, ft, null);
			return;
		}
		
		Form form = (Form)request.getAttribute("form");
		if(form != null) {
			ConfigurationAdapter fc = ConfigurationAdapter.get(form);
			setCurrentThemeAndColorScheme(path, request, response, form.getType(), fc);
			return;
		}

		Space space = (Space) request.getAttribute("com.galranex.forms.space.Space");
		if(space != null) {
			setCurrentThemeAndColorScheme(path, request, response, space, null);
			return;
		}

		// With no context object, only the parameter, the application or the global default can
		// supply the theme.
		setCurrentThemeAndColorScheme(path, request, response, null, null);
	}
	
	private void setCurrentThemeAndColorScheme(String path, HttpServletRequest request, HttpServletResponse response, EObject eo, ConfigurationAdapter fc)
			throws ServletException, IOException {
		User globalUser = ApplicationContainer.getGlobalUser();
		Tenant tn = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
		User tenantAdminUser = (User) request.getAttribute("tenantAdminUser");
		User user = (User) request.getAttribute("com.galranex.forms.user.User");
		Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");

		
		//-----------------------------------------------------------------------------------------
		// Theme
		//-----------------------------------------------------------------------------------------
		Theme theme = null;
		// The theme is resolved at most once per instance. When the adapter has none yet, the
		// result is stored in it, so later requests for the same instance ignore `_themeId`.
		if(fc == null || fc.getTheme() == null)	{
			
			theme = getCurrentTheme(tn, globalUser, user, app, eo, request.getParameter(THEMEID_PARAMETER));
			if(fc != null) {
				fc.setTheme(theme);
			}
			
		} else {
			theme = fc.getTheme();
		}
		
		request.setAttribute(THEME_ATTRIBUTE, theme);
		request.setAttribute(THEMEURL_ATTRIBUTE, ThemeResource.getThemeBaseUrl(request, theme));

		// The form theme is resolved separately from the page theme. It ignores both `_themeId`
		// and the instance configuration.
		if(eo instanceof FormType || eo instanceof FlowType) {
			Theme formTheme = getFormTheme(eo, app);
			if (formTheme != null) {
				request.setAttribute(FORM_THEMEURL_ATTRIBUTE, ThemeResource.getThemeBaseUrl(request, formTheme));
			}
		}
		
		//-----------------------------------------------------------------------------------------
		// Color-Scheme
		//-----------------------------------------------------------------------------------------
		String styleId = request.getParameter(STYLE_ID_PARAMETER);
		if (styleId != null && styleId.length() > 0) {
			ColorScheme formColorScheme = findStyleById(user, tenantAdminUser, globalUser, styleId);
			if (formColorScheme != null) {
				request.setAttribute(FORM_STYLE_ATTRIBUTE, formColorScheme);
				request.setAttribute(FORM_STYLE_ID_ATTRIBUTE, getStyleId(formColorScheme));
				request.setAttribute(FORM_STYLE_URL_ATTRIBUTE, ColorSchemeResource.getColorSchemeBaseUrl(request, formColorScheme));
			} else {
				setDefaultColorScheme(request, globalUser);
			}
		} else if(fc != null && fc.getColorScheme() != null) {
			request.setAttribute(FORM_STYLE_ATTRIBUTE, fc.getColorScheme());
			request.setAttribute(FORM_STYLE_ID_ATTRIBUTE, getStyleId(fc.getColorScheme()));
			request.setAttribute(FORM_STYLE_URL_ATTRIBUTE, ColorSchemeResource.getColorSchemeBaseUrl(request, fc.getColorScheme()));
		} else if (eo instanceof FormType || eo instanceof FlowType || eo instanceof Space) {
				ColorScheme formColorScheme = getSavedColorScheme(eo, user, tenantAdminUser, globalUser);	
				if (formColorScheme != null) {
					request.setAttribute(FORM_STYLE_ATTRIBUTE, formColorScheme);
					request.setAttribute(FORM_STYLE_ID_ATTRIBUTE, getStyleId(formColorScheme));
					request.setAttribute(FORM_STYLE_URL_ATTRIBUTE, ColorSchemeResource.getColorSchemeBaseUrl(request, formColorScheme));
				} else {
					// The application stores its color scheme as an id string, which is resolved
					// the same way as `_styleId`.
					if (app != null && app.getColorScheme() != null && app.getColorScheme().length() > 0) {
						ColorScheme appColorScheme = findStyleById(user, tenantAdminUser, globalUser, app.getColorScheme());
						if (appColorScheme != null) {
							request.setAttribute(FORM_STYLE_ATTRIBUTE, appColorScheme);
							request.setAttribute(FORM_STYLE_ID_ATTRIBUTE, getStyleId(appColorScheme));
							request.setAttribute(FORM_STYLE_URL_ATTRIBUTE, ColorSchemeResource.getColorSchemeBaseUrl(request, appColorScheme));
						} else {
							setDefaultColorScheme(request, globalUser);					
						}
					} else {
						setDefaultColorScheme(request, globalUser);					
					}
				}
				
			} else {		
				setDefaultColorScheme(request, globalUser);
			}
		
		//-----------------------------------------------------------------------------------------
		// Script
		//-----------------------------------------------------------------------------------------
		if(app != null && app.getScript() != null && app.getScript().length() > 0) {
			request.setAttribute(FORM_SCRIPT_URL_ATTRIBUTE, ScriptResource.getScriptUrl(request));
		}
		
		// The chain continues only after all attributes are set, so downstream handlers can read
		// them.
		super.handle(path, request, response);
	}

	/**
	 * Lazily cached across all requests as the first global-user scheme named "Blue". If there is
	 * none, the field stays null and the search runs again on each call.
	 */
	private static ColorScheme defaultColorScheme = null;
	public static ColorScheme getDefaultColorScheme() {
		if (defaultColorScheme == null) {
			User globalUser = ApplicationContainer.getGlobalUser();
			for(ColorScheme cs : globalUser.getColorSchemes()) {
				if ("Blue".equals(cs.getName())) {
					defaultColorScheme = cs;
					break;
				}
			}
		}
		return defaultColorScheme;
	}

	/**
	 * Does nothing when no default scheme exists, which leaves the form style attributes unset.
	 */
	private void setDefaultColorScheme(HttpServletRequest request, User globalUser) {
		ColorScheme cs = getDefaultColorScheme();
		if (cs == null) {
			return;
		}
		request.setAttribute(FORM_STYLE_ATTRIBUTE, cs);
		request.setAttribute(FORM_STYLE_ID_ATTRIBUTE, getStyleId(cs));
		request.setAttribute(FORM_STYLE_URL_ATTRIBUTE, ColorSchemeResource.getColorSchemeBaseUrl(request, cs));
	}

	/**
	 * A saved theme that exists but is disabled blocks the application fallback. getSavedTheme
	 * returns it, the app branch is skipped because formTheme is non-null, it is then nulled as
	 * disabled, and the global user's first theme is used.
	 */
	public static Theme getFormTheme(EObject eo, Application app) {
		Theme formTheme = getSavedTheme(eo);
		
		if (formTheme == null && app != null) {	
			formTheme = app.getTheme();
		}
		
		if (formTheme != null && !formTheme.isEnabled()) {
			formTheme = null;
		}
		
		if (formTheme == null) {
			User globalUser = ApplicationContainer.getGlobalUser();
			formTheme = globalUser.getThemes().get(0);
		}
		return formTheme;
	}
	
	/**
	 * Passes a null tenant to the full overload.
	 */
	public static Theme getCurrentTheme(User globalUser, User user, Application app, EObject eo, String themeId) {
		return getCurrentTheme(null, globalUser, user, app, eo, themeId);
	}
	
	/**
	 * Only themes held by the global user, either directly or through an application it owns, are
	 * accepted. For example, "dark!u7!t1" resolving to a theme held by user u7 logs a warning and
	 * yields the default theme. The owner is compared by reference.
	 */
	public static Theme getCurrentTheme(Tenant tn, User globalUser, User user, Application app, EObject eo, String themeId) {
		
		Theme theme = _getCurrentTheme(tn, globalUser, user, app, eo, themeId);
		
		if(theme != null) {
			EObject parent = theme.eContainer();
			User owner = null;
			if(parent instanceof Application) {
				owner = ((Application)parent).getOwner();
			} else if (parent instanceof User) {
				owner = (User)parent;
			}
			if(owner != ApplicationContainer.getGlobalUser()) {
				LOG.warn("Ignoring invalid theme referenced by id {} in {}", themeId, eo);
				return getDefaultTheme();
			}
		}
		
		return theme;
	}
	
	/**
	 * Returns early at the first match; the parameter, saved theme and application are tried in
	 * that order.
	 */
	private static Theme _getCurrentTheme(Tenant tn, User globalUser, User user, Application app, EObject eo, String themeId) {
		Theme theme;		

		if(themeId != null && themeId.length() > 0) {
			
			// A three-part id is theme!user!tenant and a four-part id is theme!app!user!tenant.
			// Any other part count, an unknown user or application, or no enabled match returns
			// the default theme without trying the plain lookups below. String.split drops
			// trailing empty parts, so "a!b!c!" counts as three parts.
			if(themeId.contains("!")) {
				boolean validId = false;
				String theThemeId  = null;
				String theUserId   = null;
				String theAppId    = null;
				String theTenantId = null;
				
				String[] ids = themeId.split("!");
				if(ids.length == 3) {
					theThemeId = ids[0];
					theUserId = ids[1];
					theTenantId = ids[2];
					validId = true;
				} else if(ids.length == 4) {
					theThemeId = ids[0];
					theAppId = ids[1];
					theUserId = ids[2];
					theTenantId = ids[3];
					validId = true;
				}
				if(validId) {
					// The tenant argument is replaced by the tenant named in the id.
					tn = UserUtil.getTenant(theTenantId);
					User tUser = ApplicationContainer.getUsers().getUser(tn, theUserId);
					if(tUser != null) {
						if(theAppId == null) {
							for(Iterator<Theme> i = tUser.getThemes().iterator(); i.hasNext();) {
								Theme current = i.next();
								if(current != null
										&& (theThemeId.equals(current.getId()) || theThemeId.equals(current.getName()))
										&& current.isEnabled()) {
									return current;									
								}
							}							
						} else {
							Application tApp = tUser.getApplication(theAppId);
							if(tApp != null) {
								for(Iterator<Theme> i = tApp.getThemes().iterator(); i.hasNext();) {
									Theme current = i.next();
									if(current != null
											&& (theThemeId.equals(current.getId()) || theThemeId.equals(current.getName()))
											&& current.isEnabled()) {
										return current;									
									}
								}							
							}
						}
					}
				}
				return getDefaultTheme();
			}
			
			
			// A plain id or name is searched in the application, then the user, then the global
			// user, and only enabled themes match. If nothing matches, the code falls through as
			// if no parameter had been given.
			if(app != null) {
				for(Iterator<Theme> i = app.getThemes().iterator(); i.hasNext();) {
					Theme current = i.next();
					if(current != null
							&& (themeId.equals(current.getId()) || themeId.equals(current.getName()))
							&& current.isEnabled()) {
						return current;									
					}
				}				
			}
			if(user != null) {
				for(Iterator<Theme> i = user.getThemes().iterator(); i.hasNext();) {
					Theme current = i.next();
					if(current != null
							&& (themeId.equals(current.getId()) || themeId.equals(current.getName()))
							&& current.isEnabled()) {
						return current;									
					}
				}				
			}
			for(Iterator<Theme> i = globalUser.getThemes().iterator(); i.hasNext();) {
				Theme current = i.next();
				if(current != null
						&& (themeId.equals(current.getId()) || themeId.equals(current.getName()))
						&& current.isEnabled()) {
					return current;									
				}
			}				
		}
		
		theme = null;
		if(eo != null) {
			theme = getSavedTheme(eo);
			
			if(theme != null && theme.isEnabled()) {
				return theme;
			}
		}
		
		if(app != null) {
			theme = app.getTheme();
			
			// The application's theme is accepted as is only when it is resolved, contained by
			// this same application and enabled.
			if(theme != null && !theme.eIsProxy() && theme.eContainer() != null && theme.eContainer().equals(app) && theme.isEnabled()) {
				return theme;
			}
			
			// A missing theme, an unresolved proxy, or an orphaned theme is replaced by the global
			// user's first theme and written back to the application. Orphaned means no owner and
			// no container, or an owner without a tenant. That way later requests find the
			// replacement.
			if(theme == null || theme.eIsProxy() || (theme.getOwner() == null ? theme.eContainer() == null : theme.getOwner().getTenant() == null)) {
				theme = globalUser.getThemes().get(0);
				app.setTheme(theme);
			}
			
			// A disabled theme is swapped for the global first theme for this call only, without
			// writing it back to the application.
			if(!theme.isEnabled()) {
				theme = globalUser.getThemes().get(0);				
			}
			return theme;
		}

		return getDefaultTheme();
	}
	
	/**
	 * Returns null rather than throwing when the global user has no themes.
	 */
	public static Theme getDefaultTheme() {
		List<Theme> themes = ApplicationContainer.getGlobalUser().getThemes();
		if (!themes.isEmpty()) {
			return themes.get(0);
		}
		return null;
	}
	
	/**
	 * Changes the model as a side effect: a saved theme with neither container nor owner is
	 * cleared from the form or flow type. For a space, only a missing owner counts, and a
	 * container alone is not enough.
	 */
	private static Theme getSavedTheme(EObject eo) {
		if(eo instanceof FormType) {
			FormType ft = (FormType)eo;
			if(ft != null && ft.getTheme() != null) {
				if(ft.getTheme().eContainer() != null || ft.getTheme().getOwner() != null) {
					return ft.getTheme();
				} else {
					ft.setTheme(null);
				}
			}
		}
		if(eo instanceof FlowType) {
			FlowType ft = (FlowType)eo;
			if(ft != null && ft.getTheme() != null) {
				if(ft.getTheme().eContainer() != null || ft.getTheme().getOwner() != null) {
					return ft.getTheme();
				} else {
					ft.setTheme(null);
				}
			}
		}
		
		if(eo instanceof Space) {
			Space s = (Space) eo;
			if(s != null && s.getTheme() != null) {
				if(s.getTheme().getOwner() != null) {
					return s.getTheme();
				} else {
					s.setTheme(null);
				}
			}
		}
		return null;
	}

	/**
	 * A stored scheme id that no longer resolves is cleared only when the current user is neither
	 * the tenant admin nor the global user. Lookups made under those accounts therefore never
	 * erase a type's or space's setting.
	 */
	private static ColorScheme getSavedColorScheme(EObject eo, 
			User user, User tenantAdminUser, User globalUser) {
		if(eo instanceof FormType) {
			FormType ft = (FormType)eo;
			if (ft != null && ft.getStyle().getColorScheme() != null && ft.getStyle().getColorScheme().length() > 0) {
				String csId = ft.getStyle().getColorScheme();
				ColorScheme cs = findStyleById(user, tenantAdminUser, globalUser, csId);
				if (cs != null) {
					return cs;
				} else if (user != null && !user.equals(tenantAdminUser) && !user.equals(globalUser)) {
					ft.getStyle().setColorScheme(null);
				}
			}
		}
		if(eo instanceof FlowType) {
			FlowType ft = (FlowType)eo;
			if (ft != null && ft.getStyle() != null && 
					ft.getStyle().getColorScheme() != null && ft.getStyle().getColorScheme().length() > 0) {
				String csName = ft.getStyle().getColorScheme();
				ColorScheme cs = findStyleById(user, tenantAdminUser, globalUser, csName);
				if (cs != null) {
					return cs;
				} else if (user != null && !user.equals(tenantAdminUser) && !user.equals(globalUser)) {
					ft.getStyle().setColorScheme(null);
				}
			}
		}
		if(eo instanceof Space) {
			Space s = (Space)eo;
			if (s != null && s.getStyle().getColorScheme() != null && 
					s.getStyle().getColorScheme().length() > 0) {
				String csName = s.getStyle().getColorScheme();
				ColorScheme cs = findStyleById(user, tenantAdminUser, globalUser, csName);
				if (cs != null) {
					return cs;
				} else if (user != null && !user.equals(tenantAdminUser) && !user.equals(globalUser)) {
					s.getStyle().setColorScheme(null);
				}
			}
		}
		return null;
	}

	/**
	 * Passes the scheme id, owner id and tenant id, or for an application-held scheme the scheme
	 * id, application id, owner id and tenant id, to FN.join with "!". findStyleById reads three-
	 * and four-part ids with the fields in these same orders. An empty string is returned when
	 * there is neither owner nor container, and findStyleById maps that to null.
	 */
	public static String getStyleId(ColorScheme colorScheme) {
		if(colorScheme.getOwner() != null) {
			return FN.join(new String[]{colorScheme.getId(), 
										colorScheme.getOwner().getId(),
										colorScheme.getOwner().getTenant().getId()},"!");
		} 
		Application app = (Application)colorScheme.eContainer();
		if(app != null) {
			return FN.join(new String[]{colorScheme.getId(), app.getId(),
										app.getOwner().getId(),
										app.getOwner().getTenant().getId()},"!");
		}
		return "";
	}

	/**
	 * Unlike the theme lookup, this does not check whether a scheme is enabled. A null or empty id
	 * returns null.
	 */
	public static ColorScheme findStyleById(User user,
			User tenantAdminUser, User globalUser,
			String csId) {
		if(csId == null || csId.length() == 0) {
			return null;
		}
		
		// A compound id is searched only in the named tenant user's or application's schemes,
		// matching id or name. A failed match returns null with no plain fallback.
		if(csId.contains("!")) {

			boolean validId = false;
			String theStyleId  = null;
			String theUserId   = null;
			String theAppId    = null;
			String theTenantId = null;
			
			String[] ids = csId.split("!");
			if(ids.length == 3) {
				theStyleId = ids[0];
				theUserId = ids[1];
				theTenantId = ids[2];
				validId = true;
			} else if(ids.length == 4) {
				theStyleId = ids[0];
				theAppId = ids[1];
				theUserId = ids[2];
				theTenantId = ids[3];
				validId = true;
			}
			
			if(validId) {
				Tenant tn = UserUtil.getTenant(theTenantId);
				User tUser = ApplicationContainer.getUsers().getUser(tn, theUserId);
				if(tUser != null) {
					if(theAppId == null) {
						for(Iterator<ColorScheme> i = tUser.getColorSchemes().iterator(); i.hasNext();) {
							ColorScheme ucs = i.next();
							if(ucs != null 
									&& (theStyleId.equals(ucs.getId()) || theStyleId.equals(ucs.getName()))) {
								return ucs;
							}
						}
					} else {
						Application tApp = tUser.getApplication(theAppId);
						if(tApp != null) {
							for(Iterator<ColorScheme> i = tApp.getColorSchemes().iterator(); i.hasNext();) {
								ColorScheme ucs = i.next();
								if(ucs != null 
										&& (theStyleId.equals(ucs.getId()) || theStyleId.equals(ucs.getName()))) {
									return ucs; 
								}
							}						
						}
					}
				}
			}
		} else {

			// A plain id or name is searched in the current user, then the tenant admin, then the
			// global user, and each null account is skipped.
			if(user != null) {
				for(Iterator<ColorScheme> i = user.getColorSchemes().iterator(); i.hasNext();) {
					ColorScheme ucs = i.next();
					if(ucs != null 
							&& (csId.equals(ucs.getId()) || csId.equals(ucs.getName()))) {
						return ucs;
					}
				}
			}
			if (tenantAdminUser != null) {
				for(Iterator<ColorScheme> i = tenantAdminUser.getColorSchemes().iterator(); i.hasNext();) {
					ColorScheme ucs = i.next();
					if(ucs != null 
							&& (csId.equals(ucs.getId()) || csId.equals(ucs.getName()))) {
						return ucs;
					}
				}
			}
			if (globalUser != null) {
				for(Iterator<ColorScheme> i = globalUser.getColorSchemes().iterator(); i.hasNext();) {
					ColorScheme ucs = i.next();
					if(ucs != null 
							&& (csId.equals(ucs.getId()) || csId.equals(ucs.getName()))) {
						return ucs;
					}
				}			
			}
		}

		return null;
	}

}
