package com.galranex.forms.web.routes;

import com.galranex.forms.core.Mapper;
import com.obvefen.forms.ShareFormOrFlowResource;
import com.obvefen.shared.PublisherItemsResource;
import com.obvefen.shared.SharedItemsResource;
import com.obvefen.spaces.SpaceEditResource;
import com.obvefen.spaces.SpaceFactoryResource;
import com.obvefen.spaces.SpaceLoginResource;
import com.obvefen.spaces.SpaceLogoResource;
import com.obvefen.spaces.SpaceResource;

/**
 * Spaces (portals) and shared items.
 *
 * <pre>
 * {o}/space                    space list, ?edit=true new space, POST action=Create   (owner)
 * {o}/space/{s}                the space (?mi= menu item, ?edit=true), POST, DELETE
 * {o}/space/{s}/home           the space's home page content
 * {o}/space/{s}/tasks  /logout  /reload     task list, log out, reload
 * {o}/space/{s}/login  /logo                sign-in redirect, logo image
 * {o}/space/{s}/edit?edit=true                     the space editor           (owner)
 * {o}/space/{s}/edit/{menu|left|bottom|home|logo}   edit a part              (owner)
 * /tn/{t}/subject/{s}/shared  /publisher    shared items, publisher list  (subject itself)
 * {o}/app/{a}/formtype/{ft}/share  flowtype/{ft}/share   the share dialog (links to use or embed it)
 * </pre>
 */
public class SpaceRoutes extends AreaRoutes {

	public static final String SPACE_ID = "space.id";
	public static final String SPACE_LIST_PAGE = "/WEB-INF/xsl/app/space/spaces.xsl";
	public static final String NEW_SPACE_PAGE = "/WEB-INF/xsl/app/space/newspace.xsl";
	public static final String SPACE_HOME_PAGE = "/WEB-INF/xsl/app/space/space-home.xsl";
	public static final String SHARED_ITEMS_PAGE = "/WEB-INF/xsl/app/shared.xsl";
	public static final String PUBLISHER_PAGE = "/WEB-INF/xsl/app/publisher.xsl";
	public static final String SHARE_PAGE = "/WEB-INF/xsl/app/share.xsl";

	@Override
	protected void user(Mapper m) {
		m.attach("/space/?$", guarded(new SpaceFactoryResource(SPACE_LIST_PAGE, NEW_SPACE_PAGE, Attrs.OBVEFEN_USER,
				scopes().appError()), scopes().owner()));
		Mapper space = map();
		space.attach("/?$", end(new SpaceResource(null)));
		space.attach("/home/?$", end(resource("GET", forward(SPACE_HOME_PAGE))));
		// the space editor again (where the logo upload goes back to)
		space.attach("/edit/?$", guarded(new SpaceResource(null), scopes().owner()));
		space.attach("/tasks/?$", end(new SpaceResource(SpaceResource.Actions.TaskList)));
		space.attach("/logout/?$", end(new SpaceResource(SpaceResource.Actions.Logout)));
		space.attach("/reload/?$", end(new SpaceResource(SpaceResource.Actions.ReloadSpace)));
		space.attach("/login/?$", end(new SpaceLoginResource()));
		space.attach("/logo/?$", end(new SpaceLogoResource()));
		for (SpaceEditResource.Items item : SpaceEditResource.Items.values()) {
			space.attach("/edit/" + item.name().toLowerCase() + "/?$", guarded(new SpaceEditResource(item),
					scopes().owner()));
		}
		m.attach("/space/([^/]+)", Scopes.chain(space, scopes().space()),
				SPACE_ID);
	}

	@Override
	protected void subject(Mapper m) {
		m.attach("/shared/?$", guarded(new SharedItemsResource(SHARED_ITEMS_PAGE), scopes().permittedSubject()));
		m.attach("/publisher/?$", guarded(new PublisherItemsResource(PUBLISHER_PAGE), scopes().permittedSubject()));
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/share/?$", guarded(new ShareFormOrFlowResource(forward(SHARE_PAGE)), scopes().owner()));
	}

	@Override
	protected void flowType(Mapper m) {
		m.attach("/share/?$", guarded(new ShareFormOrFlowResource(forward(SHARE_PAGE)), scopes().owner()));
	}
}
