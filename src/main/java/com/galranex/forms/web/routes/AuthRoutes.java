/*
 * Registers sign-in and session routes on three hooks: under the tenant hook the login, logout,
 * password, auth and message leaves, under the subject hook a login-as leaf guarded by
 * scopes().tenantAdmin(), and under the application hook a second login leaf. Both login routes
 * are built by login(), so each route holds its own LoginResource instance.
 */
package com.galranex.forms.web.routes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.web.AuthResource;
import com.galranex.forms.web.ForgotPasswordResource;
import com.galranex.forms.web.LoginAsResource;
import com.galranex.forms.web.LoginResource;
import com.galranex.forms.web.LogoutResource;
import com.galranex.forms.web.ResetPasswordResource;

/**
 * Sign-in and session. Guards and loaders are in {@link Scopes}.
 *
 * <pre>
 * [/tn/{t}]/login  /logout  /forgotPassword  /resetPassword  /auth  /message
 * /tn/{t}/subject/{s}/loginas                  (tenant admin)
 * /tn/{t}/user/{u}/app/{a}/login               (PublicGuardFilter's app login URL)
 * </pre>
 */
public class AuthRoutes extends AreaRoutes {

	public static final String LOGOUT_CONFIRM_PAGE = "/WEB-INF/xsl/webapp/logoutConfirm.xsl";
	public static final String MESSAGE_PAGE = "/WEB-INF/xsl/core/messageerror.xsl";

	@Override
	protected void tenant(Mapper m) {
		m.attach("/login/?$", login());
		m.attach("/logout/?$", end(new LogoutResource(forward(LOGOUT_CONFIRM_PAGE))));
		m.attach("/forgotPassword/?$", end(new ForgotPasswordResource()));
		m.attach("/resetPassword/?$", end(new ResetPasswordResource()));
		// AuthResource gets the forwarding redirector from authLogin() along with the names of the
		// three user attributes it works with.
		m.attach("/auth/?$", end(new AuthResource(authLogin(), Attrs.CURRENT_USER, Attrs.APP_USER, Attrs.USER)));
		m.attach("/message/?$", end(resource("GET", forward(MESSAGE_PAGE))));
	}

	@Override
	protected void subject(Mapper m) {
		m.attach("/loginas/?$", guarded(new LoginAsResource(Attrs.USER, Attrs.CURRENT_USER, Attrs.OBVEFEN_USER),
				scopes().tenantAdmin()));
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/login/?$", login());
	}

	/** POST /auth: the sign-in page, whose form posts to the sign-in of the same tenant. */
	private Redirector authLogin() {
		return new Redirector(Scopes.LOGIN_PAGE) {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				// The attribute is set before super.handle, which performs the forward, so the
				// sign-in page already has it when it renders.
				request.setAttribute("login-action", "login");
				super.handle(path, request, response);
			}
		}.forward();
	}

	private com.galranex.forms.core.Baselet login() {
		// A new resource per call keeps the tenant and application login routes from sharing one
		// instance.
		return end(new LoginResource(Attrs.CURRENT_USER, Attrs.OBVEFEN_USER));
	}
}
