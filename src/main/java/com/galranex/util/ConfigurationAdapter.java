package com.galranex.util;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Theme;
import com.obvefen.security.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Run-time configuration of a form or flow instance: the form-filler options of the request
 * that opened it (action URLs and targets, embedding, device, flags), its theme, time zone and
 * flow context, and the assets added or removed while editing.
 * <p>
 * ConfigurationUtil copies options onto it through reflection: each option has a public String
 * getter and setter, or a boolean isX and setX(boolean), named after the option without its
 * leading underscore ("_formActionUrl" gives getFormActionUrl/setFormActionUrl).
 */
public class ConfigurationAdapter extends AdapterImpl {
	private String formActionUrl;
	private String formActionMethod;
	private String formActionTarget;
	private String errorActionUrl;
	private String errorActionMethod;
	private String errorActionTarget;
	private String docActionUrl;
	private String docActionSync;
	private String taskPerformUrl;
	private String cancelMsg;
	private String cancelTarget;
	private String embed;
	private String backUrl;
	private String formActionDocs;
	private String container;
	private String resize;
	private String scrolling;
	private String center;
	private String border;
	private String height;
	private String width;
	private String device;
	private String queryString;
	private String colorSchemeBaseUrl;
	private String editFormNextPageUrl;
	private String lockUserIdentifier;
	private String warning;
	private String cancelUrl;
	private boolean cancelUrlSet;
	private boolean task;
	private boolean showPalette;
	private boolean showDS;
	private boolean quick;
	private boolean save;
	private boolean unsavedWarning;
	private boolean test;
	private boolean readOnly;
	private boolean noDefaultValues;
	private boolean checkValid;
	private boolean docActionEnabled;
	private boolean formActionEnabled;
	private boolean docUriEnabled;
	private Subject subject;
	private TimeZone formTz;
	private Theme theme;
	private ColorScheme colorScheme;
	private Flow flow;
	private FormActivity formActivity;
	private FormActivityType formActivityType;
	private Boolean rejectable;
	private final List<String> addedAssets = new ArrayList<String>();
	private final List<String> removedAssets = new ArrayList<String>();

	public ConfigurationAdapter() {
		reset();
	}

