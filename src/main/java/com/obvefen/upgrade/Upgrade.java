/*
 * Brings stored users, their applications, form types, flow types, templates, tenants and spaces
 * up to the version that ApplicationContainer.getObvefenVersion reports, one version step at a
 * time. Each upgrade method reads the object's stored version string and runs every step whose
 * condition matches. Most steps write the next version, so the following condition in the same
 * method picks it up, and the last line of each chain stamps the target version.
 * upgradeUserToCurrentVersion walks a user's applications, upgradeApplication walks their form and
 * flow types, and flows hand their embedded forms to upgradeFormType. Some 5.2 changes are only
 * flagged with upgradeRequired and applied later by the on-demand visitors. State shared between
 * calls is limited to the static date parser, the designer role list and the cached colour scheme.
 */
package com.obvefen.upgrade;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.gallery.ControlTypeTemplateResource;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.mobile.MobileFormTypeService;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.ldap.LDAPSecurityManagerProvider;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.spaces.LoadSpaceFilter;
import com.obvefen.wizards.SaveToGoogleSpreadsheetsWizardResource;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.ecore.adapter.XMLSchemaWrapperAdapter;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.core.Columns;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.DeployableType;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.InstanceUtil;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.document.type.NamespaceType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ResourceType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.util.DocumentTypeGenerator;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.FormGenerationActivity;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.FormGenerationActivityType;
import com.galranex.forms.form.instance.ComboBoxControl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.ColoredControl;
import com.galranex.forms.form.type.ComboBoxControlType;
import com.galranex.forms.form.type.ControlColors;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormViewerControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.PanelControlType;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.form.type.SubmitControlType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TriggerControlType;
import com.galranex.forms.form.type.TriggerDisplayTypes;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.util.ControlTypesCache;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.space.Space;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.adapter.FlowTypeWrapperAdapter;
import com.galranex.forms.storage.util.CustomTypesFixer;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormMetadataTypeCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.template.instance.TemplateFactory;
import com.galranex.forms.ui.util.ControlIdFixer;
import com.galranex.forms.ui.util.ControlTypeHandlers;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Configuration;
import com.galranex.forms.user.Credentials;
import com.galranex.forms.user.LDAPConfiguration;
import com.galranex.forms.user.PaletteType;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.impl.ConfigurationImpl;
import com.galranex.forms.user.impl.CredentialsImpl;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.Users;
import com.galranex.util.Creator;
import com.galranex.util.EObjectUtil;
import com.galranex.util.FN;
import com.galranex.util.UUIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class Upgrade {
	public static final Logger LOGGER = LoggerFactory
			.getLogger("com.obvefen.upgrade.Upgrade");

	/**
	 * Group 1 is the leading run of digits and group 2 is an optional dot plus digits after it.
	 * The trailing .* lets suffixes match, so "10.2-rc" gives major 10 and minor 2, while "beta"
	 * does not match at all.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(\\.\\d+)?.*");

	/**
	 * Checks whether the given application's major version is 5 or later.
	 *
	 * @param resolved
	 *            application
	 * @return true if the application's major version is 5 or later, false otherwise.
	 */
	public static boolean isVersionSupported(Application resolved) {
		// Passing -1 as the default means a null or non-numeric version counts as unsupported,
		// while "5.3.1" gives 5 and passes.
		return getMajor(resolved.getVersion(), -1) >= 5;
	}

	/**
	 * Returns defValue for null or non-matching input. A digit run too long for an int makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public static int getMajor(String version, int defValue) {
		if (version != null) {
			Matcher m = VERSION_PATTERN.matcher(version);
			if (m.matches()) {
				return Integer.valueOf(m.group(1));
			}
		}
		return defValue;
	}

	/**
	 * For "5.3.1" group 2 is ".3", so the result is 3. For "7" group 2 is null and defValue is
	 * returned.
	 */
	public static int getMinor(String version, int defValue) {
		if (version != null) {
			Matcher m = VERSION_PATTERN.matcher(version);
			if (m.matches() && m.group(2) != null) {
				// group 2 includes the leading '.'
				return Integer.valueOf(m.group(2).substring(1));
			}
		}
		return defValue;
	}

	/**
	 * Upgrades u and then, when present, the tenant admin, both without force, so each is skipped
	 * if it is already at the current version.
	 */
	public static void upgradeUser(User u, User tenantAdminUser) throws ServletException {
		upgradeUser(u, false);
		if (tenantAdminUser != null) {
			upgradeUser(tenantAdminUser, false);
		}
	}
	/**
	 * Wraps the ParseException that reading stored user dates can raise in a ServletException for
	 * servlet callers.
	 */
	public static void upgradeUser(User u , boolean force) throws ServletException {
		try {
			upgradeUserToCurrentVersion(u, force);
		} catch (ParseException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Checks the version of the given user against the current Obvefen version and upgrades it if
	 * necessary.
	 *
	 * @param u - user to upgrade.
	 * @param force - if true, upgrades the user regardless of the current version
	 *
	 * @throws ParseException if a stored user date can't be parsed.
	 */
	public static void upgradeUserToCurrentVersion(User u , boolean force) throws ParseException {
		// The uuid is assigned and its designer link registered before the version check, so even
		// an up-to-date user gets one.
		if (u.getUuid() == null) {
			String uuid = UUIDGenerator.generateRandomUUID();
			u.setUuid(uuid);
			Users.getInstance().addDesignerUserLink(u.getTenant(), uuid, u.getId());
		}
		// Runs when forced or when the stored version differs from the current one in any way, not
		// only when it is older.
		if (force || (u != null && !ApplicationContainer.getObvefenVersion().equals(u.getVersion()))){
			LOGGER.info("Upgrading user '" + u.getId() + "' to " + ApplicationContainer.getObvefenVersion());
			// The global user skips the per-version user chain, but its applications and spaces
			// are still processed.
			if (!u.equals(ApplicationContainer.getGlobalUser())){
				upgradeUserTo5_3_3(u);
			}
			for (Object o : u.getApplications()) {
				// Applications receive the same force flag, so a forced user upgrade re-runs every
				// forced application step.
				upgradeApplication((Application) o, ApplicationContainer.getObvefenVersion(), force);
			}
			// The version is stamped before the space pass, so the in-memory user is marked
			// current even if saving a space throws afterwards.
			u.setVersion(ApplicationContainer.getObvefenVersion());
			for (Space s:u.getSpaces()) {
				// Only spaces with a negative block count are loaded here. Their detail comes from
				// the row returned by getSpaceDetail, whose second entry is compared below with
				// the global theme ids.
				if (s.getBlocks() < 0) {
					String[] si = UserDBUtil.getSpaceDetail(s.getId(), s.getOwner(),s.getTenant());
					LoadSpaceFilter.loadSpaceDetail(u, si, s);
					// A space stored with the id that isGlobalProfessionalBlueTheme checks moves
					// to the theme from getGlobalNouveaBlueTheme. One stored with the id that
					// isGlobalClearTheme checks moves to getGlobalNouveauTheme. Either result may
					// be null when the global user lacks that theme.
					if ("_w218Ecm4EdyRdaUav2cgrg".equals(si[1])) {
						Theme newTheme = getGlobalNouveaBlueTheme();
						LOGGER.info("Upgrading Space {} theme to {} ...", s.getId(), newTheme != null ? newTheme.getName() : "<nothing>");
						s.setTheme(newTheme);
					} else if ("_Q6pJIagiEdyrUJr3HP_61Q".equals(si[1])) {
						Theme newTheme = getGlobalNouveauTheme();
						LOGGER.info("Upgrading Space {} theme to {} ...", s.getId(), newTheme != null ? newTheme.getName() : "<nothing>");
						s.setTheme(newTheme);
					}
					// Tested against the stored id, not the new theme, so only a space already
					// stored with the id that isGlobalNouveauBlueTheme checks gets the Aqua scheme
					// here.
					if ("_ta7ognQvEeKAUPWdZb7RTQ".equals(si[1])) {
						s.getStyle().setColorScheme(getAquaColorScheme().getId());
					}

					// replace old menu/dashboard substitutions
					String menu = s.getMenu()
					.replaceAll("\\{subject.id\\}", "(subject.id)")
					.replaceAll("\\{tn.id\\}", "(tn.id)");

					// The rewritten menu, with {subject.id} and {tn.id} turned into (subject.id)
					// and (tn.id), goes only into the stored row. The in-memory space keeps its
					// original menu text.
					UserDBUtil.updateSpace(s.getId(), s.getOwner(), s.getTenant(), s.getName(),
							s.getWidth().getLiteral(),s.getStyle().getHeight(),
							(s.getTheme()!=null?s.getTheme().getId():null), (s.getStyle().getColorScheme() != null ? s.getStyle().getColorScheme(): null)
									,s.getVersion(),menu,
							s.getLeftcontent(), s.getBottomcontent(), s.getHomecontent(), s.getStyle().getWidth(),
							s.getMainwidth(), s.getLeftwidth(), s.getBlocks(), s.isShowLogin());
				}
			}
		} else if (u!=null) {
			LOGGER.debug("Upgrade not required: User '" + u.getId() + "' is already at " + ApplicationContainer.getObvefenVersion());
		}
	}

	/**
	 * Role list passed to UserDBUtil.upgradeUserTo4_0 for every user migrated from a 3.x version.
	 * It is filled once in the static block below.
	 */
	private static final List<String> DESIGNER_ROLE = new ArrayList<String>(1);

	/**
	 * Parses the lastLoginDate and signupDate attributes in handleAnyType. A single instance is
	 * shared by all calls.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		DESIGNER_ROLE.add("obvefen.Designer");
	}
	/**
	 * Runs the older user chain first, then adds missing keys to each of the user's colour
	 * schemes. A scheme whose JSON fails is logged and left as it was, and the loop continues with
	 * the next scheme.
	 */
	public static void upgradeUserTo5_3_3(User u) throws ParseException{
		upgradeUserTo5_1_1(u);
		for (ColorScheme cs : u.getColorSchemes()){
			try {
				upgradeColorSchemeToLatest(cs);
			} catch (JSONException e) {
				LOGGER.error("JSONException while attempting to upgrade user's color scheme/styles.  CS Name: " + cs.getName() + " User: " + u, e);
			}
		}
	}
	/**
	 * Each missing key is filled either from another existing key of the same scheme or from a
	 * fixed colour, and no source is itself one of the added keys. A missing source key, such as
	 * color-darker-one when color-primary-action is absent, makes getString throw, and the whole
	 * call fails before anything is stored on cs.
	 */
	public static ColorScheme upgradeColorSchemeToLatest(ColorScheme cs) throws JSONException {
		String json = cs.getPropsJSON();
		JSONObject csProps = new JSONObject(json);
		List<String> addProperties = new ArrayList<String>();

		try {
			csProps.getString("color-primary-action");
		} catch (JSONException e) {
			csProps.put("color-primary-action", csProps.getString("color-darker-one"));
			addProperties.add("color-primary-action");
		}

		try {
			csProps.getString("color-gradient-start-primary-action");
		} catch (JSONException e) {
			csProps.put("color-gradient-start-primary-action", csProps.getString("color-base"));
			addProperties.add("color-gradient-start-primary-action");
		}

		try {
			csProps.getString("color-border-primary-action");
		} catch (JSONException e) {
			csProps.put("color-border-primary-action", csProps.getString("color-darker-two"));
			addProperties.add("color-border-primary-action");
		}

		try {
			csProps.getString("color-secondary-action");
		} catch (JSONException e) {
			csProps.put("color-secondary-action", csProps.getString("color-lighter-four"));
			addProperties.add("color-secondary-action");
		}

		try {
			csProps.getString("color-gradient-start-secondary-action");
		} catch (JSONException e) {
			csProps.put("color-gradient-start-secondary-action", "#ffffff");
			addProperties.add("color-gradient-start-secondary-action");
		}

		try {
			csProps.getString("color-border-secondary-action");
		} catch (JSONException e) {
			csProps.put("color-border-secondary-action", csProps.getString("color-darker-two"));
			addProperties.add("color-border-secondary-action");
		}

		try {
			csProps.getString("color-focus");
		} catch (JSONException e) {
			csProps.put("color-focus", "#fffcdf");
			addProperties.add("color-focus");
		}

		// Logs only when something was added, listing the keys in check order, for example
		// "color-primary-action, color-focus".
		if(addProperties.size() > 0){
			String props = "";
			for(String prop : addProperties){
				if(props.length() > 0){
					props += ", ";
				}
				props += prop;
			}
			LOGGER.info("ColorScheme [" + cs.getName() + "] upgraded.  These properties were added: " + props);

		}
		// The JSON is written back even when nothing was added, re-serialised by org.json.
		cs.setPropsJSON(csProps.toString());

		return cs;
	}
	/**
	 * This method and the next two each delegate one step down. The first real check is in
	 * upgradeUserTo4_2.
	 */
	public static void upgradeUserTo5_1_1(User u) throws ParseException{
		upgradeUserTo5_1(u);
	}

	public static void upgradeUserTo5_1(User u) throws ParseException{
		upgradeUserTo5_0_1(u);
	}

	public static void upgradeUserTo5_0_1(User u) throws ParseException{
		upgradeUserTo4_2(u);
	}

	public static void upgradeUserTo4_2(User u) throws ParseException{
		// Users at these versions stop here. Any other version, including newer ones such as
		// "5.3", continues into upgradeUserTo4_1 and upgradeUserTo4_0, which leave it untouched.
		if ("4.2.0".equals(u.getVersion()) || "5.0".equals(u.getVersion()) || "5.0.1".equals(u.getVersion())) {
			return;    // no resources format change
		}
		upgradeUserTo4_1(u);
	}

	public static void upgradeUserTo4_1(User u) throws ParseException{

		// Of this list only "4.0" passes the startsWith test below, so only those users have
		// palette controls turned into templates. Every listed version then stops.
		if ("4.0".equals(u.getVersion()) || "4.1".equals(u.getVersion()) || "4.1.1".equals(u.getVersion()) 
				|| "4.1.2".equals(u.getVersion()) || "4.1.3".equals(u.getVersion()) || "4.1.4".equals(u.getVersion()) ) {
			if (u.getVersion()!=null && u.getVersion().startsWith("4.0")) {
				upgradeControlTemplates(u);
			}
			return;
		}
		upgradeUserTo4_0(u);
	}

	/**
	 * Turns every control on the user's palette into a stored control template, then empties the
	 * palette and saves the user. The palette is cleared after the loop whatever happened to each
	 * individual conversion.
	 */
	private static void upgradeControlTemplates(User u) {
		if (u == null || u.getPaletteType()==null) return;		
		PaletteType pt = u.getPaletteType();
		GroupControl root = pt.getControl();
		for (Control c : root.getControls()) {
			ControlType ct = c.getType();
			try {
				ControlTemplate t = TemplateFactory.eINSTANCE.createControlTemplate();
				t.setId(UUIDGenerator.generateUUID());
				t.setDisplayType(ct.getDisplayType());
				t.setName(ct.getLabel());
				t.setDescription(null);
				t.setCreator(u.getId());
				t.setCreateDate(new Date());
				if (u.getTenant()!=null) 
					t.setTenantId(u.getTenant().getId());
				Map<String, String> params = new HashMap<String, String>();
				// Controls whose type carries rules are stored with the ReadOnly parameter set to
				// Yes.
				if (ct.getRuleType().size() > 0) {
					params.put("ReadOnly", "Yes");
				}
				ControlTypeTemplateResource.createTemplate(u, null, c, t, true, params);
			} catch (Exception e) {
				LOGGER.warn("Could not upgrade Control Template " + ct.getLabel() + " ...", e);
			}
		}
		// Both the controls and their types are cleared, so the palette must be read in full
		// before this point.
		pt.getControl().getControls().clear();
		pt.getControlType().getControlTypes().clear();
		// The user is saved only here, after both lists are cleared.
		PersisterManager.getPersister().save(u);
	}

	/**
	 * Checks user for version and applies upgrade/fixes if necessary to upgrade the user
	 * to version 4.0
	 *
	 * @param u
	 *            the user to upgrade
	 * @throw ParseException if a stored user date can't be parsed.
	 */
	public static void upgradeUserTo4_0(User u) throws ParseException{
		// Only 3.x users need their data moved into the database. Every other version returns at
		// once.
		if (!u.getVersion().startsWith("3."))
			return;

		Resource resource = u.eResource();
		if ( resource == null )
			throw new IllegalStateException("panic: Internal Error. User: " + u.getId() + " has null Resource.");

		// A user not loaded from an XML resource has no extension map to read, so there is nothing
		// to migrate.
		if ( !( resource instanceof XMLResource) )
			return;

		XMLResource xmlResource = (XMLResource) resource;
		// The extension map holds XML content the current model has no features for, keyed by the
		// owning object. Only the entry for u is read.
		Map<EObject, AnyType> extensions = xmlResource.getEObjectToExtensionMap();
		UserInfo ui = new UserInfo();
		ui.userId = u.getId();
		ui.optId = u.getOptId();
		ui.tenant = u.getTenant().getId();
		// Task notification starts OFF for every migrated user.
		ui.taskNotification = "OFF";
		Iterator<EObject> i = extensions.keySet().iterator();
		while(i.hasNext()){
			EObject eObj = i.next();
			if (!eObj.equals(u))
				continue;
			// A 3.x user found in any tenant other than d stops the whole upgrade with an
			// exception.
			if (!ui.tenant.equals("d")){
				// only users of the default tenant 'd' are expected here
				throw new IllegalStateException("panic: Internal Error. Upgrading user: " + u.getId() + " in [non-default] tenant " + ui.tenant);
			}
			AnyType at = extensions.get(eObj);
			handleAnyType(at, ui);
		}

		// A user with no stored first name gets the email address as the first name.
		if(ui.firstName == null){
			ui.firstName = ui.email;
		}
		UserDBUtil.upgradeUserTo4_0(ui, DESIGNER_ROLE, ApplicationContainer.isStandalone());

	}

	/**
	 * Copies known attribute names from the extension into ui, then recurses into every nested
	 * AnyType in the mixed content, so a value met later in the tree overwrites an earlier one.
	 * Unknown attributes are ignored. A non-numeric loginCount throws NumberFormatException, and
	 * an unparseable date throws ParseException to the caller.
	 */
	private static void handleAnyType(AnyType at, UserInfo ui) throws ParseException {
		@SuppressWarnings("unchecked")
		Iterator values =  at.getAnyAttribute().listIterator();
		while (values.hasNext()) {
			FeatureMap.Entry fe = (FeatureMap.Entry) values.next();

			if ("enabled".equals(fe.getEStructuralFeature().getName())) {
				ui.enabled = Boolean.valueOf(fe.getValue().toString());
			} else if ("firstName".equals(fe.getEStructuralFeature().getName())) {
				ui.firstName = fe.getValue().toString();
			} else if ("lastName".equals(fe.getEStructuralFeature().getName())) {
				ui.lastName = fe.getValue().toString();
			} else if ("password".equals(fe.getEStructuralFeature().getName())) {
				ui.password = fe.getValue().toString();
			} else if ("email".equals(fe.getEStructuralFeature().getName())) {
				ui.email = fe.getValue().toString();
			} else if ("activationId".equals(fe.getEStructuralFeature().getName())) {
				ui.activationId = fe.getValue().toString();
			} else if ("loginCount".equals(fe.getEStructuralFeature().getName())) {
				ui.loginCount = Integer.parseInt(fe.getValue().toString());
			} else if ("lastLoginDate".equals(fe.getEStructuralFeature().getName())) {
				ui.lastLoginDate = sdf.parse(fe.getValue().toString());
			} else if ("signupDate".equals(fe.getEStructuralFeature().getName())) {
				ui.signupDate = sdf.parse(fe.getValue().toString());
			}
		}

		@SuppressWarnings("unchecked")
		Iterator mixedValues = at.getMixed().listIterator();
		while (mixedValues.hasNext()) {
			FeatureMap.Entry fe = (FeatureMap.Entry) mixedValues.next();

			Object o = fe.getValue();
			if( o instanceof AnyType ){
				handleAnyType((AnyType)o, ui);
			}
		}
	}
	/**
	 * Upgrades every stored form template and control template inside one transaction, using a
	 * throwaway application created for u as the parse target. Returns null when all succeed. When
	 * some fail it returns a count message: 2 failures among 7 form and 3 control templates gives
	 * "Failed to upgrade 2 templates out of a total of 10". If the transaction itself throws, it
	 * returns the exception message.
	 */
	public static String upgradeTemplates(final Subject subject, ApplicationContainer container, User u, final boolean force) {
		final TemplatesService ts = ApplicationContainer.getTemplatesService();
		final Application app = UserUtil.createApplication(u);
		final Uploader uploader = PersisterManager.getPersister().getUploader();
		try {
			return ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<String>() {
				public String doInTransaction(TransactionStatus arg0) {
					int errors = 0;
					List<EObject> templates = ts.getAllFormTemplates(null, null);
					for (EObject o : templates) {
						Template t = (Template)o;
						errors = upgradeTemplate(subject, force, ts, app, uploader, errors, t);
					}
					List<EObject> controlTemplates = ts.getAllControlTemplates(null, null);
					for (EObject c : controlTemplates) {
						ControlTemplate ct = (ControlTemplate)c;
						errors = upgradeTemplate(subject, force, ts, app, uploader, errors, ct);
					}
					if (errors > 0) {
						return "Failed to upgrade " + errors + " templates out of a total of " + (templates.size() + controlTemplates.size());
					}
					return null;
				}
			});
		} catch (Exception e) {
			LOGGER.warn("Failed to upgrade templates", e);
			return "Exception upgrading templates: " + e.getMessage();
		} finally {
			// The temporary application is detached from the user whatever the outcome, so it
			// never stays among the user's applications.
			u.getApplications().remove(app);
		}
	}
	/**
	 * Parses the template content as a form type, upgrades it with createMetadata and inFlow both
	 * false, serialises it again and stores the bytes as the template's new content. Takes the
	 * running error count and returns it, one higher if this template failed. Failures are logged,
	 * not thrown.
	 */
	private static int upgradeTemplate(Subject subject, final boolean force, final TemplatesService ts, final Application app, final Uploader uploader,
			int errors, Template t) {
		try {
			FormType ft = uploader.uploadFormType(subject, app, t.getContent().getBinaryStream(), ApplicationContainer.isCleanXssFromLabels());
			LOGGER.info("Upgrading ..." + t.getName());
			upgradeFormType(app, ft, ApplicationContainer.getObvefenVersion(), force, false, false);
			ft.setObvefenVersion(ApplicationContainer.getObvefenVersion());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Downloader d = PersisterManager.getPersister().getDownloader();
			d.downloadFormType(app, ft, baos);
			t.setContent(NonContextualLobCreator.INSTANCE.createBlob(baos.toByteArray()));
			ts.save(t);
		} catch (Exception e) {
			LOGGER.info("Error upgrading template '" + t.getName() + "(" + t.getId() + ")' to " + ApplicationContainer.getObvefenVersion(), e);
			errors++;
		}
		return errors;
	}

	/**
	 * Skips the call entirely when already at toVersion. The three-argument form does the same
	 * unless forced.
	 */
	public static void upgradeApplication(Application a, String toVersion) {
		if (toVersion.equals(a.getVersion()))
			return;
		upgradeApplication(a, toVersion, false);
	}

	/**
	 * Steps are keyed on the application's stored version, which changes only in
	 * upgradeApplicationTo3_1 and at the end, so several blocks can run in one call. The theme is
	 * read by the app steps and by the 5.2 form and flow steps before it is set to null at the
	 * end, so that order must stay.
	 */
	public static void upgradeApplication(Application a, String toVersion, boolean force) {
		if (toVersion.equals(a.getVersion()) && !force)
			return;

		// Very old applications are first marked 3.1. That version matches none of the later
		// checks, so they go straight on to the colour scheme, form and flow passes.
		if ("1.0".equals(a.getVersion())||"2.0".equals(a.getVersion())||"3.0".equals(a.getVersion()) ||
				"3.0.1".equals(a.getVersion())) {
			upgradeApplicationTo3_1(a);
		}

		if (force ||
				a.getVersion().startsWith("4.0")
				||a.getVersion().startsWith("4.1")
				|| a.getVersion().startsWith("4.5")
				|| "5.0.1".equals(a.getVersion())
				|| "5.0.2".equals(a.getVersion())
				|| "5.0.3".equals(a.getVersion()) ) {
			// The theme is mapped first so upgradeAppTo5_2 sees the new one. An application moved
			// onto the global theme that isGlobalNouveauBlueTheme checks then gets the Aqua
			// scheme.
			upgradeAppThemeTo5_1(a);
			upgradeAppTo5_2(a);
		}

		// With force both blocks run, so upgradeAppTo5_2 is applied twice with the same result.
		if (force ||
				"5.1".equals(a.getVersion())
				|| "5.1.1".equals(a.getVersion())) {
			upgradeAppTo5_2(a);
		}

		for (ColorScheme cs : a.getColorSchemes()){
			try {
				upgradeColorSchemeToLatest(cs);
			} catch (JSONException e) {
				LOGGER.error("JSONException while attempting to upgrade app's color scheme/styles.  CS Name: " + cs.getName() + " App: " + a, e);
			}
		}

		// Each form type is upgraded with createMetadata true and inFlow false. An exception is
		// logged and the loop moves on to the next form type.
		for (Object o : a.getFormTypes()) {
			FormTypeWrapper fw = (FormTypeWrapper)o;
			try{
				upgradeFormType(a, fw.getFormType(), toVersion,force,  true, false);
			}catch(Exception e){
				// Don't fail the application because of a single form type
				try{
					// The path in this message comes from several getters. If building it throws,
					// the fallback below logs only the two exception messages.
					LOGGER.warn("Exception upgrading form: .../tn/" + a.getOwner().getTenant().getId() +
							"/user/" + a.getOwner().getId() +
							"/app/" + a.getId() + "/formtype/" + fw.getFormType().getId(), e);
				}catch(Exception e1){
					LOGGER.warn("Exception " + e1.getMessage() + " trying to print error message for exception: " + e);
				}
			}
		}
		for (Object o : a.getFlowTypes()) {
			FlowTypeWrapper fw = (FlowTypeWrapper)o;
			try{
				// Flows that are missing or were loaded with errors are skipped, and their stored
				// version stays as it is.
				if(fw.getFlowType()!= null && fw.getFlowType().getLoadError() == 0){
					upgradeFlowType(a, fw.getFlowType(), toVersion, force);
				}
			}catch(Exception e){
				// Don't fail the application because of a single flow
				try{
					LOGGER.warn("Exception upgrading flow: .../tn/" + a.getOwner().getTenant().getId() +
							"/user/" + a.getOwner().getId() +
							"/app/" + a.getId() + "/flowtype/" + fw.getFlowType().getId(), e);
				}catch(Exception e1){
					LOGGER.warn("Exception " + e1.getMessage() + " trying to print error message for exception: " + e);
				}
			}
		}

		// Cleared only after every form and flow step above has read a.getTheme(), because the 5.2
		// steps compare against it when deciding on style errors.
		a.setTheme(null);
		a.setVersion(toVersion);
	}

	/**
	 * Logs and writes only when the mapping returns a different object. A null theme becomes the
	 * global Nouveau theme, which may itself be null.
	 */
	private static void upgradeAppThemeTo5_1(Application a) {
		Theme newTheme = upgradeThemeTo5_1(a.getTheme(), getGlobalNouveauTheme());
		if (newTheme != a.getTheme()) {
			LOGGER.info("Upgrading Application {} theme to {} ...", a.getId(), newTheme != null ? newTheme.getName() : "<nothing>");
			a.setTheme(newTheme);
		}
	}

	/**
	 * A theme found by isGlobalClearTheme maps to the global Nouveau theme, and one found by
	 * isGlobalProfessionalBlueTheme maps to the global Nouveau Blue theme. Null becomes
	 * defaultTheme, and any other theme is returned unchanged.
	 */
	private static Theme upgradeThemeTo5_1(Theme theme, Theme defaultTheme) {
		if (theme == null) return defaultTheme;
		if (isGlobalClearTheme(theme)) return getGlobalNouveauTheme();
		if (isGlobalProfessionalBlueTheme(theme)) return getGlobalNouveaBlueTheme();
		return theme;
	}

	/**
	 * The colour scheme becomes the Aqua scheme's id when the app's theme is the one
	 * isGlobalNouveauBlueTheme checks, and null otherwise, so any earlier scheme is overwritten.
	 */
	private static void upgradeAppTo5_2(Application a) {
		a.setColorScheme(a != null && isGlobalNouveauBlueTheme(a.getTheme()) ? getAquaColorScheme().getId() : null);
	}

	/**
	 * Acts only when the flow's version is 5.1. A missing external id becomes form, and an unnamed
	 * root element type or root element is named form.
	 */
	private static void fixupFlowTypeRoot(FlowType ft) {
		if("5.1".equals(ft.getObvefenVersion())){
			DocumentType dt = FormsUtil.findFromScratchDocumentType(ft);
			if(ft.getExtId()==null){
				ft.setExtId("form");
			}
			if(dt.getRootElementType() != null && dt.getRootElementType().getName() == null ){
				dt.getRootElementType().setName("form");
			}
			Document d = FormsUtil.findDocumentInstance(ft.getDefaultFlow(), dt);
			if(d.getRootElement() != null && d.getRootElement().getName() == null){
				d.getRootElement().setName("form");
			}
		}
	}

	/**
	 * For form types at 5.1, picks one root name and writes it to the external id, the root
	 * element type and the default form's root element. A non-empty external id gives way to a
	 * named root element type, and an empty one takes that type's name. If neither yields a name,
	 * the result is form. For example, extId order with a root type named purchase ends as
	 * purchase everywhere, and a null extId with no root type ends as form.
	 */
	private static void fixupFormTypeRoot(FormType ft) {
		if("5.1".equals(ft.getObvefenVersion())){
			DocumentType dt = FormsUtil.findFromScratchDocumentType(ft);
			Document d = FormsUtil.findDocumentInstance(ft.getDefaultForm(), dt);
			String rootElementName = ft.getExtId();
			if(rootElementName==null || rootElementName.length() == 0){
				if(dt != null && dt.getRootElementType() != null){
					rootElementName = dt.getRootElementType().getName();
				}
			} else if (dt != null && dt.getRootElementType() != null && dt.getRootElementType().getName()!=null) {
				rootElementName = dt.getRootElementType().getName();
			}
			if(rootElementName==null || rootElementName.length() == 0){
				rootElementName = "form";
			}

			ft.setExtId(rootElementName);
			if(dt != null && dt.getRootElementType() != null ){
				dt.getRootElementType().setName(rootElementName);
			}
			if(d != null && d.getRootElement() != null) {
				d.getRootElement().setName(rootElementName);
			}
		}
	}

	/**
	 * If the flow already carries toVersion, only the 5.1 root-name check runs. Otherwise its
	 * non-virtual forms are brought to toVersion first, then each flow step runs in turn, each
	 * writing the version the next condition tests. A flow at 5.2.1 passes through the 5.3
	 * permissions, 5.3.1, the 6.0 steps to 6.1.2, the spreadsheet url step, 6.1.3, 7.0 and 7.1.0
	 * before toVersion is written.
	 */
	public static void upgradeFlowType(Application a , FlowType ft, String toVersion, boolean force) {
		if (toVersion.equals(ft.getObvefenVersion())) {
			fixupFlowTypeRoot(ft);
			ft.setObvefenVersion(toVersion);
			return;
		}
		for (Object o : ft.getActivityTypes()){
			if (o instanceof FormActivityType) {
				FormActivityType fat = (FormActivityType)o;
				if (!fat.isVirtual()){
					// Embedded forms are called with createMetadata false and inFlow true, so they
					// skip metadata creation and the root-name step.
					upgradeFormType(a, fat.getFormType().getFormType(), toVersion, force, false, true);
				}
			}
		}
		// When forced, the 4.1.4 deployment and metadata step runs for any version, but the
		// version moves to 4.1.4 only for 4.0 and 4.1 flows.
		if (force ||
				"4.0".equals(ft.getObvefenVersion()) ||
				"4.0.1".equals(ft.getObvefenVersion()) ||
				"4.1".equals(ft.getObvefenVersion()) ||
				"4.1.0".equals(ft.getObvefenVersion()) ||
				"4.1.1".equals(ft.getObvefenVersion()) ||
				"4.1.2".equals(ft.getObvefenVersion()) ||
				"4.1.3".equals(ft.getObvefenVersion())
				)  {
			upgradeFlowTypeTo4_1_4(a, ft);
			if (ft.getObvefenVersion().startsWith("4.0") || ft.getObvefenVersion().startsWith("4.1")) {
				ft.setObvefenVersion("4.1.4");
			}
		}
		// Matches 4.1 followed by anything, such as the 4.1.4 written just above, but not plain
		// 4.1.
		if(ft.getObvefenVersion().startsWith("4.1") && ft.getObvefenVersion().substring("4.1".length()).length() > 0){
			upgradeFlowTypeTo5_0_1(ft);
			ft.setObvefenVersion("5.0.1");
		}
		if ("5.0.1".equals(ft.getObvefenVersion()) || "5.0.2".equals(ft.getObvefenVersion()) || "5.0.3".equals(ft.getObvefenVersion())) {
			upgradeFlowTypeTo5_1(ft);
		}

		if ("5.1".equals(ft.getObvefenVersion())) {
			upgradeFlowTypeTo5_1_1(ft);
		}

		// The 5.2 step saves the flow itself and writes 5.2, which the next condition then picks
		// up.
		if ("5.1.1".equals(ft.getObvefenVersion())){
			upgradeFlowTypeTo5_2(a, ft);
		}

		if ("5.2".equals(ft.getObvefenVersion()) || "5.2.1".equals(ft.getObvefenVersion()) || "5.2.2".equals(ft.getObvefenVersion())){
			upgradeFlowTypeTo5_3(a, ft);
		}

		if ("5.3".equals(ft.getObvefenVersion()) || "5.3.0".equals(ft.getObvefenVersion())) {
			// nothing to upgrade for this step
			ft.setObvefenVersion("5.3.1");
		}

		// Any 5.3.x flow gets the MODIFY_TASK operation and the PDF mapping rewrite, then jumps to
		// 6.1.2, past the checks for earlier 6.1 values.
		if (ft.getObvefenVersion().startsWith("5.3")) {
			upgradeFlowTypeTo6_0(ft);
			upgradeFormFlowPdfMappingsTo6_0(a, ft);
			ft.setObvefenVersion("6.1.2");
		}

		// 6.1.2 is matched by prefix, so suffixed values are also set to exactly 6.1.2.
		if (ft.getObvefenVersion().equals("6.1") || "6.1.1".equals(ft.getObvefenVersion()) ||ft.getObvefenVersion().startsWith("6.1.2")) {
			correctSpreadsheetUrl(ft);
			ft.setObvefenVersion("6.1.2");
		}

		if (ft.getObvefenVersion().startsWith("6.1.2")){
			upgradeFlowTypeTo6_1_3(a, ft);
			ft.setObvefenVersion("6.1.3");
		}

		// Exact 6.1.3 to 6.1.8, and any 6.2, 6.3 or 6.4 value, share the 7.0 namespace step.
		if (ft.getObvefenVersion().equals("6.1.3")
				|| ft.getObvefenVersion().equals("6.1.4")
				|| ft.getObvefenVersion().equals("6.1.5")
				|| ft.getObvefenVersion().equals("6.1.6")
				|| ft.getObvefenVersion().equals("6.1.7")
				|| ft.getObvefenVersion().equals("6.1.8")
				|| ft.getObvefenVersion().startsWith("6.2")
				|| ft.getObvefenVersion().startsWith("6.3")
				|| ft.getObvefenVersion().startsWith("6.4")) {
			upgradeFlowTypeTo7_0(a, ft);
			ft.setObvefenVersion("7.0");
		}

		// Any 7.0.x flow gains an EDIT operation and moves to 7.1.0.
		if (ft.getObvefenVersion().startsWith("7.0")) {
			ft.getOperations().add(Creator.createSecuredOperation(Operation.EDIT));
			ft.setObvefenVersion("7.1.0");
		}

		// Written last whatever steps ran, so versions newer than every check above are simply
		// restamped.
		ft.setObvefenVersion(toVersion);
	}

	/**
	 * Appends a MODIFY_TASK operation to the flow's secured operations.
	 */
	private static void upgradeFlowTypeTo6_0(FlowType flt) {
		flt.getOperations().add(Creator.createSecuredOperation(Operation.MODIFY_TASK));
	}
	@SuppressWarnings("deprecation")
	private static void upgradeFlowTypeTo5_3(Application a, FlowType flt) {
		FlowSubmissionService ss = ApplicationContainer.getFlowSubmissionService();
		String resourceId = FN.join(new String[] {flt.getId(), a.getId(), a.getOwner().getId(), a.getOwner().getTenant().getId()},"!");
		SecuredResource securedResource = ss.findSecuredResourceById(resourceId);
		List<SecuredOperation> ops = flt.getOperations();
		ops.clear();
		if (securedResource != null) {
			ops.addAll(securedResource.getOperations());
			// The check reads the flow's own operation list, which ops is, so operations copied
			// just above count as present.
			if (!SecurityUtil.hasSecuredOperation(flt, Operation.USE)) {
				ops.add(Creator.createSecuredOperation(Operation.USE));
			}
			if (!SecurityUtil.hasSecuredOperation(flt, Operation.SUBMISSION_VIEW)) {
				ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_VIEW));
			}
			if (!SecurityUtil.hasSecuredOperation(flt, Operation.SUBMISSION_EDIT)) {
				ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_EDIT));
			}
			if (!SecurityUtil.hasSecuredOperation(flt, Operation.AUDIT_VIEW)) {
				ops.add(Creator.createSecuredOperation(Operation.AUDIT_VIEW));
			}
		} else {
			ops.add(Creator.createSecuredOperation(Operation.USE));
			ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_VIEW));
			ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_EDIT));
			ops.add(Creator.createSecuredOperation(Operation.AUDIT_VIEW));
		}
		flt.setObvefenVersion("5.3");
	}


	/**
	 * Moves a 5.1.1 flow onto the 5.2 model. Its theme becomes a colour scheme or a style error,
	 * form generation activities become flow-level generation mappings, and embedded forms get the
	 * 5.2 form changes. The result is saved before the version is set to 5.2.
	 */
	private static void upgradeFlowTypeTo5_2(Application a , FlowType flt){

		if(Upgrade.isGlobalNouveauBlueTheme(flt.getTheme())){
			flt.setTheme(getGlobalNouveauTheme());
		}

		//need to port theme to the style/colorScheme.
		if(flt.getTheme() == null){
				// With no flow theme, an application theme other than the global Nouveau or
				// Nouveau Blue ones cannot be carried over, so the flow gets style error 2.
				if(a.getTheme() != null && 
						!Upgrade.isGlobalNouveauTheme(a.getTheme()) &&
						!Upgrade.isGlobalNouveauBlueTheme(a.getTheme())){
					Upgrade.setStyleError(flt, 2);
				}
		} else if(Upgrade.isGlobalNouveauTheme(flt.getTheme())){
			flt.getStyle().setColorScheme(null);
			flt.setTheme(null);
		} else if(Upgrade.isGlobalNouveauBlueTheme(flt.getTheme())){
			flt.setTheme(null);
			flt.getStyle().setColorScheme(Upgrade.getAquaColorScheme().getId());
		} else {
			// Any other theme is dropped and recorded as style error 2.
			flt.setTheme(null);
			Upgrade.setStyleError(flt, 2);
		}

		// Activity types to drop are collected and removed after the loop, because the loop
		// iterates the live activity type list.
		List<ActivityType> activityTypesToRemove = new ArrayList<ActivityType>();
		boolean saveChanges = false;
		for (Object o : flt.getActivityTypes()){
			if (o instanceof FormGenerationActivityType) {
				FormGenerationActivityType fgat = (FormGenerationActivityType)o;
				saveChanges = true;
				activityTypesToRemove.add(fgat);
				List<FormGenerationMapping> fgms = flt.getFormGenerationMappings();
				for(FormGenerationMapping fgm : fgat.getFormGenerationMappings()){
					// Each mapping is copied into the flow with its own copy of the activity's
					// precondition, so the precondition outlives the removed activity.
					FormGenerationMapping fgmCopy = EcoreUtil.copy(fgm);
					fgms.add(fgmCopy);
					if(fgat.getPrecondition()!=null) {
						fgmCopy.setPrecondition((RuleType)EcoreUtil.copy(fgat.getPrecondition()));
					}
					flt.getAssets().addAll(fgm.getAssets());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						// The old template bytes are read from the activity asset location, and
						// that asset is then removed. If loading throws, the removal is skipped
						// and the mapping below is given an empty template.
						PersisterManager.getPersister().loadAsset(PersisterIds.getFlowActivityAssetKey(
								a.getOwner().getTenant().getId(),
								a.getOwner().getId(),
								a.getId(), flt.getId(),
								fgat.getId(),
								fgm.getId(),
								fgm.getFormTemplateName()),
								baos);
						PersisterManager.getPersister().onRemoveAsset(a, a.getOwner(), flt, fgat, fgm, fgm.getFormTemplateName());
					} catch (IOException e) {
						LOGGER.error("Error upgrading form generation activity type to a flow based form generation mapping.  Exception on getting the old template/asset.",e);
					}
					FormGenerationAdapter fga =  FormGenerationAdapter.get(fgmCopy);
					try {
						fga.setTemplate(flt, fga.getTemplateName(), new ByteArrayInputStream(baos.toByteArray()));
					} catch (Exception e) {
						LOGGER.error("Error upgrading form generation activity type to a flow based form generation mapping.  Exception on setting the template on the adapter.", e);
					}
				}
			}
		}

		//remove the wizard activities (have been replaced by the new  flow based PDF generation).
		for (Activity ac : new ArrayList<Activity>(flt.getDefaultFlow().getActivities())) {
			// The loop runs over a copy because activities are removed from the flow's live list.
			// Neighbours are relinked only where they still point at the removed activity: with A,
			// G, B in sequence, A's next becomes B and B's previous becomes A.
			if(ac instanceof FormGenerationActivity){
				if (ac.getPrevious() != null && ac.getPrevious().getNext() == ac){
					ac.getPrevious().setNext(ac.getNext());
				}
				if (ac.getNext() != null && ac.getNext().getPrevious() == ac){
					ac.getNext().setPrevious(ac.getPrevious());
				}
				flt.getDefaultFlow().getActivities().remove(ac);
			}
		}
		for (ActivityType at : activityTypesToRemove){
			flt.getActivityTypes().remove(at);
		}


		//need upgrade subforms to 5.2

		for (ActivityType at : flt.getActivityTypes()){
			if (at instanceof FormActivityType) {
				FormActivityType fat = (FormActivityType)at;
				// Virtual activities and those without a form type are skipped.
				if (!fat.isVirtual() && fat.getFormType() != null){
					FormType ft = fat.getFormType().getFormType();
					upgradeFormTypeTo5_2(a, ft);
					// A form style error is copied to the activity's style and ORed into the
					// flow's style, creating either style when missing.
					if(ft.getStyle()!=null && ft.getStyle().getStyleError() > 0){
						StyleType st = fat.getStyle();
						if(st==null){
							fat.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
						}
						fat.getStyle().setStyleError(ft.getStyle().getStyleError());
						st = flt.getStyle();
						if(st==null){
							flt.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
						}
						Upgrade.setStyleError(flt, fat.getStyle().getStyleError());
					}
					// The on-demand flag is passed up so that
					// onDemandUpgradeFlowTypeToCurrentVersion later visits this flow's forms.
					if (ft.isUpgradeRequired()) {
						flt.setUpgradeRequired(true);
					}
				}
			}
		}

		// A failed save is only logged, and the version below is still set to 5.2.
		try {
			FlowTypeWrapperAdapter.doSaveFlowType(a, flt);
		} catch (IOException e) {
			LOGGER.error("Error upgrading form generation activity type to a flow based form generation mapping.  Exception on saving the upgraded flowtype", e);
		}
		flt.setObvefenVersion("5.2");
	}


	/**
	 * Applies the 5.0.1 namespace and resource type changes to every document type of the flow.
	 */
	private static void upgradeFlowTypeTo5_0_1(FlowType ft) {
		upgradeDocTypesTo5_0_1(ft.getDocumentTypeSet().getDocumentTypes());
	}

	private static void upgradeFlowTypeTo5_1_1(FlowType flt) {
		flt.setObvefenVersion("5.1.1");
	}

	/**
	 * The theme is mapped with a null default, so a flow without a theme keeps none. An empty
	 * external id takes the name of the from-scratch document type's root element type.
	 */
	private static void upgradeFlowTypeTo5_1(FlowType flt) {
		Theme newTheme = upgradeThemeTo5_1(flt.getTheme(), null);
		if (newTheme != flt.getTheme()) {
			LOGGER.info("Upgrading FlowType {} theme to {} ...", flt.getId(), newTheme != null ? newTheme.getName() : "<nothing>");
			flt.setTheme(newTheme);
		}
		DocumentType dt = FormsUtil.findFromScratchDocumentType(flt);
		if(flt.getExtId()==null || flt.getExtId().length()==0){
			flt.setExtId(dt.getRootElementType().getName());
		}
		flt.setObvefenVersion("5.1");
	}

	/**
	 * Convenience overload that never forces and always creates metadata.
	 */
	public static void upgradeFormType(Application a, FormType ft, String toVersion, boolean inFlow) {
		upgradeFormType(a, ft, toVersion, false, true, inFlow);
	}

	/**
	 * Walks the form type through each version step in order. As in upgradeFlowType, most steps
	 * write the version the next condition tests, and the target version is written at the end if
	 * it still differs. createMetadata only governs the 4.1.4 step, and inFlow only skips the
	 * root-name step. A form at 6.2.1 gains an EDIT operation and 7.1.0, then the 7.3 control
	 * changes and 7.3.0, then toVersion.
	 */
	public static void upgradeFormType(Application a, FormType ft, String toVersion, boolean force, boolean createMetadata, boolean inFlow) {

		// 3.4.x forms are treated as 4.0 and go through the 4.x steps below.
		if("3.4".equals(ft.getObvefenVersion()) || "3.4.1".equals(ft.getObvefenVersion()) || "3.4.2".equals(ft.getObvefenVersion()) || "3.4.3".equals(ft.getObvefenVersion()))
			ft.setObvefenVersion("4.0");

		// Control ids of the default form are processed on every call, whatever the version.
		if(ft.getDefaultForm() != null )
			ControlIdFixer.fixIds(ft.getDefaultForm().getRootControl(), false );

		if ("4.0".equals(ft.getObvefenVersion()) ||
				"4.0.1".equals(ft.getObvefenVersion()) ||
				"4.1".equals(ft.getObvefenVersion()) ||
				"4.1.0".equals(ft.getObvefenVersion()) ||
				"4.1.1".equals(ft.getObvefenVersion()) ||
				"4.1.2".equals(ft.getObvefenVersion()) ||
				"4.1.3".equals(ft.getObvefenVersion())
				) {
			// Without createMetadata the version still moves to 4.1.4, so the metadata step is not
			// attempted on a later run.
			if(createMetadata){
				upgradeFormTypeTo4_1_4(a, ft);
			}
			ft.setObvefenVersion("4.1.4");
		}
		// Runs the 5.0 date control replacement and the 5.0.1 document type changes; the latter
		// writes 5.0.1.
		if(ft.getObvefenVersion().startsWith("4.1") && ft.getObvefenVersion().substring("4.1".length()).length() > 0){
			upgradeFormTypeTo5_0(ft);
			upgradeFormTypeTo5_0_1(ft);
		}

		// A forced upgrade reapplies the 5.0.1 document type changes and writes 5.0.1 whatever the
		// version was, so every step below then runs again from 5.0.1.
		if (force || "5.0".equals(ft.getObvefenVersion())) {
			upgradeFormTypeTo5_0_1(ft);
		}

		if ("5.0.1".equals(ft.getObvefenVersion()) || "5.0.2".equals(ft.getObvefenVersion()) ||"5.0.3".equals(ft.getObvefenVersion()))
			upgradeFormTypeTo5_1(ft);

		if(!inFlow){
			// forms inside a flow skip the root element fix
			fixupFormTypeRoot(ft);
		}

		if ("5.1".equals(ft.getObvefenVersion())) {
			upgradeFormTypeTo5_1_1(ft);
		}
		if("5.1.1".equals(ft.getObvefenVersion())){
			upgradeFormTypeTo5_2(a, ft);
		}

		if ("5.2".equals(ft.getObvefenVersion()) || "5.2.1".equals(ft.getObvefenVersion()) || "5.2.2".equals(ft.getObvefenVersion())){
			upgradeFormTypeTo5_3(a, ft);
		}

		if ("5.3".equals(ft.getObvefenVersion()) || "5.3.0".equals(ft.getObvefenVersion())) {
			// nothing to upgrade for this step
			ft.setObvefenVersion("5.3.1");
		}

		// Unlike flows, forms get only the PDF mapping rewrite here, with no MODIFY_TASK
		// operation.
		if (ft.getObvefenVersion().startsWith("5.3")) {
			upgradeFormFlowPdfMappingsTo6_0(a, ft);
			ft.setObvefenVersion("6.1.2");
		}

		// The spreadsheet url step leaves the version unchanged, and the next block moves every
		// 6.1 value on.
		if (ft.getObvefenVersion().equals("6.1") || "6.1.1".equals(ft.getObvefenVersion()) ||ft.getObvefenVersion().startsWith("6.1.2")) {
			correctSpreadsheetUrl(ft);
		}

		if (ft.getObvefenVersion().startsWith("6.1")
				|| ft.getObvefenVersion().startsWith("6.2")
				|| ft.getObvefenVersion().startsWith("6.3")
				|| ft.getObvefenVersion().startsWith("7.0")
				) {
			ft.getOperations().add(Creator.createSecuredOperation(Operation.EDIT));
			ft.setObvefenVersion("7.1.0");
		}

		// Runs the 7.3 output and combo box changes, which also rebuild the control type cache.
		if (ft.getObvefenVersion().startsWith("7.1") || ft.getObvefenVersion().startsWith("7.2")) {
			upgrade73Controls(ft);
			ft.setObvefenVersion("7.3.0");
		}

		if(!toVersion.equals(ft.getObvefenVersion())){
			ft.setObvefenVersion(toVersion);
		}

	}

	/**
	 * Returns true if the theme's id is "_Q6pJIagiEdyrUJr3HP_61Q" (clear global theme id).
	 * @param theme to check
	 */
	private static boolean isGlobalClearTheme(Theme theme) {
		if(theme==null)
			return false;
		// A proxy is not resolved. Its URI is searched for the id instead, and the global-owner
		// check is skipped.
		if (((InternalEObject)theme).eIsProxy()) {
			URI uri = ((InternalEObject)theme).eProxyURI();
			if(uri!=null && uri.toString().contains("_Q6pJIagiEdyrUJr3HP_61Q")){
				return true;
			}
			return false;
		}
		// A loaded theme must carry the id and belong to a global user type, so a user's own theme
		// with the same id does not match.
		return theme != null && "_Q6pJIagiEdyrUJr3HP_61Q".equals(theme.getId()) && ApplicationContainer.isGlobalUserType(theme.getOwner());
	}

	/**
	 * Returns true if the theme's id is "_w218Ecm4EdyRdaUav2cgrg" (Professional Blue global theme id).
	 * @param theme to check
	 */
	private static boolean isGlobalProfessionalBlueTheme(Theme theme) {
		if(theme==null)
			return false;
		// Same proxy rule as isGlobalClearTheme.
		if (((InternalEObject)theme).eIsProxy()) {
			URI uri = ((InternalEObject)theme).eProxyURI();
			if(uri!=null && uri.toString().contains("_w218Ecm4EdyRdaUav2cgrg")){
				return true;
			}
			return false;
		}
		return theme != null && "_w218Ecm4EdyRdaUav2cgrg".equals(theme.getId()) && ApplicationContainer.isGlobalUserType(theme.getOwner());
	}

	/**
	 * Returns true if the theme's id is "_ta7ognQvEeKAUPWdZb7RTQ" (Nouveau Blue global theme id).
	 */
	private static boolean isGlobalNouveauBlueTheme(Theme theme) {
		if(theme==null)
			return false;
		if (((InternalEObject)theme).eIsProxy()) {
			URI uri = ((InternalEObject)theme).eProxyURI();
			if(uri!=null && uri.toString().contains("_ta7ognQvEeKAUPWdZb7RTQ")){
				return true;
			}
			return false;
		}
		return theme != null && "_ta7ognQvEeKAUPWdZb7RTQ".equals(theme.getId()) && ApplicationContainer.isGlobalUserType(theme.getOwner());
	}

	/**
	 * Returns true if the theme's id is "_TmlKoR4BEeKea8kjVKlcuw" (Nouveau global theme id).
	 *
	 * @param theme to check
	 */
	private static boolean isGlobalNouveauTheme(Theme theme) {
		if(theme==null)
			return false;
		if (((InternalEObject)theme).eIsProxy()) {
			URI uri = ((InternalEObject)theme).eProxyURI();
			if(uri!=null && uri.toString().contains("_TmlKoR4BEeKea8kjVKlcuw")){
				return true;
			}
			return false;
		}
		return theme != null && "_TmlKoR4BEeKea8kjVKlcuw".equals(theme.getId()) && ApplicationContainer.isGlobalUserType(theme.getOwner());
	}

	/**
	 * Returns the global theme with id "_TmlKoR4BEeKea8kjVKlcuw" (Nouveau), or null if not found.
	 */
	private static Theme getGlobalNouveauTheme() {
		// Looks the theme up by id among the global user's themes on every call, without the
		// caching getAquaColorScheme uses.
		User admin = ApplicationContainer.getGlobalUser();
		if (admin != null) {
			for (Theme theme : admin.getThemes()) {
				if ("_TmlKoR4BEeKea8kjVKlcuw".equals(theme.getId()))
					return theme;
			}
		}
		return null;
	}

	/**
	 * Returns the global theme with id "_ta7ognQvEeKAUPWdZb7RTQ" (Nouveau Blue), or null if not found.
	 */
	private static Theme getGlobalNouveaBlueTheme() {
		User admin = ApplicationContainer.getGlobalUser();
		if (admin != null) {
			for (Theme theme : admin.getThemes()) {
				if ("_ta7ognQvEeKAUPWdZb7RTQ".equals(theme.getId()))
					return theme;
			}
		}
		return null;
	}

	/**
	 * Just sets the version to 5.1.1.
	 */
	private static void upgradeFormTypeTo5_1_1(FormType ft){
		ft.setObvefenVersion("5.1.1");
	}

	/**
	 * Aqua scheme from the global user. It stays null until a scheme named Aqua is found, so the
	 * lookup reruns on each call until then.
	 */
	private static ColorScheme aquaColorScheme = null;

	/**
	 * Searches the global user's colour schemes by name and keeps the first match for later calls.
	 * Returns null when there is none.
	 */
	public static ColorScheme getAquaColorScheme() {
		if(aquaColorScheme == null){
			User admin = ApplicationContainer.getGlobalUser();
			for(ColorScheme cs : admin.getColorSchemes()){
				if("Aqua".equals(cs.getName())){
					aquaColorScheme = cs;
					break;
				}
			}
		}
		return aquaColorScheme;
	}
	/**
	 * Visits the form type and its control types with UpgradeFormTypeTo5_2Visitor, passes the
	 * result to CustomTypesFixer.fix, and only then writes 5.2.
	 */
	private static void upgradeFormTypeTo5_2(Application a , FormType ft) {
		new ETraversor(new UpgradeFormTypeTo5_2Visitor(a, ft), ETraversorStrategy.VISIT_CONTROL_TYPE_AND_FORMTYPE_STRATEGY).traverse(ft, null);
		CustomTypesFixer.fix(ft);
		ft.setObvefenVersion("5.2");
	}

	/**
	 * Applies the 5.2 style model changes that can be made directly, and sets upgradeRequired on
	 * uft for those left to OnDemandUpgradeFormTypeTo5_2Visitor. Style errors and flags always go
	 * to uft, the form type given to the constructor, even when the visited form type is a
	 * different one.
	 */
	public static final class UpgradeFormTypeTo5_2Visitor extends EVisitor<ControlType> {
		Application a;
		FormType uft;
		private UpgradeFormTypeTo5_2Visitor(Application a , FormType ft){
			this.a = a;
			this.uft = ft;
		}


		public Object visitIn(FormType ft, EVisitorContext<ControlType> ctx) {

			// Any font setting marks the form for the on-demand pass, which later drops font
			// styling.
			if ((ft.getStyle().getFontSize() != null && ft.getStyle().getFontSize().length()>0)||
				(ft.getStyle().getFontName() != null && ft.getStyle().getFontName().length()>0) ||
				(ft.getStyle().getFontColor() != null && ft.getStyle().getFontColor().length()>0)){
					uft.setUpgradeRequired(true);
			}

			// An empty font size defaults to 12px, which the on-demand pass reads as its base font
			// before clearing it.
			if(ft.getStyle().getFontSize() == null || ft.getStyle().getFontSize().length()==0){
				ft.getStyle().setFontSize("12px");
			}

			//need to port theme to the style/colorScheme.
			if(ft.getTheme() == null){
					// Without a form theme, an application theme other than the global Nouveau or
					// Nouveau Blue ones records style error 2 on uft.
					if(a.getTheme() != null && 
							!Upgrade.isGlobalNouveauTheme(a.getTheme()) &&
							!Upgrade.isGlobalNouveauBlueTheme(a.getTheme())){
						Upgrade.setStyleError(uft, 2);
					}
			} else if(Upgrade.isGlobalNouveauTheme(ft.getTheme())){
				ft.getStyle().setColorScheme(null);
				ft.setTheme(null);
			} else if(Upgrade.isGlobalNouveauBlueTheme(ft.getTheme())){
				// The Nouveau Blue theme becomes the Aqua colour scheme, while the plain Nouveau
				// theme above clears both theme and scheme.
				ft.setTheme(null);
				ft.getStyle().setColorScheme(Upgrade.getAquaColorScheme().getId());
			} else {
				ft.setTheme(null);
				Upgrade.setStyleError(uft, 2);
			}

			// The root control type is shown as a plain group whatever its former display type.
			ft.getRootControlType().setDisplayType(GroupDisplayTypes.GROUP_LITERAL.toString());

			return null;
		}


		public Object visitIn(ControlType ct, EVisitorContext<ControlType> ctx) {

			// Message outputs and triggers get the PRE5_2 colour, which the on-demand pass later
			// replaces.
			if (ct instanceof OutputControlType
					&& TextDisplayTypes.MESSAGE_LITERAL.toString().equals(ct.getDisplayType())) {
				ColoredControl cc = (ColoredControl) ct;
				cc.setControlColor(ControlColors.PRE5_2);
				ct.setCustomDecorator(null);
			} else if (ct instanceof TriggerControlType) {
				ColoredControl cc = (ColoredControl) ct;
				cc.setControlColor(ControlColors.PRE5_2);
			}


			// Panels, and any control with a width or control width, need the on-demand pass to
			// turn widths into columns.
			if (ct instanceof PanelControlType || (ct.getStyle() != null
					&& ((ct.getStyle().getWidth() != null && ct.getStyle().getWidth().length() > 0)
							|| (ct.getStyle().getControlWidth() != null && ct.getStyle().getControlWidth().length() > 0)))) {
				uft.setUpgradeRequired(true);
			}

			StyleType st = ct.getStyle();
			if (st != null) {
				if (st.getBorderColor() != null && st.getBorderColor().length() > 0) {
					uft.setUpgradeRequired(true);
				}
				if (st.getBorderStyle() != null && st.getBorderStyle().length() > 0) {
					uft.setUpgradeRequired(true);
				}
				if (st.getBorderWidth() != null && st.getBorderWidth().length() > 0) {
					uft.setUpgradeRequired(true);
				}

				// A border style of none is removed outright. Other border settings wait for the
				// on-demand pass, which clears them all.
				if ("none".equals(st.getBorderStyle()))
					st.setBorderStyle(null);

				// Margin and padding are cleared on every styled control, and style error 1
				// records on uft that a non-empty value was lost. Combined with error 2, the
				// stored value becomes 3.
				if (st.getMargin() != null && st.getMargin().length() > 0) {
					Upgrade.setStyleError(uft, 1);
				}
				st.setMargin(null);
				if (st.getPadding() != null && st.getPadding().length() > 0) {
					Upgrade.setStyleError(uft, 1);
				}
				st.setPadding(null);
			}

			// Submit controls switch to the SUBMIT trigger display type and lose their control
			// width.
			if (ct instanceof SubmitControlType) {
				ct.setDisplayType(TriggerDisplayTypes.SUBMIT_LITERAL.toString());
				if (ct.getStyle() != null) {
					ct.getStyle().setControlWidth(null);
				}
			}

			if (ct instanceof FormViewerControlType){
				FormViewerControlType fvct = (FormViewerControlType)ct;
				// A generated form URI is cut to start at /genform/, so a/b/genform/x becomes
				// /genform/x. One that already starts there has index 0 and is left alone.
				if (fvct.getGeneratedFormUri()!=null){
					int index = fvct.getGeneratedFormUri().indexOf("/genform/");
					if (index > 0){
						fvct.setGeneratedFormUri(fvct.getGeneratedFormUri().substring(index));
					}
				}
			}
			return null;
		}

	}

	/**
	 * Checks submission/transaction configuration and sets up appropriate metadata/permissions in the new
	 * model if necessary.
	 *
	 * @param a
	 *            the application containing the old submission config
	 * @param ft
	 *            the Form to check
	 */
	private static void upgradeFormTypeTo5_3(Application a, FormType ft) {
		// The resource id is formId!appId!ownerId!tenantId. A stored secured resource supplies the
		// operations, with USE, SUBMISSION_VIEW and SUBMISSION_EDIT added where missing. Otherwise
		// the form gets exactly those three, and no AUDIT_VIEW as flows do.
		FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
		String resourceId = FN.join(new String[] {ft.getId(), a.getId(), a.getOwner().getId(), a.getOwner().getTenant().getId()},"!");
		SecuredResource securedResource = ss.findSecuredResourceById(resourceId);
		if (securedResource != null) {
			List<SecuredOperation> ops = ft.getOperations();
			ops.clear();
			ops.addAll(securedResource.getOperations());
			if (!SecurityUtil.hasSecuredOperation(ft, Operation.USE)) {
				ops.add(Creator.createSecuredOperation(Operation.USE));
			}
			if (!SecurityUtil.hasSecuredOperation(ft, Operation.SUBMISSION_VIEW)) {
				ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_VIEW));
			}
			if (!SecurityUtil.hasSecuredOperation(ft, Operation.SUBMISSION_EDIT)) {
				ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_EDIT));
			}
		} else {
			List<SecuredOperation> ops = ft.getOperations();
			ops.clear();
			ops.add(Creator.createSecuredOperation(Operation.USE));
			ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_VIEW));
			ops.add(Creator.createSecuredOperation(Operation.SUBMISSION_EDIT));
		}
		ft.setObvefenVersion("5.3");
	}

	/**
	 * Rewrites old PDF field mapping ids containing [id: into a control id, an index and a mapped
	 * attribute, and removes mappings whose id lacks [id:. Nothing changes when the container is
	 * not a DocumentTypeContainer.
	 */
	private static void upgradeFormFlowPdfMappingsTo6_0(Application a, FormGenerationContainer ft) {
		List<FormGenerationMapping> fgms = ft.getFormGenerationMappings();

		for(FormGenerationMapping fgm : fgms){

			FormGenerationAdapter.get(fgm);

			if(!(ft instanceof DocumentTypeContainer)){
				return;
			}

			// Maps each element type id to the control types bound to it. It is used below to find
			// the node type name that prefixes the old id.
			Map<String,Set<ControlType>> etToControlTypeMap = FormGenerationAdapter.getElementTypeControlTypeMappingForFormOrFlowType((DocumentTypeContainer)ft);

			// Get a list of all the field mappings that need to be removed because the mapping
			// doesn't have the right syntax.
			Set<FormFieldMapping> mappingsToRemove = new HashSet<FormFieldMapping>();

			for(FormFieldMapping ffm : fgm.getFormFieldMappings()){
				// Each mapping starts as attribute NONE with index 1, and the parsing below
				// overrides these values.
				ffm.setMappedAttribute(MappedFieldAttributeType.NONE);
				ffm.setMappedIndex(1);
				String complicatedId = ffm.getEFormDataField();
				if(complicatedId != null && complicatedId.contains("[id:")){
					// For person.SIGNATURE[id:abc:2] the id is abc and the index is 2. Without a
					// second colon, as in person[id:abc], the id runs to the character before the
					// last, here abc, and the index stays 1. A non-numeric index also falls back
					// to 1.
					int startPos = complicatedId.indexOf("[id:") + 4;
					int endPos = complicatedId.indexOf(':', startPos);

					String ntId = complicatedId.substring(startPos, endPos > 0 ? endPos : complicatedId.length()-1);

					ffm.setEFormDataField(ntId);
					if(endPos > 0 && complicatedId.length() > endPos){
						try{
							ffm.setMappedIndex(Integer.parseInt(complicatedId.substring(endPos+1,complicatedId.length()-1)));
						}catch(NumberFormatException e){
							ffm.setMappedIndex(1);
						}
					}
					Set<ControlType> cts = etToControlTypeMap.get(ntId);

					if( cts != null && cts.size() > 0){
						// Only the first control type bound to the id is used.
						ControlType ct = cts.iterator().next();
						String nodeTypeName = ((NodeType)ct.getBindingType().getNodeType()).getName();
						// The text after the node type name and a dot selects the attribute.
						// .{COMMENT}, .SIGNATURE and .SIGNED_DATE map directly. Otherwise, for a
						// simple element, the first allowed value whose part before = starts that
						// text gives OPTION: allowed value red=Red with color.red[id:abc] gives
						// OPTION red.
						if(complicatedId.startsWith(nodeTypeName) && complicatedId.charAt(nodeTypeName.length()) == '.') {
							String restOfComplicatedId = complicatedId.substring(nodeTypeName.length());
							if(restOfComplicatedId.startsWith(".{COMMENT}")){
								ffm.setMappedAttribute(MappedFieldAttributeType.COMMENT);
							}else if(restOfComplicatedId.startsWith(".SIGNATURE")){
								ffm.setMappedAttribute(MappedFieldAttributeType.SIGNATURE);
							}else if(restOfComplicatedId.startsWith(".SIGNED_DATE")){
								ffm.setMappedAttribute(MappedFieldAttributeType.SIGNATURE_DATE);
							}else if(ct.getBindingType().getNodeType() instanceof SimpleElementType){
								SimpleElementType set = (SimpleElementType)ct.getBindingType().getNodeType();
								String possibleOption = restOfComplicatedId.substring(1);
								for(String item : set.getValueType().getAllowedValues()){
									String[] parts = item.split("=");
									if(parts.length >= 1 && possibleOption.startsWith(parts[0])){
										ffm.setMappedAttribute(MappedFieldAttributeType.OPTION);
										ffm.setMappedAttributeValue(parts[0]);
										break;
									}
								}
							}
						}
					}
				}else{
					//if we couldn't parse out the control id, then this needs to be deleted
					//it uses the old mapping syntax which doesn't exist anymore.
					mappingsToRemove.add(ffm);
				}
			}
			//iterate over all the bad mappings and remove them
			for(FormFieldMapping ffm : mappingsToRemove){
				// Removal happens after the loop, which iterates this same list.
				fgm.getFormFieldMappings().remove(ffm);
			}
		}
	}

	/**
	 * Applies the deferred 5.2 style changes once, only to forms the 5.2 step flagged, then clears
	 * the flag so later calls do nothing.
	 */
	public static void onDemandUpgradeFormTypeToCurrentVersion(FormType ft) {
		if (ft.isUpgradeRequired()) {
			new ETraversor(new OnDemandUpgradeFormTypeTo5_2Visitor(),ETraversorStrategy.VISIT_CONTROL_TYPE_AND_FORMTYPE_STRATEGY).traverse(ft, null);
			ft.setUpgradeRequired(false);
		}
	}

	/**
	 * Turns the widths flagged by the 5.2 step into a 12-column layout and strips font and border
	 * styling. formWidth and formFont start at 600 and 12 and change only when visitIn(FormType)
	 * parses a px value. Control widths are scaled against whatever values those fields hold.
	 */
	public static final class OnDemandUpgradeFormTypeTo5_2Visitor extends EVisitor<ControlType> {
		/**
		 * Each format parses a number only when it carries its suffix. The percent format also
		 * divides by 100, so 50% parses as 0.5.
		 */
		final static DecimalFormat pctDF = new DecimalFormat("0.0#%");
		final static DecimalFormat pxDF = new DecimalFormat("0.0#px");
		final static DecimalFormat emDF = new DecimalFormat("0.0#em");


		double formWidth = 600; // default form width in px
		double formFont = 12; // default font size in px

		public Object visitIn(FormType t, EVisitorContext<ControlType> ctx) {
			String fsize = t.getStyle().getFontSize();
			// A font size not given in px is ignored, and the default stays.
			if (fsize!=null && fsize.length() > 0) {
				try {
					formFont = pxDF.parse(fsize.trim()).doubleValue();
				} catch (Exception e) {}
			}
			// font styling is dropped
			t.getStyle().setFontSize(null);
			t.getStyle().setFontColor(null);
			t.getStyle().setFontName(null);

			String width = t.getStyle().getWidth();
			if (width!=null && width.length() > 0) {
				// A form width not given in px is ignored, and the 600 default stays.
				try {
					formWidth = pxDF.parse(width.trim()).doubleValue();
				} catch (Exception e) {}
			}
			return null;
		}

		public Object visitIn(ControlType ct, EVisitorContext<ControlType> ctx) {
			if (ct instanceof OutputControlType
					&& TextDisplayTypes.MESSAGE_LITERAL.toString().equals(ct.getDisplayType())) {
				ColoredControl cc = (ColoredControl) ct;
				cc.setControlColor(ControlColors.NONE);
			} else if (ct instanceof TriggerControlType) {
				ColoredControl cc = (ColoredControl) ct;
				cc.setControlColor(ControlColors.DEFAULT);
				ct.setUseDefaultDecorator(true);
			}

			StyleType st = ct.getStyle();
			if (st != null) {
				String w = st.getWidth();
				if (w == null && !(ct instanceof SwitchControlType)) {
					w = st.getControlWidth();
				}
				if (w != null && !(ct instanceof TableControlType)) {
					// migrate widths (%, px or em) to a number of columns out of 12
					double width = -1;
					// The width is tried as a percentage, then as px relative to formWidth, then
					// as em times formFont relative to formWidth. All three yield a fraction of
					// the form: with the defaults, 50% and 300px both give 0.5, and 10em gives
					// 120/600 = 0.2.
					try {
						width = pctDF.parse(w.trim()).doubleValue();
					} catch (Exception e) {
						try {
							width = pxDF.parse(w.trim()).doubleValue();
							width = width / (formWidth);
						} catch (Exception e1) {
							try {
								width = emDF.parse(w.trim()).doubleValue();
								width = (width * formFont) / formWidth;
							} catch (Exception e2) {}
						}
					}
					if (width > 0) {
						// The fraction is rounded to twelfths, so 0.5 gives 6 and 0.2 gives 2.4,
						// rounded to 2. Date-time controls shown as date and time get twice the
						// columns, so 25% becomes 6. A result of 0 or 1 gives ONE, and anything
						// over 11 gives TWELVE.
						long lwidth = Math.round((width * 12.0));
						if (ct instanceof DateTimeControlType && TextDisplayTypes.DATE_TIME_LITERAL.getLiteral().equals(ct.getDisplayType())) {
							lwidth = 2 * lwidth;
						}
						if (lwidth == 0 || lwidth == 1) {
							ct.setColumns(Columns.ONE);
						} else if (lwidth == 2) {
							ct.setColumns(Columns.TWO);
						} else if (lwidth == 3) {
							ct.setColumns(Columns.THREE);
						} else if (lwidth == 4) {
							ct.setColumns(Columns.FOUR);
						} else if (lwidth == 5) {
							ct.setColumns(Columns.FIVE);
						} else if (lwidth == 6) {
							ct.setColumns(Columns.SIX);
						} else if (lwidth == 7) {
							ct.setColumns(Columns.SEVEN);
						} else if (lwidth == 8) {
							ct.setColumns(Columns.EIGHT);
						} else if (lwidth == 9) {
							ct.setColumns(Columns.NINE);
						} else if (lwidth == 10) {
							ct.setColumns(Columns.TEN);
						} else if (lwidth == 11) {
							ct.setColumns(Columns.ELEVEN);
						} else {
							ct.setColumns(Columns.TWELVE);
						}
					}
				}

				// Switches keep their control width, tables keep both widths, and every other
				// control loses both.
				if (ct instanceof SwitchControlType) {
					st.setWidth(null);
				} else if (!(ct instanceof TableControlType)) {
					// tables keep their widths, everything else is cleared
					st.setWidth(null);
					st.setControlWidth(null);
				}

				st.setBorderWidth(null);// Nuke borders from all controls
				st.setBorderColor(null);
				st.setBorderStyle(null);

				// submit controls with the s-submit class start on a new line
				if (ct instanceof SubmitControlType && st.getCssClass()!=null && st.getCssClass().contains("s-submit")) {
					ct.getStyle().setNewLine(true);
				}
			}
			return null;
		}
	}

	/**
	 * Runs the on-demand form pass on every non-virtual form activity of a flagged flow. Each form
	 * still checks and clears its own flag.
	 */
	public static void onDemandUpgradeFlowTypeToCurrentVersion(FlowType flt) {
		if(flt.isUpgradeRequired()){
			for(ActivityType at : flt.getActivityTypes()){
				if(at.isVirtual()){
					continue;
				}
				if(!(at instanceof FormActivityType)){
					continue;
				}
				FormActivityType fat = (FormActivityType)at;
				onDemandUpgradeFormTypeToCurrentVersion(fat.getFormType().getFormType());
			}
		}
	}

	/**
	 * ORs the error bit into the style of a FormType or FlowType, creating the style if absent;
	 * any other Type is left unchanged. The bits used here are 1 for lost margin or padding and 2
	 * for a theme that could not be carried over.
	 */
	private static void setStyleError(Type ft, int error){
		StyleType st = null;
		if(ft instanceof FormType){
			st = ((FormType)ft).getStyle();
			if(st == null){
				st = FormTypeFactory.eINSTANCE.createStyleType();
				((FormType)ft).setStyle(st);
			}
		}else if(ft instanceof FlowType){
			st = ((FlowType)ft).getStyle();
			if(st == null){
				st = FormTypeFactory.eINSTANCE.createStyleType();
				((FlowType)ft).setStyle(st);
			}
		}
		if(st != null){
			st.setStyleError(st.getStyleError() | error);
		}
	}
	/**
	 * Runs validation and MobileFormTypeService.handleEditFinish on the form and maps the theme
	 * with a null default, so unthemed forms stay unthemed. An empty external id is filled from
	 * the root element type's name before 5.1 is written.
	 */
	private static void upgradeFormTypeTo5_1(FormType ft){
		Form form = ft.getDefaultForm();

		//if there are errors in the form it will make sure that the upgradeRequired is set.
		FormValidAnalyzer.validateForm(form, true);

		MobileFormTypeService.handleEditFinish(ft);

		Theme newTheme = upgradeThemeTo5_1(ft.getTheme(), null);
		if (newTheme != ft.getTheme()) {
			LOGGER.info("Upgrading FormType {} theme to {} ...", ft.getId(), newTheme != null ? newTheme.getName() : "<nothing>");
			ft.setTheme(newTheme);
		}

		DocumentType dt = FormsUtil.findFromScratchDocumentType(ft);
		if(ft.getExtId()==null || ft.getExtId().length()==0){
			ft.setExtId(dt.getRootElementType().getName());
		}
		ft.setObvefenVersion("5.1");
	}

	/**
	 * Writes 5.0.1 after the document type changes, which is why a forced upgradeFormType restarts
	 * from this version.
	 */
	private static void upgradeFormTypeTo5_0_1(FormType ft){
		upgradeDocTypesTo5_0_1(ft.getDocumentTypeSet().getDocumentTypes());
		ft.setObvefenVersion("5.0.1");
	}

	/**
	 * For XSD document types with a loaded schema, records the schema wrapper id and adds the
	 * element's target namespace if it has one. Other types get their own target namespace added
	 * to their namespace list when missing. A resource type with a url and a real write method is
	 * then split: the write method moves to a write resource type with the same url and
	 * NULL_LITERAL read. The read side keeps only its read method and is dropped if it has none.
	 */
	private static void upgradeDocTypesTo5_0_1(List<DocumentType> docTypes) {
		for(DocumentType dt : docTypes){
			if(dt instanceof XSDDocumentType){
				XSDElementDeclaration element = ((XSDDocumentType)dt).getXsdElementDeclaration();
				XSDSchema xsd = element.getSchema();
				if(xsd != null && !xsd.eIsProxy()){
					SchemaWrapper sw = (SchemaWrapper) XMLSchemaWrapperAdapter.get(xsd).getSchemaWrapper();
					Resource appResource = sw.eContainer().eResource();

					if( element.getTargetNamespace() != null && element.getTargetNamespace().length() > 0){
						DocumentTypeGenerator.addNamespace((XSDDocumentType)dt, appResource.getURI(), element.getTargetNamespace(), true);
					}
					((XSDDocumentType)dt).setSchemaWrapperId(sw.getId());
				}
			}else{
				if(!DocumentTypeGenerator.containsNamespace(dt.getNamespaces(), dt.getTargetNamespace())){
					NamespaceType nst = DocumentTypeFactory.eINSTANCE.createNamespaceType();
					nst.setNamespace(dt.getTargetNamespace());
					dt.getNamespaces().add(nst);
				}
			}
			String uri = dt.getResourceType() != null ? dt.getResourceType().getURI() : null;
			if( uri != null && uri.length() > 0){
				// A url with no write method means no separate write resource, so that resource is
				// cleared and the split below is skipped.
				if(dt.getResourceType().getWriteMethod() == null || 
						HttpMethods.NULL_LITERAL.equals(dt.getResourceType().getWriteMethod())){
					//no write method, so no separate write resource type
					dt.setWriteResourceType(null);
					continue;
				}

				//move the write settings to the write resource type
				DocumentsUtil.getWriteResourceType(dt).setURI(uri);
				DocumentsUtil.getWriteResourceType(dt).setWriteMethod(dt.getResourceType().getWriteMethod());
				DocumentsUtil.getWriteResourceType(dt).setReadMethod(HttpMethods.NULL_LITERAL);

				DocumentsUtil.getResourceType(dt).setWriteMethod(HttpMethods.NULL_LITERAL);
				if(dt.getResourceType().getReadMethod() == null || 
						HttpMethods.NULL_LITERAL.equals(dt.getResourceType().getReadMethod())){
					//if there is no read method left, throw the resource type out
					dt.setResourceType(null);
				}
			}

		}
	}

	private static void upgradeFormTypeTo5_0(FormType ft) {
		new ETraversor(new UpgradeFormTypeTo5_0Visitor(ft.getDefaultForm()), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(ft.getDefaultForm(), null);
	}

	/**
	 * Replaces each date input control with a date-time control built by ControlTypeHandlers. The
	 * form is kept so that repeat instances can be found.
	 */
	public static final class UpgradeFormTypeTo5_0Visitor extends EVisitor<Control> {
		private Form form;

		public UpgradeFormTypeTo5_0Visitor(Form form) {
			this.form = form;
		}
		public Object visitIn(Control c, EVisitorContext<Control> ctx) {
			ControlType ct = c.getType();

			// replace <date> input controls with date controls; inside a repeat the
			// existing repeat items are carried over to the new control.
			if (ct instanceof InputControlType && TextDisplayTypes.DATE_LITERAL.toString().equals(ct.getDisplayType())) {
				List<Instance> instances = null;
				// Instances of the old type are gathered before the control is replaced, and only
				// when the control sits inside a repeat.
				if (EObjectUtil.getAscendent(c, RepeatControl.class) != null) {
					instances = InstanceUtil.allInstancesOf(ct, form);
				}
				Control nc = ControlTypeHandlers.handleFromScratchDateTimeControl(TextDisplayTypes.DATE_LITERAL.toString(), c);
				ControlTypeHandlers.replaceControl(nc, c, true);
				if (instances != null) {
					ControlTypeHandlers.replaceRepeatItems(c, nc, instances, form);
				}
			}
			return null;
		}
	}

	/**
	 * The root control type's cache is reset and rebuilt after the visit, once the controls have
	 * been changed.
	 */
	private static void upgrade73Controls(FormType ft) {
		new ETraversor(new Upgrade73ControlsVisitor(), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(ft.getDefaultForm(), null);
		ControlTypesCache.get(ft.getRootControlType()).reset();
		ControlTypesCache.get(ft.getRootControlType()).initialize();
	}

	public static final class Upgrade73ControlsVisitor extends EVisitor<Control> {
		/**
		 * An output control's current value, cast to String, becomes its output value.
		 */
		public Object visitIn(OutputControl c, EVisitorContext<Control> ctx) {
			c.setOutputValue((String) c.getValue());
			return null;
		}
		public Object visitIn(ComboBoxControl c, EVisitorContext<Control> ctx) {
			ComboBoxControlType ct = (ComboBoxControlType) c.getType();
			// This only acts when no options source is set. A URL containing /users, or no URL at
			// all, gives obvefenUsers.
			if (StringUtils.isEmpty(ct.getOptionsSrcType())) {
				if (!StringUtils.isEmpty(ct.getOptionsUrl())){
					if(ct.getOptionsUrl().contains("/users")) {
						ct.setOptionsSrcType("obvefenUsers");
					} else if(ct.getOptionsUrl().contains("/roles")) {
						ct.setOptionsSrcType("obvefenRoles");
					}

					// replace the tenant segment of the url with {form.tenant.id}
					String url = ct.getOptionsUrl();
					// The tenant segment after /tn/, up to the next slash, is replaced, so
					// /api/tn/t1/users becomes /api/tn/{form.tenant.id}/users. A url without /tn/,
					// or without a slash after the tenant, is kept as it is. A url naming neither
					// /users nor /roles keeps an empty source type.
					int startTenantPart = url.indexOf("/tn/");
					int endTenantPart = startTenantPart >= 0 ? url.indexOf("/", startTenantPart + 4) : -1;
					if(startTenantPart>=0 && endTenantPart>=0)
						ct.setOptionsUrl(url.substring(0, startTenantPart + 4)
								+ "{form.tenant.id}" + url.substring(endTenantPart));
				} else {
					ct.setOptionsSrcType("obvefenUsers");
				}
			}
			return null;
		}
	}

	private static void upgradeFormTypeTo4_1_4(Application a , FormType ft) {
		doUpgradeFormTypeOrFlowTypeTo4_1_4(a, ft);
	}

	private static void upgradeFlowTypeTo4_1_4(Application a, FlowType ft) {
		doUpgradeFormTypeOrFlowTypeTo4_1_4(a, ft);
	}

	/**
	 * Only types that are both Public and DeployableType are handled. Public types go to
	 * PRODUCTION while ApplicationContainer reports an upgrade in progress, or when they have no
	 * deploy state yet. The form metadata type is then looked up or created in its own
	 * transaction, and any failure is logged with the type's path rather than stopping the
	 * upgrade.
	 */
	private static void doUpgradeFormTypeOrFlowTypeTo4_1_4(final Application a,final Type type) {
		if ((type instanceof Public) && (type instanceof DeployableType)) {
			if(ApplicationContainer.isUpgradeInProgress() && ((Public)type).isPublic()){
				//if being upgraded from a previous version
				((DeployableType)type).setDeployState(DeployState.PRODUCTION);
			} else if(((DeployableType)type).getDeployState()==null && ((Public)type).isPublic()) {
				//if no deploy state is set yet
				((DeployableType)type).setDeployState(DeployState.PRODUCTION);
			}

			final FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
			try {
				ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						FormMetadataTypeCreator.getOrCreateFormMetadataType(ss, a , type);
					}
				});
			}catch (Exception e) {
				try {
					LOGGER.warn("Exception upgrading deployment state for form: .../tn/" + a.getOwner().getTenant().getId() +
							"/user/" + a.getOwner().getId() +
							"/app/" + a.getId() +
							(type instanceof FormType ? "/formtype/" : "/flowtype/") +
							type.getId(), e);
				}catch(Exception e1){
					LOGGER.warn("Exception " + e1.getMessage() + " trying to print error message for exception: " + e);
				}
			}
		}
	}

	/**
	 * Only writes the version, and the 3.1 it sets matches none of the later checks in
	 * upgradeApplication.
	 */
	public static void upgradeApplicationTo3_1(Application a) {
		if ("3.1".equals(a.getVersion()))
			return;
		a.setVersion("3.1");
	}

	/**
	 * Runs the LDAP configuration step first, so the credential copy can reuse a configuration
	 * that step created.
	 */
	public static void upgradeTenant(Tenant t) {
		upgradeTenantTo6_1(t);
		upgradeTenantTo6_3(t);
	}

	public static void upgradeTenantTo6_1(Tenant t) {
		// Applies only to tenants that have no configuration and whose security manager name
		// contains LDAP. The settings come from global configuration parameters with the
		// com.obvefen.security.ldap prefix, and an empty set only logs a warning.
		if (t.getConfiguration() == null && t.getSecurityManagerName() != null
				&& t.getSecurityManagerName().contains("LDAP")) {
			Properties props = ApplicationContainer.getConfigParamsStartingWith("com.obvefen.security.ldap");
			if (props.isEmpty()) {
				LOGGER.warn("Upgrade failure. No ldap parameters were configured for tenant: " + t.getName());
				return;
			}
			LDAPConfiguration ldap = LDAPSecurityManagerProvider.toLDAPConfiguration(props);
			Configuration configuration = new ConfigurationImpl();
			configuration.setSecurity(ldap);
			t.setConfiguration(configuration);
			// The tenant row is written with the new configuration and the class name of its
			// current security manager.
			UserDBUtil.updateTenant(t.getId(), t.getName(), t.getDescription(), t.getMaxUsers(), t.isAnonymousSignup(),
					t.getWizards(), t.getCfServerUrl(), t.isApiEnabled(), t.isFlowsDisabled(), t.getSessionTimeout(),
					t.getDefaultDeployState(), t.getFromEmail(), configuration, SecurityManagerFactory.getSecurityManager(t).getClass().getName());
		}
	}

	/**
	 * Copies each global HTTP credential into the tenant's configuration once, since the
	 * GlobalCredentialsCopied flag stops a second copy. The tenant is written to the database only
	 * when a configuration was created or credentials were copied.
	 */
	public static void upgradeTenantTo6_3(Tenant t) {
		if (HttpClientHolder.getGlobalCredentials().size() > 0) {
			boolean updateTenant = false;
			// need to populate the config with the stored system ones, if we havent done so already
			Configuration tenantConfiguration = t.getConfiguration();
			if (tenantConfiguration == null) {
				tenantConfiguration = new ConfigurationImpl();
				t.setConfiguration(tenantConfiguration);
				updateTenant = true;
			}
			if (!tenantConfiguration.isGlobalCredentialsCopied()) {
				updateTenant = true;
				List<Credentials> credentialsList = tenantConfiguration.getCredentials();
				// Each credential map is read by fixed keys, and the port entry must already be an
				// Integer.
				for (Map<String, Object> credInfo : HttpClientHolder.getGlobalCredentials()) {
					Credentials credentials = new CredentialsImpl();
					credentials.setUserName((String) credInfo.get("userName"));
					credentials.setPassword((String) credInfo.get("password"));
					credentials.setHost((String) credInfo.get("host"));
					credentials.setDomain((String) credInfo.get("domain"));
					credentials.setPort((Integer) credInfo.get("port"));
					credentials.setRealm((String) credInfo.get("realm"));
					credentials.setScheme((String) credInfo.get("scheme"));
					credentialsList.add(credentials);
				}
				tenantConfiguration.setGlobalCredentialsCopied(true);
			}
			if (updateTenant) {
				UserDBUtil.updateTenant(t.getId(), t.getName(), t.getDescription(), t.getMaxUsers(), t.isAnonymousSignup(),
						t.getWizards(), t.getCfServerUrl(), t.isApiEnabled(), t.isFlowsDisabled(), t.getSessionTimeout(),
						t.getDefaultDeployState(), t.getFromEmail(), tenantConfiguration,
						SecurityManagerFactory.getSecurityManager(t).getClass().getName());
			}
		}
	}


	/*
	 * correct the spreadsheet urls from 6.1 and up.
	 */
	public static void correctSpreadsheetUrl(ActionTypeContainer atc) {
		// Only spreadsheet save actions are changed, and atc must also be a DocumentTypeContainer.
		// The write url is cut before its first /w/, so base/s1/w/x becomes base/s1. A url without
		// /w/ is left unchanged, so repeated calls do nothing. The request parameters are then
		// rebuilt from the url-decoded aux2 value.
		URIActionType uriActionType;
		uriActionType = atc.getUriAction();
		if (uriActionType == null) return;
		if (!UriActions.SAVE_TO_GOOGLE_SPREADSHEET_ACTION_LITERAL.equals(uriActionType.getAction()))
			return; // don't upgrade the url if is not a spreadsheet action
		DocumentType dt = FormsUtil.findFromScratchDocumentType((DocumentTypeContainer) atc);
		ResourceType wrt  = DocumentsUtil.getWriteResourceType(dt);
		String url = StringUtils.substringBefore(wrt.getURI(), "/w/");
		if (url.equals(wrt.getURI())) return;
		wrt.setURI(url);
		String param;
		try {
			param = URLDecoder.decode(uriActionType.getAux2(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // utf-8 is always supported
		}
		SaveToGoogleSpreadsheetsWizardResource.setRequestParams(param, uriActionType);
	}

	/**
	 * Copies the printable flag of each virtual form activity type onto its virtual node.
	 */
	private static void upgradeFlowTypeTo6_1_3(Application a , FlowType flt){
		for (ActivityType at : flt.getActivityTypes()){
			if (at instanceof FormActivityType && at.isVirtual() && at.isPrintable()) {
				at.getVirtualNode().setPrintable(true);
			}
		}
	}

	/**
	 * Makes sure the from-scratch document type lists its own target namespace, inserting it first
	 * when missing rather than appending it as upgradeDocTypesTo5_0_1 does.
	 */
	private static void upgradeFlowTypeTo7_0(Application a , FlowType flt){
		DocumentType dt = FormsUtil.findFromScratchDocumentType(flt);

		String namespace = dt.getTargetNamespace();
		boolean foundIt = false;
		for (NamespaceType nst : dt.getNamespaces()) {
			if (nst.getNamespace().equals(namespace)){
				foundIt = true;
				break;
			}
		}
		if (!foundIt){
			NamespaceType nst = DocumentTypeFactory.eINSTANCE.createNamespaceType();
			nst.setNamespace(namespace);
			dt.getNamespaces().add(0, nst);
		}
	}

}
