/*
 * Applies the designer's property edits to the form type being edited, in one PUT request. The
 * handler reads the form, users and application from request attributes and parses the "state"
 * request parameter as a JSON object. It then writes each recognised key onto the form type or its
 * style, and for most properties a null or absent key means clear or false. Some values are
 * normalised or rejected on the way, and the corrected values are written back into the same JSON
 * object, which is sent back so the panel can show what was actually stored. The static width and
 * geolocation helpers take any Type and also accept flow or activity types.
 */
package com.galranex.forms.web;

import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.PositionPeriod;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.form.type.PrintOrientations;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle PUT method for updating form properties in the designer Properties
 * panel
 */
public class FormTypeResource2 extends Resource {

	/**
	 * Used only to warn when a PUT arrives without a usable state parameter.
	 */
	private static final Logger LOG = LoggerFactory
			.getLogger("com.obvefen.forms.web.FormTypeResource2");

	/**
	 * The four arguments are request attribute names, not values. On each request the PUT handler
	 * looks up the form, editing user, application and obvefen user under these names. The tenant
	 * admin user is always read from the fixed "tenantAdminUser" attribute.
	 */
	public FormTypeResource2(final String formAttribute,
			final String userAttribute, final String applicationAttribute,
			final String obvefenUserAttribute) {

		handle("PUT", new TransactedResourceHandler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {

				final User user = (User) request.getAttribute(userAttribute);
				final User tenantAdminUser = (User) request
						.getAttribute("tenantAdminUser");
				final Application application = (Application) request
						.getAttribute(applicationAttribute);
				final Form form = (Form) request.getAttribute(formAttribute);
				// Fetched before the editing check and later given the resolved colour scheme.
				final ConfigurationAdapter ca = ConfigurationAdapter.get(form);
				// Only a form in editing mode is accepted. Any other form ends in the "Service not
				// available" ServletException below.
				if (FormsUtil.isEditing(form)) {
					FormType editFormType = form.getType();
					try {
						String stateParameter = request.getParameter("state");
						// A missing or empty state logs a warning and returns with no response
						// body, leaving the form type untouched.
						if (stateParameter == null
								|| stateParameter.length() == 0) {
							LOG.warn("WARNING: null state parameter for request : "
									+ request.getRequestURI());
							return;
						}
						// Text that is not valid JSON fails here, before any property is changed,
						// and surfaces as a ServletException through the catch below.
						JSONObject state = new JSONObject(stateParameter);

						// Created up front because the height, print font, margin and header steps
						// below call getStyle() with no null check of their own.
						if (editFormType.getStyle() == null) {
							editFormType
									.setStyle(FormTypeFactory.eINSTANCE
											.createStyleType());
						}

						// Name, extId and description keep their old values when absent, unlike
						// most later keys. For example, a 75-character name is stored as its first
						// 60 characters, and that shortened name is echoed in state.
						if (!state.isNull("name")) {
							String name = state.getString("name");
							// truncate formname to 60 chars
							if (name != null && name.length() > 60) {
								name = name.substring(0, 60);
							}
							editFormType.setName(name);
							state.put("name", name);
						}
						if (!state.isNull("extId")) {
							String extId = state.getString("extId");
							// When toValidQName yields null or an empty string, the previous extId
							// is kept. Either way the echoed extId is the stored one, so the panel
							// reverts an entry that was rejected.
							extId = FormsUtil.toValidQName(extId);
							// ignore invalid extId
							if (extId != null && extId.length() > 0) {
								editFormType.setExtId(extId);
							}
							// put in state so ui can update
							state.put("extId", editFormType.getExtId());
						}
						if (!state.isNull("description")) {
							editFormType.setDescription(state
									.getString("description"));
						}

						// From here on, deploy state, role, task template and tracking values are
						// cleared when their key is null or missing.
						if (!state.isNull("e-deploy")) {
							editFormType.setDeployState(DeployState
									.get(state.getString("e-deploy")));
						} else {

							editFormType.setDeployState(null);
						}

						// After this step the role list holds at most the one e-role string,
						// because it is emptied before the add.
						if (!state.isNull("e-role")) {
							editFormType.getRole().clear();
							editFormType.getRole()
									.add(state.getString("e-role"));
						} else {
							editFormType.getRole().clear();
						}

						if (!state.isNull("e-task-template")) {
							editFormType.setTaskTemplate(state
									.getString("e-task-template"));
						} else {
							editFormType.setTaskTemplate(null);
						}

						if (!state.isNull("e-tracking-id")) {
							editFormType.setTrackingId(state
									.getString("e-tracking-id"));
						} else {
							editFormType.setTrackingId(null);
						}

						if (!state.isNull("e-tracking-url")) {
							editFormType.setTrackingUrl(state
									.getString("e-tracking-url"));
						} else {
							editFormType.setTrackingUrl(null);
						}

						// Geolocation runs before width, and both may write "editStatus". If both
						// fail, width's 64 replaces whatever geolocation stored.
						setupGeoLocation(state, editFormType);

						setupWidth(state, editFormType);

						if (!state.isNull("height")) {
							editFormType.getStyle().setHeight(
									state.getString("height"));
						} else {
							editFormType.getStyle().setHeight(null);
						}

						// Only whether the key holds a non-null value counts, not what the value
						// is. For example, "showPrint":"false" still makes the form printable.
						if (!state.isNull("showPrint")) {
							editFormType.setPrintable(true);
						} else {
							editFormType.setPrintable(false);
						}
						if (!state.isNull("showLogo")) {
							editFormType.setShowPoweredBy(true);
						} else {
							editFormType.setShowPoweredBy(false);
						}
						if (!state.isNull("showSaveSwitch")) {
							editFormType.setShowSaveSwitch(true);
						} else {
							editFormType.setShowSaveSwitch(false);
						}
						if (!state.isNull("showChallenge")) {
							editFormType.setChallengeRequired(true);
						} else {
							editFormType.setChallengeRequired(false);
						}
						if (!state.isNull("showAuth")) {
							editFormType.setShowAuth(true);
						} else {
							editFormType.setShowAuth(false);
						}
						if (!state.isNull("showInTaskList")) {
							editFormType.setShowInTaskList(true);
						} else {
							editFormType.setShowInTaskList(false);
						}
						if (!state.isNull("forceAuth")) {
							editFormType.setSso_prohibited(true);
						} else {
							editFormType.setSso_prohibited(false);
						}
						if (!state.isNull("decorated")) {
							editFormType.setDecorated(true);
						} else {
							editFormType.setDecorated(false);
						}
						if (!state.isNull("signaturePad")) {
							editFormType.setSignaturePad(true);
						} else {
							editFormType.setSignaturePad(false);
						}
						if (!state.isNull("enhancedAccessibility")) {
							editFormType.setEnhancedAccessibility(true);
						} else {
							editFormType.setEnhancedAccessibility(false);
						}
						// This flag is inverted: the key being present turns document saving off.
						if (!state.isNull("saveNothing")) {
							editFormType.setSaveDocuments(false);
						} else {
							editFormType.setSaveDocuments(true);
						}
						// A missing controlLayout leaves the layout unchanged. Any value other
						// than "vertical" sets vertical to false.
						if (!state.isNull("controlLayout")) {
							String layout = state.getString("controlLayout");
							if ("vertical".equals(layout))
								editFormType.setVertical(true);
							else
								editFormType.setVertical(false);
						}
						// Set when the requested scheme id differs from the stored one, even if
						// the new id later fails to resolve. It is echoed as "colorSchemeRefresh":
						// true at the end.
						boolean colorSchemeRefresh = false;
						if (!state.isNull("colorScheme")) {
							if (editFormType.getStyle() == null) {
								editFormType
										.setStyle(FormTypeFactory.eINSTANCE
												.createStyleType());
							}

							String ocsid = editFormType.getStyle()
									.getColorScheme();
							String csid = state.getString("colorScheme");

							if (StringUtil.areStringsDifferent(ocsid, csid)) {
								colorSchemeRefresh = true;
							}
							// see if we have a color scheme matching the id
							ColorScheme cs = LoadCurrentThemeFilter
									.findStyleById(user, tenantAdminUser,
											ApplicationContainer
													.getGlobalUser(), csid);
							// The style keeps a scheme id only when that id resolves. Otherwise
							// the adapter gets the application's scheme, or the default when the
							// application has none, and the style's id is cleared.
							if (cs != null) {
								editFormType.getStyle().setColorScheme(csid);
								ca.setColorScheme(cs);

							} else if (application.getColorScheme() != null) {
								ca.setColorScheme(LoadCurrentThemeFilter
										.findStyleById(user, tenantAdminUser,
												ApplicationContainer
														.getGlobalUser(),
												application.getColorScheme()));
								editFormType.getStyle().setColorScheme(null);
							} else {
								ca.setColorScheme(LoadCurrentThemeFilter
										.getDefaultColorScheme());
								editFormType.getStyle().setColorScheme(null);
							}

						} else if (application.getColorScheme() != null) {
							ca.setColorScheme(LoadCurrentThemeFilter
									.findStyleById(user, tenantAdminUser,
											ApplicationContainer.getGlobalUser(),
											application.getColorScheme()));
							editFormType.getStyle().setColorScheme(null);
						} else {
							ca.setColorScheme(LoadCurrentThemeFilter
									.getDefaultColorScheme());
							editFormType.getStyle().setColorScheme(null);
						}

						// Font name, size and colour are left unchanged when absent, unlike the
						// print settings below, which are cleared.
						if (!state.isNull("fontname")) {
							if (editFormType.getStyle() == null) {
								editFormType
										.setStyle(FormTypeFactory.eINSTANCE
												.createStyleType());
							}
							editFormType.getStyle().setFontName(
									state.getString("fontname"));
						}
						if (!state.isNull("fontsize")) {
							if (editFormType.getStyle() == null) {
								editFormType
										.setStyle(FormTypeFactory.eINSTANCE
												.createStyleType());
							}
							editFormType.getStyle().setFontSize(
									state.getString("fontsize"));
						}
						if (!state.isNull("fontcolour")) {
							if (editFormType.getStyle() == null) {
								editFormType
										.setStyle(FormTypeFactory.eINSTANCE
												.createStyleType());
							}
							editFormType.getStyle().setFontColor(
									state.getString("fontcolour"));
						}

						// A missing key clears each print setting from here through the footers.
						if (!state.isNull("printfont")) {
							editFormType.getStyle().setPrintFont(
									state.getString("printfont"));
						} else {
							editFormType.getStyle().setPrintFont(null);
						}

						if (!state.isNull("printorientation")) {
							editFormType
									.getStyle()
									.setPrintOrientation(
											PrintOrientations
													.get(state
															.getString("printorientation")));
						} else {
							editFormType.getStyle().setPrintOrientation(null);
						}

						if (!state.isNull("print-margin-top")) {
							editFormType.getStyle().setPrintMarginTop(
									state.getString("print-margin-top"));
						} else {
							editFormType.getStyle().setPrintMarginTop(null);
						}

						if (!state.isNull("print-margin-bottom")) {
							editFormType.getStyle()
									.setPrintMarginBottom(
											state.getString("print-margin-bottom"));
						} else {
							editFormType.getStyle().setPrintMarginBottom(null);
						}
						if (!state.isNull("print-margin-left")) {
							editFormType.getStyle().setPrintMarginLeft(
									state.getString("print-margin-left"));
						} else {
							editFormType.getStyle().setPrintMarginLeft(null);
						}
						if (!state.isNull("print-margin-right")) {
							editFormType.getStyle().setPrintMarginRight(
									state.getString("print-margin-right"));
						} else {
							editFormType.getStyle().setPrintMarginRight(null);
						}
						// The header text is wrapped in a span and handed to
						// FormsUtil.parseString. If that throws, the stored header is kept and
						// state gets the old value, or "" if there was none, so the panel reverts.
						if (!state.isNull("print-header-left")) {

							String oldPropValue = editFormType.getStyle()
									.getPrintHeaderLeft();
							// validate
							try {
								String s = state.getString("print-header-left");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintHeaderLeft(s);
							} catch (Exception e) {
								state.put("print-header-left",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintHeaderLeft(null);
						}

						// Same validate-or-revert rule as the left header.
						if (!state.isNull("print-header-center")) {

							String oldPropValue = editFormType.getStyle()
									.getPrintHeaderCenter();
							// validate
							try {
								String s = state
										.getString("print-header-center");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintHeaderCenter(s);
							} catch (Exception e) {
								state.put("print-header-center",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintHeaderCenter(null);
						}
						// Same validate-or-revert rule as the left header.
						if (!state.isNull("print-header-right")) {

							String oldPropValue = editFormType.getStyle()
									.getPrintHeaderRight();
							// validate
							try {
								String s = state
										.getString("print-header-right");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintHeaderRight(s);
							} catch (Exception e) {
								state.put("print-header-right",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintHeaderRight(null);
						}
						// Footers follow the same validate-or-revert rule as the headers above.
						if (!state.isNull("print-footer-left")) {
							String oldPropValue = editFormType.getStyle()
									.getPrintFooterLeft();
							// validate
							try {
								String s = state
										.getString("print-footer-left");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintFooterLeft(s);
							} catch (Exception e) {
								state.put("print-footer-left",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintFooterLeft(null);
						}
						if (!state.isNull("print-footer-center")) {
							String oldPropValue = editFormType.getStyle()
									.getPrintFooterCenter();
							// validate
							try {
								String s = state
										.getString("print-footer-center");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintFooterCenter(s);
							} catch (Exception e) {
								state.put("print-footer-center",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintFooterCenter(null);
						}
						if (!state.isNull("print-footer-right")) {
							String oldPropValue = editFormType.getStyle()
									.getPrintFooterRight();
							// validate
							try {
								String s = state
										.getString("print-footer-right");
								FormsUtil.parseString("<span>" + s + "</span>");
								editFormType.getStyle().setPrintFooterRight(s);
							} catch (Exception e) {
								state.put("print-footer-right",
										(oldPropValue != null) ? oldPropValue
												: "");
							}
						} else {
							editFormType.getStyle().setPrintFooterRight(null);
						}

						// saveDocument
						final DocumentActionType docActionType = editFormType
								.getDocumentAction();
						// optString yields "" for a missing key, so only a non-empty value turns
						// saving on. Unlike the presence flags above, an explicit "" here also
						// counts as off.
						String saveDocAction = state.optString("save-docaction");
						if (saveDocAction != null && saveDocAction.length() > 0)
							docActionType.setSaveDocument(true);
						else
							docActionType.setSaveDocument(false);

						// savePDF
						String savePdf = state.optString("savePDF");
						if (savePdf != null && savePdf.length() > 0) {
							editFormType.setSavePdf(true);
						} else {
							editFormType.setSavePdf(false);
						}
						// An empty or missing name clears the stored PDF name.
						String savePdfName = state.optString("savePDF-name");
						if (savePdfName != null && savePdfName.length() > 0) {
							editFormType.setSavePdfName(savePdfName);
						} else {
							editFormType.setSavePdfName(null);
						}

						// error action
						if (!state.isNull("erroractionaux")) {
							// A new error action replaces any previous one on every request that
							// carries erroractionaux. When the key is absent, the existing error
							// action stays.
							final ErrorActionType errorActionType = ActionTypeFactory.eINSTANCE
									.createErrorActionType();
							editFormType.setErrorAction(errorActionType);

							errorActionType.setUrl(state
									.getString("erroractionaux"));
						}

						// Theme setup
						if (!state.isNull("theme")) {
							String theme = state.getString("theme");
							User obvefenUser = (User) request
									.getAttribute(obvefenUserAttribute);
							// An empty or missing theme clears it and clears the cached form
							// files. A named theme is tried on the application, then the user,
							// then the obvefen user. The cache is cleared only when one of them
							// accepts it, and otherwise the theme stays as it was.
							if (theme == null || theme.length() == 0) {
								// The cached form files are located under the directory that
								// CacheUtil.getTempFile("/") resolves to.
								editFormType.setTheme(null);

								String cachePath = CacheUtil.getTempFile("/")
										.getAbsolutePath();
								CacheUtil.clearFormCache(cachePath, user,
										application, editFormType);

								ConfigurationAdapter fc = ConfigurationAdapter
										.get(form);
								// The adapter's theme is reset together with the cache, so no
								// earlier theme is reused.
								fc.setTheme(null);
							} else if (Utilities.setTheme(application,
									editFormType, theme)
									|| Utilities.setTheme(user, editFormType,
											theme)
									|| Utilities.setTheme(obvefenUser,
											editFormType, theme)) {
								// clear the local form cache as there is a change
								// in the
								// theme

								String cachePath = CacheUtil.getTempFile("/")
										.getAbsolutePath();
								CacheUtil.clearFormCache(cachePath, user,
										application, editFormType);

								ConfigurationAdapter fc = ConfigurationAdapter
										.get(form);
								fc.setTheme(null);
							}

						} else {
							// A request without a theme key is handled like an empty theme: the
							// theme is cleared and the form cache is flushed.
							editFormType.setTheme(null);

							String cachePath = CacheUtil.getTempFile("/")
									.getAbsolutePath();
							CacheUtil.clearFormCache(cachePath, user,
									application, editFormType);
							ConfigurationAdapter fc = ConfigurationAdapter
									.get(form);
							fc.setTheme(null);
						}

						// Written last so that it travels in the echoed state.
						if (colorSchemeRefresh) {
							state.put("colorSchemeRefresh", true);
						}

						// The body is "x=" followed by the updated state as JSON, encoded in
						// UTF-8. For example, {"name":"A"} is sent as x={"name":"A"}. This echo
						// carries corrected values and any editStatus.
						String json = "x=" + state.toString();

						response.setContentType("text/json; charset=utf-8");
						response.getOutputStream().write(json.getBytes("utf-8"));

						return;

					} catch (JSONException e) {
						// JSON errors raised after parsing also end here. Setters applied before
						// the failure are not undone in this method.
						throw new ServletException(e);
					}
				} else {
					throw new ServletException("Service not available");
				}
			}
		});
	}

	/**
	 * Does nothing unless a width key is present. The width is resolved through FormWidth.get and
	 * set on a form or flow, and any other type throws. When the width's value is 5, customWidth
	 * is checked: "120px" and "120" are both stored as "120px". "12em" fails to parse, sets
	 * editStatus 64 and leaves the style width as it was.
	 */
	public static void setupWidth(JSONObject state, Type type)
			throws JSONException {
		if (!state.isNull("width")) {
			String w = state.getString("width");
			FormWidth fw = FormWidth.get(w);
			if (type instanceof FormType) {
				((FormType) type).setWidth(fw);
			} else if (type instanceof FlowType) {
				((FlowType) type).setWidth(fw);
			} else {
				throw new IllegalArgumentException(
						"Type must be a form or a flow");
			}

			// custom width
			if (fw.getValue() == 5) {
				String cw = state.optString("customWidth");
				if (cw != null && cw.length() > 0) {
					try {
						if (cw.endsWith("px")) {
							// The parse result is discarded and serves only as validation, so any
							// integer text before the suffix, such as "0px", is accepted.
							Integer.parseInt(cw.substring(0, cw.length() - 2));
						} else {
							Integer.parseInt(cw);
							cw += "px";
						}
						if (type instanceof FormType) {
							((FormType) type).getStyle().setWidth(cw);
						} else if (type instanceof FlowType) {
							((FlowType) type).getStyle().setWidth(cw);
						}
					} catch (NumberFormatException e) {
						state.put("editStatus", 64);
					}
				}
			}

			// The echoed customWidth always comes from the stored style width, even when the
			// width's value is not 5. The type here can only be a form or a flow, since other
			// types already threw.
			state.put("customWidth", (type instanceof FormType) ? ((FormType) type)
					.getStyle().getWidth()
					: ((FlowType) type).getStyle().getWidth());
		}
	}

	/**
	 * Does nothing unless positionPeriod is present. The period is resolved through
	 * PositionPeriod.get and set on a form or activity, and any other type throws.
	 */
	public static void setupGeoLocation(JSONObject state, Type type)
			throws JSONException {

		if (!state.isNull("positionPeriod")) {
			String w = state.getString("positionPeriod");
			PositionPeriod pp = PositionPeriod.get(w);
			if (type instanceof FormType) {
				((FormType) type).setPositionPeriod(pp);
			} else if (type instanceof ActivityType) {
				((ActivityType) type).setPositionPeriod(pp);
			} else {
				throw new IllegalArgumentException(
						"Type must be a form or an activity");
			}

			// interval period
			if (pp.getValue() == 3) {
				// Only used when the period's value is 3, and a missing or empty interval leaves
				// the stored one unchanged. For example, "45" is stored as 45 and "0" becomes 30.
				// "abc" or "40000" (beyond short range) fail to parse, so they become 30 and
				// editStatus is set to 4096.
				String cpi = state.optString("positionInterval");
				if (cpi != null && cpi.length() > 0) {
					// Validation
					short cposint = -1;
					try {
						cposint = Short.parseShort(cpi);
					} catch (NumberFormatException e) {
						state.put("editStatus", 4096);
					}
					if (cposint <= 0) {
						cposint = 30; // bounce it back with default value
					}
					if (type instanceof FormType) {
						((FormType) type).setPositionInterval(cposint);
					} else if (type instanceof ActivityType) {
						((ActivityType) type).setPositionInterval(cposint);
					}
				}
			} else {
				// Any other period resets the interval to -1.
				if (type instanceof FormType) {
					((FormType) type).setPositionInterval((short) -1);
				} else if (type instanceof ActivityType) {
					((ActivityType) type).setPositionInterval((short) -1);
				}
			}
			// The timeout is applied whatever the period is. Zero is kept because only negatives
			// are replaced, so "0" stays 0 while "-3" becomes 5. "abc" becomes 5 with editStatus
			// 8192, which overwrites an earlier 4096.
			String ptout = state.optString("positionTimeout");
			if (ptout != null && ptout.length() > 0) {
				// Validation
				short ptoutshort = -1;
				try {
					ptoutshort = Short.parseShort(ptout);
				} catch (NumberFormatException e) {
					state.put("editStatus", 8192);
				}
				if (ptoutshort < 0) {
					ptoutshort = 5; // bounce it back with default value
				}

				if (type instanceof FormType) {
					((FormType) type).setPositionTimeout(ptoutshort);
				} else if (type instanceof ActivityType) {
					((ActivityType) type).setPositionTimeout(ptoutshort);
				}
			}

			w = state.optString("positionEnhanced");
			// Always written: true for any non-empty value, false when the key is missing or "".
			boolean positionEnhanced = false;
			if (w != null && w.length() > 0) {
				positionEnhanced = true;
			}
			if (type instanceof FormType) {
				((FormType) type).setPositionEnhanced(positionEnhanced);
			} else if (type instanceof ActivityType) {
				((ActivityType) type).setPositionEnhanced(positionEnhanced);
			}

			// put these in the state - bounced back from validation
			// errors or default values if not set.
			state.put(
					"positionInterval",
					(type instanceof FormType) ? (int) ((FormType) type)
							.getPositionInterval()
							: (int) ((ActivityType) type).getPositionInterval());
			// Echoes the stored interval and timeout as ints so the panel shows defaults that
			// replaced rejected input. For example, an interval of "abc" comes back as 30.
			state.put(
					"positionTimeout",
					(type instanceof FormType) ? (int) ((FormType) type)
							.getPositionTimeout()
							: (int) ((ActivityType) type).getPositionTimeout());
		}
	}
}
