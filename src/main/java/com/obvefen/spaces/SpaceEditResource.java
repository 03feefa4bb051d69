/*
 * Lets a user edit one space's settings and content over HTTP. The Items value given to the
 * constructor fixes which part of the space each instance edits. Every handler reads the Space
 * from the request attribute named after the Space class, so an earlier step must set it. GET
 * fills "editable.*" request attributes and forwards to an XSL view; POST keeps an uploaded file
 * as a temp file and stores its path as the space's temporary logo URL, and DELETE clears that
 * path. PUT applies a JSON "state" parameter to the space and echoes the state back; its width
 * handling lives in the static setupWidth.
 */
package com.obvefen.spaces;

import com.obvefen.space.util.SpaceUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.space.Space;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.ThemeUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.FileUtil;
import com.galranex.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceEditResource extends Resource {
	private final static Logger LOGGER = LoggerFactory.getLogger(
			"com.obvefen.forms.web.SpaceEditResource");

    /**
     * Selects the part an instance edits; GET covers all five values, while only Logo has an
     * effect in POST and DELETE.
     */
    public enum Items { Menu, Left, Bottom, Home, Logo }

	public SpaceEditResource(final Items item) {
        handle("DELETE", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				Space space = (Space) request.getAttribute(
						Space.class.getName());
				// For any item but Logo, DELETE changes nothing and writes no body.
				switch(item) {
                    case Logo:
                        space.setLogoTmpUrl(null);
                        break;
                    default:
                        break;
				}

			}
		});
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				Space space = (Space) request.getAttribute(
						Space.class.getName());
				// Every branch sets the same attribute keys for its view; the textarea cases use
				// item names equal to the "item" strings the PUT handler dispatches on.
				switch(item) {
                    case Logo:
                        // No editable.content is set for the logo, since its view uploads a file
                        // rather than editing text.
                        request.setAttribute("editable.item.name", "logo");
                        request.setAttribute("editable.action.name",
                                             "modify-space-item");
                        request.setAttribute("editable.info.head",
                                             "Edit Logo");
                        request.setAttribute("editable.info.desc",
                                             "Upload a custom logo.");
                        new Redirector("/WEB-INF/xsl/app/core/logo-upload.xsl").forward().handle(path, request, response);
                        break;
					case Menu:
						request.setAttribute("editable.content",
								space.getMenu());
						request.setAttribute("editable.item.name", "menu");
						request.setAttribute("editable.action.name",
								"modify-space-item");
						request.setAttribute("editable.info.head",
								"Edit Space Menu");
						request.setAttribute("editable.info.desc",
								"Modify the menu as desired.");
						new Redirector("/WEB-INF/xsl/app/core/textarea.xsl").forward().handle(path, request, response);
                        break;
					case Left:
						request.setAttribute("editable.content",
								space.getLeftcontent());
						request.setAttribute("editable.item.name",
								"leftcontent");
						request.setAttribute("editable.action.name",
								"modify-space-item");
						request.setAttribute("editable.info.head",
								"Edit Left Panel Content");
						request.setAttribute("editable.info.desc",
								"Modify the left panel content as desired.");
						new Redirector("/WEB-INF/xsl/app/core/textarea.xsl").forward().handle(path, request, response);
						break;
					case Bottom:
						request.setAttribute("editable.content",
								space.getBottomcontent());
						request.setAttribute("editable.item.name",
								"bottomcontent");
						request.setAttribute("editable.action.name",
								"modify-space-item");
						request.setAttribute("editable.info.head",
								"Edit Bottom Panel Content");
						request.setAttribute("editable.info.desc",
								"Modify the bottom panel content as desired.");
						new Redirector("/WEB-INF/xsl/app/core/textarea.xsl").forward().handle(path, request, response);
						break;
					case Home:
						request.setAttribute("editable.content",
								space.getHomecontent());
						request.setAttribute("editable.item.name",
								"homecontent");
						request.setAttribute("editable.action.name",
								"modify-space-item");
						request.setAttribute("editable.info.head",
								"Edit Space Home Page");
						request.setAttribute("editable.info.desc",
								"Modify the home page content as desired.");
						new Redirector("/WEB-INF/xsl/app/core/textarea.xsl").forward().handle(path, request, response);
						break;
				}
			}
		});	
		handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				Space space = (Space) request.getAttribute(
						Space.class.getName());
                // Only multipart or url-encoded bodies are parsed; any other content type falls
                // through with no redirect and no body.
                if( !request.getContentType().startsWith("multipart/form-data") &&
                    !request.getContentType().startsWith("application/x-www-form-urlencoded")) {
                    //not multipart or url encoding
                } else  {
                    List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                    // The break after saving ends the loop, so only the first file part with a
                    // name is stored; if none has a name, nothing changes but the redirect still
                    // happens.
                    for( FileItem item : fileItems ) {
                        // Ignore form fields.
                        if( item.isFormField() )
                            continue;

                        // get file name and clean up if needed
                        String filename = item.getName();

                        // Ignore the file if it has no name.
                        if( filename == null || filename.length() == 0 )
                            continue;

                        // Drops any directory part the browser sent, for both slash styles, e.g.
                        // "dir\\logo.png" becomes "logo.png"; a separator at index 0 is left in
                        // place.
                        int idx = filename.lastIndexOf("/");
                        if( idx > 0 )
                            filename = filename.substring(idx + 1);
                        idx = filename.lastIndexOf("\\");
                        if( idx > 0 )
                            filename = filename.substring(idx + 1);

                        // split into prefix/suffix
                        String s = null;
                        // The suffix, dot included, becomes the temp file's suffix so the
                        // extension survives, and only the prefix goes through toValidQName; with
                        // no dot past index 0, as in "logo", s stays null and createTempFile uses
                        // ".tmp".
                        int lastIndex = filename.lastIndexOf('.');
                        if( lastIndex > 0 ) {  //does this file have a suffix??
                            s = filename.substring(lastIndex);
                            filename = FormsUtil.toValidQName(filename.substring(0, lastIndex));
                        }

                        /* prefix cannot be less than 3 characters */
                        if(filename.length() < 3 ) {
                            // File.createTempFile rejects a prefix under three characters, so
                            // "ab.png" becomes prefix "abaaa" with suffix ".png".
                            filename += "aaa"; 
                        }

                        InputStream in = item.getInputStream();
                        File outFile = File.createTempFile(filename, s);
                        FileUtil.copy(in, new FileOutputStream(outFile));
                        // Only the temporary path is recorded; nothing here sets the space's
                        // permanent logo.
                        space.setLogoTmpUrl(outFile.getCanonicalPath());
                        break;
                    }
                    // Redirect back to the edit page
                    response.sendRedirect("../edit?edit=true");
                    return;
                }
            }
		});	
		handle("PUT", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				User user = (User)request.getAttribute(User.class.getName());
                User tenantAdminUser = (User)request.getAttribute("tenantAdminUser");
				Space space = (Space)request.getAttribute(
						Space.class.getName());
				try {
					String stateParam = request.getParameter("state");
					// A missing or empty state gets a logged warning and an empty response, with
					// no error status.
					if(stateParam == null || stateParam.length() == 0) {
                        LOGGER.warn("WARNING: null state parameter for request : "+request.getRequestURI());
						return;
                    }
					// Malformed JSON raises JSONException, which the catch below rethrows as
					// ServletException.
					JSONObject state = new JSONObject(stateParam);
                    boolean colorSchemeRefresh = false;
					// With an "item" key only that item's content and visibility change; without
					// it the request is treated as a settings update.
					if(!state.isNull("item")) {
						String item = state.getString("item");
						if("menu".equals(item)) {
							// optString yields "" for a missing key, so missing or empty content
							// leaves the stored content as it is and cannot clear it.
							String c = state.optString("content");
							if(c != null && c.length() > 0)
								space.setMenu(c);
						} else if("leftcontent".equals(item)) {
							String c = state.optString("content");
							if(c != null && c.length() > 0)
								space.setLeftcontent(c);
							// A visible value of "true", in any case, shows the left block; any
							// other non-empty value hides it; a missing value leaves it unchanged.
							String v = state.optString("visible");
                            if(v != null && v.length() > 0) {
                                if(Boolean.parseBoolean(v))
                                    space.setBlocks(SpaceUtil.setShowLeftBlock(space.getBlocks()));
                                else if(v != null)
                                    space.setBlocks(SpaceUtil.setHideLeftBlock(space.getBlocks()));
                            }
						} else if("bottomcontent".equals(item)) {
							String c = state.optString("content");
							if(c != null && c.length() > 0)
								space.setBottomcontent(c);
							// Same visibility rule as the left panel, applied to the bottom block.
							String v = state.optString("visible");
                            if(v != null && v.length() > 0) {
                                if(Boolean.parseBoolean(v))
                                    space.setBlocks(SpaceUtil.setShowBottomBlock(space.getBlocks()));
                                else if(v != null)
                                    space.setBlocks(SpaceUtil.setHideBottomBlock(space.getBlocks()));
                            }
                        } else if("homecontent".equals(item)) {
							String c = state.optString("content");
							if(c != null && c.length() > 0)
								space.setHomecontent(c);							
                        }
					} else {
						// A name over 50 characters is rejected rather than cut: the old name
						// stays and editStatus 4 goes back to the client. 50 is also the cap
						// applied when a space is created.
						if(!state.isNull("name")) {
							String name = state.getString("name");
							if (name.length() > 50)
								state.put("editStatus", 4);
							else
								space.setName(name);
						}

                        setupWidth(state, space);
						
						// In settings mode an absent key is a reset: no height clears the height,
						// no colorScheme clears the scheme, and no showLogin sets it false. An
						// absent name or theme leaves them unchanged.
						if(!state.isNull("height")) {
							space.getStyle().setHeight(state.getString("height"));
						}
						else
							space.getStyle().setHeight(null);

						// An empty theme clears it; otherwise the requesting user is tried first
						// and, if ThemeUtil.setTheme returns false, the user in the "obvefenUser"
						// attribute; the second result is not checked.
						if(!state.isNull("theme")) {
							String theme = state.getString("theme");
                            User obvefenUser = (User)request.getAttribute("obvefenUser");
                            if (theme==null || theme.length()==0)
                                space.setTheme(null);
                            else {
                                if (!ThemeUtil.setTheme(user, space, theme)) {
                                    //try obvefen admin
                                    if (ThemeUtil.setTheme(obvefenUser, space, theme)) {
                                    }
                                }
                            }								 
						}

                        // The style is created if missing before the old scheme is read. The
                        // refresh flag is raised whenever the id differs from the stored one, even
                        // if lookup fails and the scheme is cleared.
                        if(!state.isNull("colorScheme")) {
							if(space.getStyle() == null)
								space.setStyle(FormTypeFactory.eINSTANCE.createStyleType());                           
                            String ocsid = space.getStyle().getColorScheme();
							String csid = state.getString("colorScheme");
                            if(StringUtil.areStringsDifferent(ocsid, csid))
                                colorSchemeRefresh = true;
                            // Looks the id up across the requesting user, the tenant admin and the
                            // global user; an unknown id clears the scheme instead of keeping the
                            // old one.
                            ColorScheme cs = LoadCurrentThemeFilter.findStyleById(user, tenantAdminUser, 
                                ApplicationContainer.getGlobalUser(), csid);                          
                            if(cs != null) {
                                space.getStyle().setColorScheme(csid);
                            } else {
                                space.getStyle().setColorScheme(null);
                            }
						} else {
							space.getStyle().setColorScheme(null);
						}

                        if(!state.isNull("showLogin")) {
                            boolean showLogin = Boolean.parseBoolean(state.getString("showLogin"));
                            // spaceRefresh is raised whenever the login setting changes, including
                            // when it is turned off because the key was left out.
                            if(showLogin != space.isShowLogin()) {
                                state.put("spaceRefresh", true);
                            }
                            space.setShowLogin(showLogin);
                        } else {
                            if(space.isShowLogin())
                                state.put("spaceRefresh", true);
                            space.setShowLogin(false);
                        }
                    }
                    if(colorSchemeRefresh)
                        state.put("colorSchemeRefresh", true);
					// The body is "x=" followed by the state JSON, which may now also carry
					// editStatus, customWidth, colorSchemeRefresh and spaceRefresh.
					String statestr = "x="+state.toString();
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(statestr.getBytes("utf-8"));						
				} catch(JSONException e) {
					throw new ServletException(e); 
				}
            }
		});	
	}
    /**
     * Does nothing when "width" is absent. Otherwise it stores the FormWidth and, for the custom
     * value only, checks customWidth: "800" is stored as "800px", "800px" is kept, and "80%" fails
     * parsing, sets editStatus 64 and leaves the style width unchanged. It then echoes the style
     * width as customWidth for every width.
     */
    public static void setupWidth(JSONObject state, Space space) throws JSONException {
        if(!state.isNull("width")) {
            String w = state.getString("width");
            FormWidth fw = FormWidth.get(w);
            space.setWidth(fw);
            //validate custom width
            if(fw.getValue() == FormWidth.CUSTOM_VALUE) {
                String cw = state.optString("customWidth");
                if(cw != null && cw.length() > 0) {
                    try {
                        //Treat a custom width without a unit as px
                        if(cw.endsWith("px")) {
                            // The parsed number is discarded; parsing only checks that the text
                            // before "px" is an integer.
                            Integer.parseInt(cw.substring(0,cw.length()-2));
                        }
                        else {
                            Integer.parseInt(cw);
                            cw = cw+"px";
                        }
                        space.getStyle().setWidth(cw);
                    } catch(NumberFormatException e) {
                        state.put("editStatus", 64);
                    }
                } //else don't change existing custom width in style
            }
            state.put("customWidth", space.getStyle().getWidth());
        }
    }
}
