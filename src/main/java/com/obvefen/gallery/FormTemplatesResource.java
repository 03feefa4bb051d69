/*
 * Serves the form template gallery, with one handler per HTTP method registered in the
 * constructor. GET loads template lists into request attributes and forwards to one of two XSL
 * views. When a user attribute name was configured it uses the wizard view; otherwise it uses a
 * gallery filtered by tag, by category or by neither. POST turns a chosen template into a form
 * type and redirects to it. That form type is either a public try-out form owned by the templates
 * user, or a form in the requesting user's application, styled from a JSON "state" parameter. PUT
 * changes a template's wizard visibility and DELETE removes a template, and both end in
 * doSendResponse, which redirects back to the matching listing.
 */
package com.obvefen.gallery;

import com.obvefen.locale.Locales;
import com.obvefen.security.Subject;
import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.FormActions;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ApplicationFactoryResource;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class FormTemplatesResource extends ResourceBean {
    /**
     * View for the gallery listing, forwarded to with no query string; formWizardPath below is the
     * wizard view and gets tenant, user, application and template ids appended.
     */
    private final static String templatesPath = "/WEB-INF/xsl/app/templates/formTemplates.xsl";
    private final static String formWizardPath = "/WEB-INF/xsl/app/templates.xsl";

	@Autowired
	private FormsService formsService;

	/**
	 * Used only by the POST try-out branch as the subject handed to the uploader; GET and
	 * doSendResponse read the current subject from the request instead.
	 */
	@Autowired
	private Subject subject;

	/**
	 * All four arguments are request attribute names, not values. A null userAttribute switches
	 * GET to the gallery view and POST to the try-out path. A null applicationAttribute makes POST
	 * resolve the application itself and prefix its redirect with "app/<id>/".
	 */
	public FormTemplatesResource(final String userAttribute,
                                 final String applicationAttribute,
                                 final String obvefenUserAttribute,
                                 final String currentUserAttribute) {
		handle("GET", new Handler() {
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
					throws ServletException, IOException {
				final TemplatesService ts = ApplicationContainer.getTemplatesService();
				ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus arg0) {
						Subject subject = AuthUtil.getCurrentSubject(request);
						// start defaults to 0 and limit to null when the parameter is absent; both
						// are passed straight to the templates service.
						Integer start = Handler.getInteger(request.getParameter("start"), 0);
						Integer limit = Handler.getInteger(request.getParameter("limit"), null);
						try {
							if (userAttribute != null) {
								User u = (User)request.getAttribute(userAttribute);
								Application a = (Application)Utilities.getRequestAttribute(request, applicationAttribute);
								String templateId = request.getParameter("templateId");

								// The template list is loaded only when no templateId is given, so
								// opening the wizard on a specific template skips the query; the
								// tenant is the subject's, or the default tenant when there is no
								// subject.
								if (templateId == null || templateId.length() == 0) {
									Tenant tenant = null;
									if (subject != null) {
										tenant = UserUtil.getTenant(subject.getTenantId());
									} else {
										tenant = UserUtil.getDefaultTenant();
									}
									List<EObject> templates = ts.getWizardFormTemplates(tenant.getId(), start, limit);	
									request.setAttribute("obvefenTemplates",
										ENodeInfo.createListIterator(templates));
								}
								
								// The user attribute must be set, because its tenant and uuid are
								// read unconditionally. Example: tenant T1, user U1, no
								// application, templateId X gives "?t=T1&u=U1&templateId=X". An
								// empty but present templateId is still appended as
								// "&templateId=".
								new Redirector(formWizardPath + 
										"?t=" + u.getTenant().getId() +
										"&u=" + u.getUuid() +
										(a != null ? "&a=" + a.getId() : "") +
										(templateId != null ? "&templateId=" + templateId : "")).forward().handle(path, request, response);	
							} else {
								String pt = request.getParameter("tag");
								String pc = request.getParameter("category");
								// Tag takes precedence over category, and both are lowercased
								// before the lookup. An unauthenticated or missing subject queries
								// the literal tenant id "d".
								if (pt != null && pt.length() > 0) {
									List<EObject> l = ts.getFormTemplatesByTag(pt.toLowerCase(), 
											(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),
											start, limit);
									request.setAttribute("templates", ENodeInfo.createListIterator(l));
								} else if (pc != null && pc.length() > 0) {
									List<EObject> l = ts.getFormTemplatesByCategory(pc.toLowerCase(), 
											(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),
											start, limit);
									request.setAttribute("templates", ENodeInfo.createListIterator(l));
								} else {
									request.setAttribute("templates", 
											ENodeInfo.createListIterator(
													ts.getAllFormTemplates(
														(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),
														start, limit)));
								}
								new Redirector(templatesPath).forward().handle(path, request, response);
							}
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
		handle("POST", new TransactedResourceHandler() {
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
					throws ServletException, IOException {
				final TemplatesService ts = ApplicationContainer.getTemplatesService();
				ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus arg0) {
						try {
							// optString yields "" for a missing key, so an absent templateId
							// reaches the empty-length checks below rather than the null checks.
							JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
							Uploader uploader = PersisterManager.getPersister().getUploader();
							
							User globalUser = (User)request.getAttribute(obvefenUserAttribute);
							String templateId = state.optString("templateId");
										
							// Try-out path: no user attribute is configured, so a template id is
							// mandatory and the form is built under the templates user.
							if (userAttribute == null) { 
								if (templateId == null || templateId.length() == 0) {
									throw new RuntimeException("panic: An internal error has occured. Missing template id.");
								}
								Template t = ts.getFormTemplateById(templateId);
								if (t == null) {
									throw new IllegalStateException("The template '" + templateId + "' was not found. It may have been removed " +
											"or you do not have permission to access it.");
								}
								
								// The application is marked transient and belongs to the templates
								// user, not to the caller.
								Application a = ApplicationFactoryResource.makeNewApplication(Utilities.getTEMPLATES_USER());
								a.setTransient(true);
								FormType ft = uploader.uploadFormType(
										FormTemplatesResource.this.subject,
										a,
										t.getContent().getBinaryStream(), false, true,
										ApplicationContainer.isCleanXssFromLabels());
								
								// a template with a POST action shows a thank-you message instead
								if (ft.getFormAction().getAction().equals(FormActions.POST_ACTION_LITERAL)) {
									ft.getFormAction().setAction(FormActions.MESSAGE_ACTION_LITERAL);
									ft.getFormAction().setMessage("Thanks for trying this template");
								}
								
								// A theme carried by the template is looked up first under the
								// templates user, then under the global user; if neither finds it,
								// the theme is cleared rather than left dangling.
								if (ft.getTheme() != null) {
								    if (!Utilities.setTheme(Utilities.getTEMPLATES_USER(), ft, ft.getTheme().getId())
								        && !Utilities.setTheme(globalUser, ft, ft.getTheme().getId())) {
								        // template was referencing a theme which did not exist, orphan the theme
								        ft.setTheme(null);
								    }
								}
								
								// Makes the try-out form global and public.
								ft.setScope(PublicScope.GLOBAL_LITERAL);
								ft.setPublic(true);
								
								String link = request.getParameter("_link");
                                String locale = request.getParameter("locale");								
								String formTz = request.getParameter("_formTz");
								// The locale parameter arrives as a name and is converted to a
								// code. Example: empty locale, _formTz "UTC", _link "email" gives
								// "?locale=&_formTz=UTC&_link=email". The locale key is always
								// present, even when empty.
								if (locale != null && locale.length() > 0) {
 									locale = Locales.getCodeForName(locale);
								}
								String queryString =  "?locale=" + (locale != null && locale.length() > 0 ? locale : "") +
                                    (formTz != null && formTz.length() > 0 ? "&_formTz=" + formTz : "") +
                                            ("email".equals(link) ? "&_link=email" : "");

								// Builds an absolute URL under tenant "d" and the templates user's
								// uuid, and sends a client redirect rather than a server-side
								// forward.
								new Redirector(ApplicationContainer.generateUrl(request, "/tn/d/u/" + Utilities.getTEMPLATES_USER().getUuid() + "/app/" + a.getId() + "/formtype/" + 
										ft.getId() + "/trytemplate"+queryString)).redirect().
									handle(path, request, response);
							} else {
								// User path: a missing user is treated as an internal error before
								// anything is created.
								User u = (User)request.getAttribute(userAttribute);
								if (u == null) {
									throw new RuntimeException("panic: An internal error has occured. User not found.");
								}
								
								Application a = null;
								// Application resolution order: the configured request attribute
								// first. Otherwise the "application" id from state is matched by a
								// linear scan of the user's applications, rejecting unknown ids
								// and virtual (linked) applications. With no id at all, a new
								// application is created for the user.
								if (applicationAttribute != null) {
									a = (Application)request.getAttribute(applicationAttribute);
								} else {
									String appId = state.optString("application");
									if (appId != null && appId.length() > 0) {
										// Find application by id
										for (Object o : u.getApplications()) {
											Application app = (Application)o;
											if (app.getId().equals(appId)) {
												a = app;
												break;
											}
										}
										if (a == null) {
											throw new RuntimeException("panic: An internal error has occured. Application: " +
																		"ID " + appId + " not found.");
										} else if (a.isVirtual()) {
											throw new IllegalStateException("Templates cannot be added to a linked application. " +
													"Please choose another application.");
										}
									} else {
										a = ApplicationFactoryResource.makeNewApplication(u);
									}
								}
								
								// Reads the same attribute as u; it is the second candidate in the
								// theme lookup below.
								User user = (User)request.getAttribute(userAttribute);
								FormType ft = null;
								// get form / flow template
								if (templateId != null && templateId.length() != 0) {
									Template t  = ts.getFormTemplateById(templateId);
									if (t == null) {
										throw new IllegalArgumentException("panic: Template not found. Id: " + templateId);
									}
									ft = (FormType)formsService.uploadFlowOrFormType(Utilities.getRequestTenant(request), 
									                                                 a,
																					 t.getContent().getBinaryStream(), 
			                                                                         false,
			                                                                         true);
								} else {
									// make a new form type
									ft = Utilities.makeFormType(u, a, null);
								}
								
								// formname
								if (!state.isNull("formname")) {
									ft.setName(state.getString("formname"));
								}
								if (!state.isNull("email")) {
									// A new document action replaces any the template already had.
									DocumentActionType dat = ActionTypeFactory.eINSTANCE.createDocumentActionType();
									ft.setDocumentAction(dat);
									dat.setAction(DocumentActions.EMAIL_ACTION_LITERAL);
									dat.setEmailAddress(state.getString("email"));
								}
								if (!state.isNull("width")) {
									ft.setWidth(FormWidth.get(state.getString("width")));
								}
								if (!state.isNull("controlLayout")) {
									String layout = state.getString("controlLayout");
									// Any value other than exactly "vertical", including
									// "Vertical", selects horizontal layout.
									if ("vertical".equals(layout)) {
										ft.setVertical(true);
									} else {
										ft.setVertical(false);
									}
								}
								if (!state.isNull("fontname")) {
									// The style object is created lazily and shared by the font
									// name, size and colour settings, so whichever arrives first
									// creates it.
									if (ft.getStyle() == null) {
										ft.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
									}
									ft.getStyle().setFontName(state.getString("fontname"));
								}
								if (!state.isNull("fontsize")) {
									if (ft.getStyle() == null) {
										ft.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
									}
									ft.getStyle().setFontSize(state.getString("fontsize"));
								}
								if (!state.isNull("fontcolour")) {
									if (ft.getStyle() == null) {
										ft.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
									}
									ft.getStyle().setFontColor(state.getString("fontcolour"));
								}
								
								// uri wins over thankyou: uri installs a GET action to that URL,
								// and thankyou installs a message action only when no uri was
								// sent.
								if (!state.isNull("uri")) {
									FormActionType fat = ActionTypeFactory.eINSTANCE.createFormActionType();
									ft.setFormAction(fat);
									fat.setAction(FormActions.GET_ACTION_LITERAL);
									fat.setUrl(state.getString("uri"));
								} else if (!state.isNull("thankyou")) {
									FormActionType fat = ActionTypeFactory.eINSTANCE.createFormActionType();
									ft.setFormAction(fat);
									fat.setAction(FormActions.MESSAGE_ACTION_LITERAL);
									fat.setMessage(state.getString("thankyou"));
								}
								
								// Theme lookup order is application, then user, then global user,
								// stopping at the first that succeeds. A name that none of them
								// resolves clears the theme.
								if (!state.isNull("theme")) {
									String theme = state.getString("theme");
									if (!Utilities.setTheme(a, ft, theme)
									    && !Utilities.setTheme(user, ft, theme)
									    && !Utilities.setTheme(globalUser, ft, theme)) {
									    // template was referencing a theme which did not exist, orphan the theme
									    ft.setTheme(null);
									}
								} else {
								    // With no theme in state, a theme inherited from the template
								    // is re-validated against the same three owners.
								    if (ft.getTheme() != null) {
								        if (!Utilities.setTheme(a, ft, ft.getTheme().getId())
								            && !Utilities.setTheme(user, ft, ft.getTheme().getId())
								            && !Utilities.setTheme(globalUser, ft, ft.getTheme().getId())) {
								            // template was referencing a theme which did not exist, orphan the theme
								            ft.setTheme(null);
								        }
								    }
								}
								// Appended whenever non-null, so an empty _formTz still adds
								// "&_formTz=".
								String tzStr = request.getParameter("_formTz");

								// go to the form designer!
								if (applicationAttribute == null) {
									// Example: application A1, form type F1, embed user, no
									// timezone gives
									// "app/A1/formtype/F1?edit=true&_method=post&embed=true"; the
									// other branch omits the "app/A1/" prefix.
									new Redirector("app/" + a.getId() + "/formtype/" + ft.getId() + "?edit=true&_method=post" + (u.isEmbed() ? "&embed=true" : "") + (tzStr != null ? "&_formTz=" + tzStr : "")).
									redirect().handle(path, request, response);
								} else {
									new Redirector("formtype/" + ft.getId() + "?edit=true&_method=post" + (u.isEmbed() ? "&embed=true" : "") + (tzStr != null ? "&_formTz=" + tzStr : "")).
									redirect().handle(path, request, response);
								}
							}
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
		handle("PUT",  new TransactedHandler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				TemplatesService ts = ApplicationContainer.getTemplatesService();
				try {
					// The template id comes from a request attribute, not a parameter.
					// Boolean.parseBoolean is true only for "true" in any case, so a missing
					// showInWizard hides the template.
					String templateId = (String)request.getAttribute("template.id");
					if (templateId != null && templateId.length() > 0) {
						String s = request.getParameter("showInWizard");
						ts.setShowInWizard(templateId, Boolean.parseBoolean(s));
					}
					doSendResponse(request, response, ts);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
		handle("DELETE",  new TransactedHandler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				TemplatesService ts = ApplicationContainer.getTemplatesService();
				try {
					String templateId = (String)request.getAttribute("template.id");
					if (templateId != null && templateId.length() > 0) {
						// An unknown id is ignored silently and the caller is still redirected to
						// the listing.
						Template t = ts.getTemplateById(templateId);
						if (t != null) {
							ts.remove(t);
						}
					}
					doSendResponse(request, response, ts);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
	}

	/**
	 * Redirects the client after a PUT or DELETE, so the current subject must be present, because
	 * its tenant and id form the URL. Unlike GET, the tag and category are not lowercased here. A
	 * filter that now matches nothing sends the client to the tag or category index instead of an
	 * empty list.
	 */
	private void doSendResponse(HttpServletRequest request, HttpServletResponse response, TemplatesService ts)
	        throws IOException {
		Subject subject = AuthUtil.getCurrentSubject(request);
		String tag = request.getParameter("tag");
		String category = request.getParameter("category");
		Integer start = Handler.getInteger(request.getParameter("start"), 0);
		Integer limit = Handler.getInteger(request.getParameter("limit"), null);
		
		if (tag != null && tag.length() > 0) {
			List<EObject> l = ts.getFormTemplatesByTag(tag, 
					(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),							 
					start, limit);						
			if (l.size() > 0) {
				request.setAttribute("templates", ENodeInfo.createListIterator(l));
				// The tag is URL-encoded as UTF-8, so "a b" becomes "a+b" in the query string.
				response.sendRedirect(ApplicationContainer.generateUrl(request, "/tn/" + subject.getTenantId() + "/subject/" +
						subject.getId() + "/formTemplates?tag=" + URLEncoder.encode(tag, "UTF-8")));
			} else {
				response.sendRedirect(ApplicationContainer.generateUrl(request, "/tn/" + subject.getTenantId() + "/subject/" +
						subject.getId() + "/formTemplateTags"));
			}
		} else if (category != null && category.length() > 0) {
			List<EObject> l = ts.getFormTemplatesByCategory(category, 
					(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),							 
					start, limit);						
			if (l.size() > 0) {
				request.setAttribute("templates", ENodeInfo.createListIterator(l));
				response.sendRedirect(ApplicationContainer.generateUrl(request, "/tn/" + subject.getTenantId() + "/subject/" +
						subject.getId() + "/formTemplates?category=" + URLEncoder.encode(category, "UTF-8")));
			} else {
				response.sendRedirect(ApplicationContainer.generateUrl(request, "/tn/" + subject.getTenantId() + "/subject/" +
						subject.getId() + "/formTemplateCategories"));
			}
		} else {
			request.setAttribute("templates",
					ENodeInfo.createListIterator(
							ts.getAllFormTemplates(
								(subject != null && subject.isAuthenticated() ? subject.getTenantId() : "d"),
								start, limit)));
			// With no filter, the client always lands on the unfiltered list.
			response.sendRedirect(ApplicationContainer.generateUrl(request, "/tn/" + subject.getTenantId() + "/subject/" +
					subject.getId() + "/formTemplates"));
		}
	}
}