	/**
	 * The instance's adapter, attached on first use. A null instance gives null.
	 */
	public static ConfigurationAdapter get(Notifier instance) {
		if (instance == null)
			return null;
		EList<Adapter> adapters = instance.eAdapters();
		synchronized (adapters) {
			ConfigurationAdapter ca = (ConfigurationAdapter) EcoreUtil.getExistingAdapter(instance, ConfigurationAdapter.class);
			if (ca == null) {
				ca = new ConfigurationAdapter();
				adapters.add(ca);
			}
			return ca;
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == ConfigurationAdapter.class;
	}

	/**
	 * Returns every setting to its initial value: no options, no flow, theme or time zone, no
	 * assets; saving the submission (FormResource stores one on submit; _save=false turns it off),
	 * unsaved warning, submit validity check and the form, doc and doc URI actions on.
	 */
	public synchronized void reset() {
		formActionUrl = null;
		formActionMethod = null;
		formActionTarget = null;
		errorActionUrl = null;
		errorActionMethod = null;
		errorActionTarget = null;
		docActionUrl = null;
		docActionSync = null;
		taskPerformUrl = null;
		cancelMsg = null;
		cancelTarget = null;
		embed = null;
		backUrl = null;
		formActionDocs = null;
		container = null;
		resize = null;
		scrolling = null;
		center = null;
		border = null;
		height = null;
		width = null;
		device = null;
		queryString = null;
		colorSchemeBaseUrl = null;
		editFormNextPageUrl = null;
		lockUserIdentifier = null;
		warning = null;
		cancelUrl = null;
		cancelUrlSet = false;
		task = false;
		showPalette = false;
		showDS = false;
		quick = false;
		save = true;
		unsavedWarning = true;
		test = false;
		readOnly = false;
		noDefaultValues = false;
		checkValid = true;
		docActionEnabled = true;
		formActionEnabled = true;
		docUriEnabled = true;
		subject = null;
		formTz = null;
		theme = null;
		colorScheme = null;
		flow = null;
		formActivity = null;
		formActivityType = null;
		rejectable = null;
		addedAssets.clear();
		removedAssets.clear();
	}

	/** URL the form action posts to (_formActionUrl). */
	public String getFormActionUrl() {
		return formActionUrl;
	}

	public void setFormActionUrl(String formActionUrl) {
		this.formActionUrl = formActionUrl;
	}

	public String getFormActionMethod() {
		return formActionMethod;
	}

	public void setFormActionMethod(String formActionMethod) {
		this.formActionMethod = formActionMethod;
	}

	public String getFormActionTarget() {
		return formActionTarget;
	}

	public void setFormActionTarget(String formActionTarget) {
		this.formActionTarget = formActionTarget;
	}

	public String getErrorActionUrl() {
		return errorActionUrl;
	}

	public void setErrorActionUrl(String errorActionUrl) {
		this.errorActionUrl = errorActionUrl;
	}

	public String getErrorActionMethod() {
		return errorActionMethod;
	}

	public void setErrorActionMethod(String errorActionMethod) {
		this.errorActionMethod = errorActionMethod;
	}

	public String getErrorActionTarget() {
		return errorActionTarget;
	}

	public void setErrorActionTarget(String errorActionTarget) {
		this.errorActionTarget = errorActionTarget;
	}

	public String getDocActionUrl() {
		return docActionUrl;
	}

	public void setDocActionUrl(String docActionUrl) {
		this.docActionUrl = docActionUrl;
	}

	public String getDocActionSync() {
		return docActionSync;
	}

	public void setDocActionSync(String docActionSync) {
		this.docActionSync = docActionSync;
	}

	public String getTaskPerformUrl() {
		return taskPerformUrl;
	}

	public void setTaskPerformUrl(String taskPerformUrl) {
		this.taskPerformUrl = taskPerformUrl;
	}

	public String getCancelMsg() {
		return cancelMsg;
	}

	public void setCancelMsg(String cancelMsg) {
		this.cancelMsg = cancelMsg;
	}

	public String getCancelTarget() {
		return cancelTarget;
	}

	public void setCancelTarget(String cancelTarget) {
		this.cancelTarget = cancelTarget;
	}

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public String getBackUrl() {
		return backUrl;
	}

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}

	/** Snapshot format of the documents sent with the form action (e.g. "pdf"), or null. */
	public String getFormActionDocs() {
		return formActionDocs;
	}

