package com.galranex.forms.web.routes;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Configurator;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;

/**
 * The routes of one area. RootRoutes builds the scopes and calls each area's hook for every
 * place a scope occurs (the tenant scope occurs under /tn/{t} and for the default tenant, the
 * user scope under /user/{id} and /u/{uuid}, ...), so a hook must create new resources on every
 * call. Paths given to the hooks' mappers are relative to the scope; leaves end in "/?$".
 * Attach every leaf resource through {@link #end}, and guards through {@link #guarded}.
 */
public abstract class AreaRoutes extends Configurator {

	private RootRoutes root;

	void setRoot(RootRoutes root) {
		this.root = root;
	}

	protected RootRoutes root() {
		return root;
	}

	protected Scopes scopes() {
		return root.scopes();
	}

	/** A leaf resource; the root may wrap it (tests). */
	protected Baselet end(Baselet resource) {
		return root.end(resource);
	}

	/** A leaf behind guards. */
	protected Baselet guarded(Baselet resource, Filter... guards) {
		return Scopes.chain(end(resource), guards);
	}

	/** Below /web, before any tenant is loaded (e.g. /api may load its own tenant). */
	protected void root(Mapper m) {
	}

	/** Below /tn/{t}, and below /web for the default tenant "d". */
	protected void tenant(Mapper m) {
	}

	/** Below /tn/{t}/subject/{s}: Attrs.SUBJECT_ID, Attrs.SUBJECT. */
	protected void subject(Mapper m) {
	}

	/** Below /tn/{t}/user/{u} and /tn/{t}/u/{uuid}: Attrs.USER (owner). */
	protected void user(Mapper m) {
	}

	/** Below .../app/{a}: Attrs.APPLICATION, ORIGINAL_APPLICATION, VIRTUAL_APP. */
	protected void app(Mapper m) {
	}

	/** Below .../app/{a}/formtype/{ft}: Attrs.FORMTYPE. */
	protected void formType(Mapper m) {
	}

	/** Below .../app/{a}/form/{f}: Attrs.FORM (and "localeInfo"). */
	protected void form(Mapper m) {
	}

	/** Below .../app/{a}/flowtype/{ft} (scope opened by FlowRoutes): Attrs.FLOWTYPE. */
	protected void flowType(Mapper m) {
	}

	/**
	 * Below .../app/{a}/flow/{f} (scope opened by FlowRoutes): the flow under "flow", and the form
	 * of its current form activity under Attrs.FORM.
	 */
	protected void flow(Mapper m) {
	}
}
