/*
 * Creates color schemes for the current user or application, either by uploading a scheme file or
 * by building one with default colors and fonts. GET only forwards to one of two pages, chosen by
 * the edit parameter. POST with edit=true does the work inside a persister transaction and answers
 * with a redirect. The upload path collects the multipart fields first and runs the transaction
 * afterwards. The creation path fills a scheme from makeEmptyColorScheme with the JSON defaults
 * from setDefaultColors and then sends the client to the new scheme's edit page with newcs=true,
 * which ColorSchemeResource uses to discard the scheme if that first edit is cancelled.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.WrappedException;
import com.galranex.forms.storage.adapter.ColorSchemeAdapter;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.util.StringUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorSchemeFactoryResource extends Resource {
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ColorSchemeFactoryResource");

    /**
     * listUrl is the page forwarded to for plain GETs and uploadUrl the one for GET with
     * edit=true; both are captured by the anonymous handlers.
     */
    public ColorSchemeFactoryResource(final String listUrl, final String uploadUrl) {
		handle("GET", new Handler() {
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
				String edit = request.getParameter("edit");
				if ("true".equals(edit)) {
					new Redirector(uploadUrl).forward().handle(path, request, response);
				} else {
					new Redirector(listUrl).forward().handle(path, request, response);
				}
			}
		});
		handle("POST", new Handler() {
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
				String edit = request.getParameter("edit");
				if ("true".equals(edit)) {
                    // The user and the optional application are read from request attributes keyed
                    // by class name; when an application is present, a created scheme belongs to
                    // it rather than to the user.
                    final User user = (User) request.getAttribute(User.class.getName());
					final Application app = (Application) request.getAttribute(Application.class.getName());

					// A multipart body is the upload of a scheme file; any other content type
					// creates a new scheme with default values.
					if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) { // file upload
						InputStream is = null;
						boolean override = false;
						String fileName = null;

						List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
						for (FileItem item : fileItems) {
							if ("color-scheme-file".equals(item.getFieldName())) {
								// If the file field appears more than once, the earlier stream is
								// closed and only the last file is kept.
								fileName = item.getName();
								if (is != null)
									is.close();
								is = item.getInputStream();
							} else if ("override".equals(item.getFieldName())) {
								// The mere presence of an override field turns replacement on; its
								// value is never read.
								override = true;
							} else if ("action".equals(item.getFieldName())) {
								String action = item.getString("utf-8");
								// Any action other than "Upload" cancels: the stream opened so far
								// is closed and the client goes back to the list, so nothing is
								// stored.
								if (!"Upload".equals(action)) {
									if (is != null)
										is.close();
                                    response.sendRedirect("colorScheme");
									return;
								}
							}
						}

                        try {
                            final FormsService formsService = ApplicationContainer.getFormsService(request, response);

                            // The loop variables are copied into finals so the anonymous Callable
                            // can use them; iStream stays null if no file field was sent.
                            final InputStream iStream = is;
                            final boolean overridden = override;
                            final String fName = fileName;
                            PersisterManager.getPersister().doInTransaction(new Callable<Object>() {
                                public Object call() throws Exception {
                                    formsService.uploadColorScheme(user, iStream, overridden);
                                    // The user is saved within the same doInTransaction call as
                                    // the upload.
                                    PersisterManager.getPersister().save(user);
                                    LOGGER.info("Uploaded color scheme {} (replace={}) ...override", fName, overridden);
                                    return null;
                                }
                            });
                            response.sendRedirect("colorScheme");
                        }catch (IllegalArgumentException e) {
                            // An IllegalArgumentException, thrown directly or found inside a
                            // WrappedException, sends the client back to the upload form with the
                            // message URL-encoded in message-error; String.valueOf turns a null
                            // message into the text "null".
                            response.sendRedirect("colorScheme?edit=true&message-error=" + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8"));
                        }catch (WrappedException we) {
                            Throwable t = we.unwrap();
                            if (t instanceof IllegalArgumentException) {
                                response.sendRedirect("colorScheme?edit=true&message-error=" + URLEncoder.encode(String.valueOf(t.getMessage()), "UTF-8"));
                            } else {
                                // Any other wrapped cause is logged and rethrown as a
                                // ServletException.
                                LOGGER.error("Could not upload color scheme", t);
                                throw new ServletException(t);
                            }
                        } finally {
                            // The finally block closes the upload stream on success, on redirect
                            // and on failure alike.
                            if (is != null)
                                is.close();
                        }
					} else { // creation
						try {
							ColorScheme cs = PersisterManager.getPersister().doInTransaction(new Callable<ColorScheme>() {
								public ColorScheme call() throws Exception {
									ColorScheme colorScheme = makeColorSchemeWithDefaults();
									LOGGER.info("Creating colorScheme {} ...", colorScheme.getName());
									// With an application in the request, the scheme goes into the
									// application's list, otherwise into the user's; the user is
									// saved in both cases.
									if (app != null) {
										app.getColorSchemes().add(colorScheme);
									} else {
										user.getColorSchemes().add(colorScheme);
									}
                                    // The scheme is registered with ColorSchemeAdapter before the
                                    // save.
                                    ColorSchemeAdapter.INSTANCE.register(colorScheme);
                                    PersisterManager.getPersister().save(user);
									return colorScheme;
								}
							});
							// The redirect is relative; for example, id "abc" gives
							// "colorScheme/abc?edit=true&newcs=true", the edit page of the new
							// scheme.
							response.sendRedirect("colorScheme/" + cs.getId() + "?edit=true&newcs=true");
						} catch (WrappedException we) {
							Throwable t = we.unwrap();
                            // An ObvefenServletException, such as the one
                            // makeColorSchemeWithDefaults raises on a JSON failure, is passed on
                            // unchanged; other causes are logged and wrapped in a
                            // ServletException.
                            if (t instanceof ObvefenServletException) {
                                throw (ObvefenServletException)t;
							} else {
								LOGGER.error("Could not create color scheme", t);
								throw new ServletException(t);
							}
						}
					}
				} else {
					throw new ServletException("Internal Error: .../colorScheme POST requires edit=true. We should not get here.");
				}
			}
		});
	}
    /**
     * Writes a fixed set of default colors and fonts as one JSON object into the scheme's props.
     * ColorSchemeResource's edit page and ColorSchemeResourceResource's stylesheet later turn each
     * key into a request attribute of the same name.
     */
    private static void setDefaultColors(ColorScheme cs) throws JSONException {
        JSONObject j = new JSONObject();

        j.put("color-base", "#84baee");
        j.put("color-bg", "#ffffff");
        j.put("color-borders", "#badeff");
        j.put("color-borders-other", "#d9edff");
        j.put("color-collapsed-invalid", "#ff5b4f");
        j.put("color-darker-one", "#1578d4");
        j.put("color-darker-two", "#136bbd");
        j.put("color-darker-three", "#0f5699");
        j.put("color-header-top", "#f2f9ff");
        j.put("color-invalid-bot", "#fffed9");
        j
                .put("color-invalid-top", "#fffbf7");
        j.put("color-lighter-one", "#a3d3ff");
        j.put("color-lighter-two", "#d9edff");
        j.put("color-lighter-three", "#f2f9ff");
        j.put("color-lighter-four", "#f7fbff");
        j.put("color-minus-icon", "#d03232");
        j.put("color-plus-icon", "#3ca959");
        j.put("color-primary-action", "#1578d4");
        j.put("color-gradient-start-primary-action", "#84baee");
        j.put("color-border-primary-action", "#136bbd");
        j.put("color-secondary-action", "#f7fbff");
        j.put("color-gradient-start-secondary-action", "#ffffff");
        j.put("color-border-secondary-action", "#136bbd");
        j.put("color-focus", "#fffcdf");
        // The font name is stored without quotes; ColorSchemeResourceResource strips a leading and
        // trailing character from values that start with a single quote.
        j.put("font-name", "Lucida Grande");
        j.put("font-size", "14px");
        j.put("color-font-labels", "#333333");
        j.put("color-font-controls", "#111111");
        cs.setPropsJSON(j.toString());
    }

    /**
     * A JSONException from filling in the defaults is logged and turned into an
     * ObvefenServletException, so callers handle one exception type.
     */
    public static ColorScheme makeColorSchemeWithDefaults() throws ObvefenServletException {
        try {
            ColorScheme colorScheme = makeEmptyColorScheme();
            setDefaultColors(colorScheme);
            return colorScheme;
        } catch (JSONException e) {
            LOGGER.error("Could not create color scheme", e);
            throw new ObvefenServletException("Could not create color scheme");
        }
    }

    /**
     * Each call yields a new scheme with a fresh UUID id, a fixed name and description, the
     * current time as its update stamp, and public set to true. The update stamp becomes part of
     * the URL that ColorSchemeResource.getColorSchemeBaseUrl builds.
     */
    public static ColorScheme makeEmptyColorScheme() throws ObvefenServletException {
        ColorScheme colorScheme = UserFactory.eINSTANCE.createColorScheme();
        colorScheme.setId(UUIDGenerator.generateUUID());
        colorScheme.setName(StringUtil.spacesToCamelCase("My Style"));
        colorScheme.setDescription("My customized colors and fonts");
        colorScheme.setUpdated(new Date());
        colorScheme.setPublic(true);
        return colorScheme;
    }

}