	public void setFormActionDocs(String formActionDocs) {
		this.formActionDocs = formActionDocs;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public String getResize() {
		return resize;
	}

	public void setResize(String resize) {
		this.resize = resize;
	}

	public String getScrolling() {
		return scrolling;
	}

	public void setScrolling(String scrolling) {
		this.scrolling = scrolling;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	/** "phone", "tablet" or another device name; null or empty when unknown. */
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	/** Query string of the request that set up the instance. */
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getColorSchemeBaseUrl() {
		return colorSchemeBaseUrl;
	}

	public void setColorSchemeBaseUrl(String colorSchemeBaseUrl) {
		this.colorSchemeBaseUrl = colorSchemeBaseUrl;
	}

	public String getEditFormNextPageUrl() {
		return editFormNextPageUrl;
	}

	public void setEditFormNextPageUrl(String editFormNextPageUrl) {
		this.editFormNextPageUrl = editFormNextPageUrl;
	}

	/** Id of the user holding the submission lock of this instance. */
	public String getLockUserIdentifier() {
		return lockUserIdentifier;
	}

	public void setLockUserIdentifier(String lockUserIdentifier) {
		this.lockUserIdentifier = lockUserIdentifier;
	}

	/** Warning shown with the form, if any. */
	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	/**
	 * Also records that a cancel URL was given, even an empty or null one.
	 */
	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
		this.cancelUrlSet = true;
	}

	/**
	 * Whether setCancelUrl was called; an empty cancel URL then means the top window.
	 */
	public boolean isCancelUrlSet() {
		return cancelUrlSet;
	}

	public boolean isTask() {
		return task;
	}

	public void setTask(boolean task) {
		this.task = task;
	}

	public boolean isShowPalette() {
		return showPalette;
	}

	public void setShowPalette(boolean showPalette) {
		this.showPalette = showPalette;
	}

	public boolean isShowDS() {
		return showDS;
	}

	public void setShowDS(boolean showDS) {
		this.showDS = showDS;
	}

	public boolean isQuick() {
		return quick;
	}

	public void setQuick(boolean quick) {
		this.quick = quick;
	}

	public boolean isSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	/** Whether leaving with unsaved changes warns; true unless turned off. */
	public boolean isUnsavedWarning() {
		return unsavedWarning;
	}

	public void setUnsavedWarning(boolean unsavedWarning) {
		this.unsavedWarning = unsavedWarning;
	}

	/** Test mode (_test), honoured for designers only. */
	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** Set when the instance's values come from saved data, so defaults are not applied. */
	public boolean isNoDefaultValues() {
		return noDefaultValues;
	}

	public void setNoDefaultValues(boolean noDefaultValues) {
		this.noDefaultValues = noDefaultValues;
	}

	/** Whether a submit is refused while controls are invalid. */
	public boolean isCheckValid() {
		return checkValid;
	}

	public void setCheckValid(boolean checkValid) {
		this.checkValid = checkValid;
	}

	public boolean isDocActionEnabled() {
		return docActionEnabled;
	}

	public void setDocActionEnabled(boolean docActionEnabled) {
		this.docActionEnabled = docActionEnabled;
	}

	public boolean isFormActionEnabled() {
		return formActionEnabled;
	}

	public void setFormActionEnabled(boolean formActionEnabled) {
		this.formActionEnabled = formActionEnabled;
	}

	public boolean isDocUriEnabled() {
		return docUriEnabled;
	}

	public void setDocUriEnabled(boolean docUriEnabled) {
		this.docUriEnabled = docUriEnabled;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	/** Time zone of the client (_formTz), or null. */
	public TimeZone getFormTz() {
		return formTz;
	}

	public void setFormTz(TimeZone formTz) {
		this.formTz = formTz;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}

	/** The flow this form runs in, null for a stand-alone form. */
	public Flow getFlow() {
		return flow;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	/**
	 * The activity whose form this is; until it is set (FlowService sets it once the form is
	 * made, while the form's initial state may already be generated), the flow's current form
	 * activity, which is the one being run.
	 */
	public FormActivity getFormActivity() {
		if (formActivity == null && flow != null && flow.getCurrent() instanceof FormActivity) {
			return (FormActivity) flow.getCurrent();
		}
		return formActivity;
	}

	public void setFormActivity(FormActivity formActivity) {
		this.formActivity = formActivity;
	}

	/** The activity type of a form type edited inside a flow type. */
	public FormActivityType getFormActivityType() {
		return formActivityType;
	}

	public void setFormActivityType(FormActivityType formActivityType) {
		this.formActivityType = formActivityType;
	}

	/**
	 * Whether the current user may reject the current task; null until computed.
	 */
	public Boolean getRejectable() {
		return rejectable;
	}

	public void setRejectable(boolean rejectable) {
		this.rejectable = Boolean.valueOf(rejectable);
	}

	/** The device option is "phone". */
	public boolean isPhone() {
		return "phone".equals(device);
	}

	/** The device option is "tablet". */
	public boolean isTablet() {
		return "tablet".equals(device);
	}

	/**
	 * Ids of the assets uploaded while editing; they are removed again when the edit is
	 * cancelled.
	 */
	public synchronized List<String> getAddedAssets() {
		return addedAssets;
	}

	public synchronized void addAddedAsset(String assetId) {
		if (assetId != null && !addedAssets.contains(assetId))
			addedAssets.add(assetId);
	}

	/** A null list adds nothing. */
	public synchronized void addAddedAssets(List<String> assetIds) {
		if (assetIds != null) {
			for (String id : assetIds)
				addAddedAsset(id);
		}
	}

	/**
	 * Ids of the assets removed while editing; they are deleted when the edit is committed.
	 */
	public synchronized List<String> getRemovedAssets() {
		return removedAssets;
	}

	/** A null list adds nothing. */
	public synchronized void addRemovedAssets(List<String> assetIds) {
		if (assetIds != null) {
			for (String id : assetIds) {
				if (id != null && !removedAssets.contains(id))
					removedAssets.add(id);
			}
		}
	}
}
