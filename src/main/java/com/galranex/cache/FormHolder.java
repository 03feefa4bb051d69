/*
 * Keeps a Form instance in a cache holder and turns it into, and back from, a zip stream of named
 * entries. marshall writes these entries in order: the EMF-saved form model, an object stream of
 * form parameters and configuration, the initial-state updates, a map of section signature
 * properties, and one entry per signature-image attachment. The unmarshaller in getValue reads the
 * same entries back in that order, then re-runs validation and template rules through prepareForm.
 * writeFormParams and readFormParams read and write positionally, so their field sequences must
 * stay identical, and the same holds for writeSignatures and readSignatures. Separately,
 * writeExternal and readExternal carry the form id, submission id and lock user, so a holder
 * without its value can still report them.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.impl.ControlImpl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.util.TemplateRuleAdapter;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.CollectionHelper;
import com.galranex.forms.storage.cache.impl.TypedHolderImpl;
import com.galranex.forms.storage.cache.impl.ValueHolderImpl;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.ControlsCache;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.InitialStateAdapter;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormHolder extends TypedHolderImpl<Form, FormType, FormHolder> {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.cache.FormHolder");
	/**
	 * Values restored by readExternal; the getters below use them only when no Form value is held.
	 */
	private String formId;
	private String submissionId;
	private String lockUserIdentifier;
	/**
	 * Set from the Flow passed to a constructor or copied from a replica source; it is not written
	 * by writeExternal, so a holder rebuilt through readExternal keeps it null.
	 */
	private String flowId;

	/**
	 * Default constructor.
	 */
	public FormHolder() {
		super();
	}

	/**
	 * Constructs an FormHolder instance.
	 * 
	 * @param value - the Form instance to hold at runtime.
	 * @param extId - the extId of the form type (path, etc)
	 * @param type - the type of the value instance to hold
	 * @param subject - subject
	 * @param t - tenant
	 * @param owner - owner of app
	 * @param app - app
	 */
	public FormHolder(Form value, String extId, FormType type, Subject subject, Tenant t,
			User owner, Application app) {
		// Delegates with no flow, leaving flowId null.
		this(value, extId, type, subject, t, owner, app, null);
	}

	/**
	 * Constructs an FormHolder instance.
	 * 
	 * @param value - the Form instance to hold at runtime.
	 * @param extId - the extId of the form type (path, etc)
	 * @param type - the type of the value instance to hold
	 * @param subject - subject
	 * @param t - tenant
	 * @param owner - owner of app
	 * @param app - app
	 * @param fl - flow
	 */
	public FormHolder(Form value, String extId, FormType type, Subject subject,
			Tenant t, User owner, Application app,
			Flow fl) {
		// The form type's version is stored as the holder's type version; getValue later refuses
		// to unmarshal when the application's form type reports a different version.
		super(value, extId, type, unbox(type.getVersion()), subject, t, owner, app);

		if (fl != null) {
			flowId = fl.getId();
		}
	}

	/**
	 * Constructs an FormHolder instance.
	 * 
	 * @param value - the Form instance to hold at runtime.
	 * @param extId - the extId of the form type (path, etc)
	 * @param type - the type of the value instance to hold
	 * @param subject - subject
	 * @param formHolder - another FormHolder instance which this is a replica of.
	 */
	public FormHolder(Form value, String extId, FormType type, Subject subject,
			FormHolder formHolder) {
		// Copies the flow id from the holder being replicated, since the superclass constructor
		// receives only that holder.
		super(value, extId, type, unbox(type.getVersion()), subject, formHolder);
		flowId = formHolder.getFlowId();
	}

	public String getFlowId() {
		return flowId;
	}

	/**
	 * Get the id of the underlying value (Form). If getValue is non-null, it returns
	 * getValue().getId() otherwise it returns the id read during deserialization.
	 * @return the id of the form instance.
	 */
	public String getFormId() {
		if (getValue() != null) return getValue().getId();
		return formId;
	}

	/**
	 * Get the submissionId
	 * @return the submissionId
	 */
	public String getSubmissionId() {
		if (getValue() != null) return getValue().getSubmissionId();
		return submissionId;
	}

	/**
	 * Get the user identifier who has locked the form
	 * @return the lockUserIdentifier
	 */
	public String getLockUserIdentifier() {
		// Reads the lock user from the live form's configuration adapter; the field is the
		// fallback after deserialization without a value.
		if (getValue() != null) return ConfigurationAdapter.get((Instance) getValue()).getLockUserIdentifier();
		return lockUserIdentifier;
	}

	@Override
	public FormType getType(Application app) {
		// Without an application there is nowhere to look up the type, so null is returned instead
		// of failing.
		if (app == null) return null;
		return FormsService.getFormType(app, getTypeId());
	}

	/**
	 * Unmarshall the form from the runtime.
	 * @param app - app
	 * @return the form instance.
	 */
	@Override
	public Form getValue(final Application app) {
		return this.readValue(new ValueHolder.Unmarshaller<Form, FormHolder>() {
			@Override
			public Form unmarshal(FormHolder holder, ZipInputStream is) throws IOException {

				// A null application yields a null form rather than an exception.
				if (app == null) return null;

				// Get the form type from the application.
				FormType formType = holder.getType(app);
				if (formType == null)
					throw new IllegalStateException("Could not find formtype in application: was the form deleted? "
							+ this);

				int ftVersion = formType.getVersion();
				// Example: a holder stored with type version 3 while the application's form type
				// is now at version 4 logs a warning and returns null instead of loading a model
				// built for another version.
				if (ftVersion != holder.getTypeVersion()) {
					logger.warn("Could not unmarshall form instance: the formtype is version incompatible (formtype version = "
							+ ftVersion + ", expecting " + FormHolder.this.getTypeVersion() + "): " + this);
					return null;
				}

				ResourceSet rset = getResourceSet(null);
				// Load the form.
				ZipEntry entry = is.getNextEntry();
				// The first entry is the EMF form model; an empty stream means nothing was
				// marshalled.
				if (entry == null) return null;

				String name = holder.getKey() + ".form";

				Form form = null;
				try {
					URI uri = uri(name);
					Resource rs = createResource(rset, uri);
					// The unclosable wrapper keeps the EMF load from closing the zip stream, which
					// still holds the later entries; closeEntry in finally moves past this entry
					// even when loading fails.
					rs.load( new ValueHolderImpl.UnclosableInputStream(is), null);
					form = CollectionHelper.getContent(rs, Form.class);
					Initializer.initForm(form);
				} finally {
					is.closeEntry();
				}

				// Second entry: the form parameters written by writeFormParams.
				entry = is.getNextEntry();
				if (entry == null) return null;

				// Each entry was written with its own ObjectOutputStream and stream header, so a
				// fresh ObjectInputStream is needed for each entry.
				ObjectInputStream ois = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
				try {
					// ClassNotFoundException and JSONException from the parameter stream are
					// wrapped in IOException, so the unmarshaller's single checked exception
					// covers them.
					form = readFormParams(
							ApplicationContainer.getGlobalUser(), app, form, ois);
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				} catch (JSONException e) {
					throw new IOException(e);
				} finally {
					is.closeEntry();
				}

				InitialStateAccumulator isa = FormsUtil.getInitialStateAccumulator(form);

				// The accumulator must exist and be registered before the third entry's updates
				// are applied to it.
				if (isa == null) {
					isa = new InitialStateAccumulator();
					AdapterUtil.getEObjectAdapter(form).register(isa,
							InitialStateAccumulator.getNotificationStrategy());
				}

				entry = is.getNextEntry();

				if (entry == null) return null;

				ois = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
				try {
					Object updates = ois.readObject();
					// A null object here matches marshall writing null when the form had no
					// accumulator; the updates are then left as they are.
					if (updates != null) isa.setUpdates((Map<Object, Object>) updates);
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				} finally {
					is.closeEntry();
				}
				
				// Signatures must be read after readFormParams, which clears every attachment;
				// readSignatures then re-creates the signature-image attachments from the
				// remaining entries.
				readSignatures(form, is);
				
				// Runs validation and the initial template rules on the restored form before it is
				// handed out.
				prepareForm(form);

				return form;
			}
		});
	}

	@Override
	public void marshall(FormHolder holder, Form form, ZipOutputStream os) throws IOException {

		ResourceSet rset = getResourceSet(form.eResource());
		String name = form.getId() + ".form";

		os.putNextEntry(new ZipEntry(name));
		try {
			// A form already held in a resource is saved as it is; otherwise it is placed in a new
			// resource named after the form id so EMF can save it.
			Resource rs = form.eResource();
			if (rs == null){
				URI uri = uri(name);
				rs = createResource(rset, uri);
				rs.getContents().add(form);
			}	
			// Saved through an unclosable wrapper so that later entries can still be written to
			// the zip.
			rs.save( new ValueHolderImpl.UnclosableOutputStream(os), null);
		} finally {
			os.closeEntry();
		}

		String paramsName = form.getId() + ".params";

		os.putNextEntry(new ZipEntry(paramsName));
		// One ObjectOutputStream per entry; flushing before closeEntry pushes its buffered bytes
		// into this entry rather than the next one.
		ObjectOutputStream oos = new ObjectOutputStream(
			new ValueHolderImpl.UnclosableOutputStream(os));
		try {
			writeFormParams(form, oos);
		} finally {
			oos.flush();
			os.closeEntry();
		}

		InitialStateAccumulator isa = FormsUtil
				.getInitialStateAccumulator(form);

		// The third entry holds the accumulator's updates map, or null when the form has none,
		// which getValue treats as no updates.
		paramsName = form.getId() + ".isa";

		os.putNextEntry(new ZipEntry(paramsName));
		oos = new ObjectOutputStream(new ValueHolderImpl.UnclosableOutputStream(os));
		try {
			if (isa != null) {
				oos.writeObject(isa.getUpdates());
			} else {
				oos.writeObject(null);
			}
		} finally {
			oos.flush();
			os.closeEntry();
		}
		
		// Signature entries go last because readSignatures treats every entry after the section
		// property map as an attachment until the stream ends.
		writeSignatures(form, os);
		
		os.flush();
	}
	
	/**
	 * Visitor that collects every SectionControl reached from a starting control; the controls
	 * list accumulates across calls, so writeSignatures uses a new instance each time.
	 */
	public class SectionControlCollector extends EVisitor<Control> {

		List<Control> controls = new ArrayList<Control>();

		public List<Control> gatherSections(Control control) {
			// Walks the control tree with the control strategy, calling visitIn for each control,
			// and returns the collected list in visiting order.
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(control, null);
			return controls;
		}

		public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {
			if (control instanceof SectionControl) {
				controls.add(control);
			}

			return null;// return null to traverse all children
		}
	}
	
	/**
	 * Writes the section signature map entry, followed by one entry per signature-image attachment
	 * named after that attachment.
	 */
	private void writeSignatures(Form form, ZipOutputStream os) throws IOException {
		
		//marshall the signature properties of each section as a map keyed by section id
		Map<String, Map<Object, Object>> sectionSignPropertiesMap = new HashMap<String, Map<Object, Object>>();
		
		List<Control> sections = new SectionControlCollector().gatherSections(form.getRootControl());
		
		for ( Control i: sections ) {
			if (i instanceof SectionControl) {
				SectionControl sc = (SectionControl)i;
				Map<Object, Object> signatureProperties = new HashMap<Object, Object>();
				sectionSignPropertiesMap.put(sc.getId(), signatureProperties);
				
				// EXTID lets readSignatures find candidate controls by type ext id before matching
				// on the section id key.
				signatureProperties.put("EXTID", sc.getType().getExtId());
				
				// integer keys are feature ids restored with eSet in readSignatures
				signatureProperties.put(9, sc.isSignatureLocked());
				signatureProperties.put(10, sc.getSignDate());
				signatureProperties.put(11, sc.getSignUser());
				signatureProperties.put(13, sc.getSignUserFullName());
				signatureProperties.put(12, sc.isSigned());
				signatureProperties.put(15, sc.getSignatureImageUrl());
			}
		}
		
		// This entry is written even when there are no sections, because readSignatures throws
		// when it is missing.
		os.putNextEntry(new ZipEntry("SignedSectionTransientProperties"));
		ObjectOutputStream ooss = new ObjectOutputStream(
			new ValueHolderImpl.UnclosableOutputStream(os));
		
		try {
			ooss.writeObject(sectionSignPropertiesMap);
		} finally {
			ooss.flush();
			os.closeEntry();
		}

		List<Attachment> attachments = form.getDocumentSet().getAttachments();
		for (Attachment a: attachments) {
			//we only want signature images 
			if (DocumentSubmissionSource.hasSignatureImageParameter(a.getContentType())) {
				// Only attachments whose content type carries the signature image parameter get an
				// entry; the other attachments are listed by name in writeFormParams.
				os.putNextEntry(new ZipEntry(a.getName()));
				ObjectOutputStream oos = new ObjectOutputStream(new ValueHolderImpl.UnclosableOutputStream(os));
				try {
					// Field order here must match the reads in readSignatures: attachment id,
					// content type, url, transient flag, content id, a presence flag, then name,
					// type, size and the raw bytes.
					oos.writeUTF(a.getId());
					oos.writeUTF(a.getContentType());
					oos.writeUTF(a.getUrl());
					oos.writeBoolean(a.isTransient());
					ContentData cd = a.getContentData();
					try {
						String name = cd.getName();
						String type = cd.getType();
						long size = cd.getSize();
						// A missing name or type drops into the catch below, which writes only the
						// content id and a false presence flag, so the reader restores content
						// data without name, type or bytes.
						if (name == null || type == null) {
							throw new IOException("Signature content data has no name or type");
						}
						InputStream data = cd.getData().getBinaryStream();
						try {
							oos.writeUTF(cd.getId());
							oos.writeBoolean(true);
							oos.writeUTF(name);
							oos.writeUTF(type);
							oos.writeLong(size);
							// The raw bytes follow the size so the reader can allocate exactly
							// that many bytes; for example, a 2048-byte image is written as size
							// 2048 followed by 2048 bytes.
							IOUtils.copy(data, oos );
						} finally {
							IOUtils.closeQuietly(data);
						}
					} catch (Exception e) {
						oos.writeUTF(cd.getId());
						oos.writeBoolean(false);
					}	
				} finally {
					oos.flush();
					os.closeEntry();
				}
			}
		}
	}
	
	/**
	 * Restores the section signature properties and signature-image attachments written by
	 * writeSignatures; it consumes every remaining entry in the stream.
	 */
	private void readSignatures(Form form, ZipInputStream is) throws IOException {
		//attachments
		List<Attachment> attachments = form.getDocumentSet().getAttachments();		
		ZipEntry entry = is.getNextEntry();
		
		// Unlike the entries read in getValue, a missing signature map is treated as corrupt input
		// and raises an IOException.
		if (entry == null) {
			throw new IOException("Invalid deserialization of form signatures.  Expecting serialized section signature properties.");
		}
		
		ObjectInputStream oiss = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
		try {
			@SuppressWarnings("unchecked")
			Map<String, Map<Object, Object>> sectionSignPropertiesMap = (Map<String, Map<Object, Object>>)oiss.readObject(); 
			
			for (Map.Entry<String, Map<Object, Object>> sectionEntry : sectionSignPropertiesMap.entrySet()) {
				String extId = (String)sectionEntry.getValue().get("EXTID");
				// Controls are looked up by the saved EXTID and then matched on id, so a section
				// whose id no longer exists in the form is skipped silently.
				List<Control> controls = ControlsCache.adapt(form.getRootControl()).getControls(extId);
				for (Control sc: controls){
					if (sc.getId().equals(sectionEntry.getKey())) {
						for (Map.Entry<Object, Object> signProperty: sectionEntry.getValue().entrySet()) {
							// Only integer keys are applied; the EXTID string key is skipped here.
							if (signProperty.getKey() instanceof Integer) {
								((ControlImpl)sc).eSet((Integer)signProperty.getKey(), signProperty.getValue());
							}								
						}
						// Stops at the first control with a matching id.
						break;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IOException("Invalid deserialization of form signatures.  Expecting serialized section signature properties as a map.", e);
		}
		finally {
			is.closeEntry();
		}
		
		// Every remaining entry is an attachment; the loop ends when getNextEntry returns null at
		// the end of the zip.
		while (null != (entry = is.getNextEntry())){
			ObjectInputStream ois = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
			try {
				String attachmentName = entry.getName(); 
				
				Attachment attachment = null;
				for (Attachment a: attachments) {
					// Reuses an existing signature-image attachment with the same name, otherwise
					// creates one; because readFormParams has already cleared the list, a new
					// attachment is created for each entry when called from getValue.
					if (a.getName().equals(attachmentName) && DocumentSubmissionSource.hasSignatureImageParameter(a.getContentType())) {
						attachment = a;
						break;
					}
				}
				
				if (attachment == null) {
					attachment = DocumentFactory.eINSTANCE.createAttachment();
					attachments.add(attachment);
					attachment.setName(attachmentName);
				}
				
				attachment.setId(ois.readUTF());
				attachment.setContentType(ois.readUTF());
				attachment.setUrl(ois.readUTF());
				attachment.setTransient(ois.readBoolean());
				
				ContentData cd = SubmissionFactory.eINSTANCE.createContentData();
				cd.setId(ois.readUTF());
				// The presence flag is false when writeSignatures could not read the content data;
				// the ContentData is then set with only its id.
				if (ois.readBoolean()) {
					cd.setName(ois.readUTF());
					cd.setType(ois.readUTF());
					long size = ois.readLong();
					cd.setSize(size);
					// The buffer is sized from the written size and filled with readFully, which
					// throws EOFException if the entry holds fewer bytes.
					byte buf[] = new byte[(int)size];
					ois.readFully(buf);
					try {
						cd.setData(new SerialBlob(buf));
					} catch (Exception e) {
						throw new IOException(e);
					}
				}	
				
				attachment.setContentData(cd);
			} finally {
				is.closeEntry();
			}
		}
	}		

	/**
	 * Reads form parameters in the exact order writeFormParams wrote them and applies them to the
	 * form's adapters; any change to one method's sequence must be mirrored in the other.
	 */
	public static <T extends TypedHolderImpl<?, ?, ?>> Form readFormParams(User globalUser,
			Application app, 
			Form form, ObjectInputStream ois) throws IOException,
			ClassNotFoundException, JSONException {

		// Placeholder for externalContext.
		JSONObject data = new JSONObject(readUTF(ois));
		FormParameterResolver.get(form).setData(data);

		// The map is read only to advance the stream past the null that writeFormParams writes in
		// this slot.
		Map<String, Object> params = (Map<String, Object>) ois.readObject();
		// Placeholder for parameterMap.
		// The parameterMap read above is not used.

		String locale = readUTF(ois);

		FormLocaleResolver.get(form).setLocale(locale);

		String lang = readUTF(ois);
		String country = readUTF(ois);

		// Example: language en with country US gives Locale(en, US); a null country gives a
		// language-only locale, and a null language leaves the browser locale unset.
		if (lang != null) {
			if (country != null) {
				FormLocaleResolver.get(form).setBrowserLocale(new Locale(lang, country));
			} else {
				FormLocaleResolver.get(form).setBrowserLocale(new Locale(lang));
			}
		}

		String themeBaseUrl = readUTF(ois);
		InitialStateAdapter.get(form).setThemeBaseUrl(themeBaseUrl);

		ConfigurationAdapter ca = ConfigurationAdapter.get(form);

		ca.setFormActionDocs(readUTF(ois));
		ca.setFormActionUrl(readUTF(ois));
		ca.setFormActionMethod(readUTF(ois));
		ca.setFormActionTarget(readUTF(ois));
		ca.setDocActionUrl(readUTF(ois));
		ca.setDocActionSync(readUTF(ois));
		ca.setTaskPerformUrl(readUTF(ois));
		ca.setCancelUrl(readUTF(ois));

		// The eight booleans are read in the same order writeFormParams writes them; swapping two
		// would silently exchange their values.
		ca.setDocActionEnabled(ois.readBoolean());
		ca.setFormActionEnabled(ois.readBoolean());
		ca.setDocUriEnabled(ois.readBoolean());
		ca.setShowPalette(ois.readBoolean());
		ca.setCheckValid(ois.readBoolean());
		ca.setReadOnly(ois.readBoolean());
		ca.setNoDefaultValues(ois.readBoolean());
		ca.setShowDS(ois.readBoolean());

		ca.setDevice(readUTF(ois));
		ca.setBackUrl(readUTF(ois));
		ca.setEmbed(readUTF(ois));
		ca.setWarning(readUTF(ois));

		String timeZone = readUTF(ois);
		// A null or empty zone id leaves the form's time zone unchanged.
		if (timeZone != null && timeZone.length() > 0) {
			ca.setFormTz(TimeZone.getTimeZone(timeZone));
		}

		ca.setEditFormNextPageUrl(readUTF(ois));
		ca.setErrorActionUrl(readUTF(ois));
		ca.setErrorActionMethod(readUTF(ois));
		ca.setErrorActionTarget(readUTF(ois));
		ca.setQueryString(readUTF(ois));

		String themeId = readUTF(ois);
		// The theme is resolved again from its id through the application and form type, rather
		// than being stored itself.
		Theme theme = LoadCurrentThemeFilter.getCurrentTheme(globalUser, app.getOwner(), app,
				form.getType(), themeId);
		ca.setTheme(theme);

		// The flow and activity ids are read to keep the stream aligned, while both settings are
		// set to null on the restored configuration.
		String flowId = readUTF(ois);
		ca.setFlow(null); // the flow is not restored on the form configuration

		String formActivityId = readUTF(ois);
		ca.setFormActivityType(null); // the activity type is not restored on the form configuration

		ca.addAddedAssets((List<String>) ois.readObject());
		ca.addRemovedAssets((List<String>) ois.readObject());

		GenericBucketAdapter ba = GenericBucketAdapter.get(form);
		// These four bucket values are read as whole objects in the order createDate, revision,
		// formId, counter.
		ba.setValue("createDate", ois.readObject());
		ba.setValue("revision", ois.readObject());
		ba.setValue("formId", ois.readObject());
		ba.setValue("counter", ois.readObject());
		// The dirty timestamp follows the flag in the stream and is applied after the flag is set
		// or cleared.
		boolean dirty = ois.readBoolean();
		if (dirty) {
			FormsUtil.setDirty(form);
		} else {
			FormsUtil.clearDirty(form);
		}
		FormsUtil.setDirtyTimestamp(form, ois.readLong());

		// Names of the non-signature attachments that marshall does not store; matching upload
		// controls are emptied so they do not refer to data that was not restored.
		List<String> extIds = (List<String>) ois.readObject();

		if (extIds != null) {
			for (String extId : extIds) {
				// Clear the upload controls whose attachments were not serialized.
				List<Control> controls = ControlsCache.adapt(form.getRootControl()).getControls(
						extId);

				for (Control control : controls) {
					if (control instanceof UploadControl)
						((UploadControl) control).setValues(null);
				}
			}
		}

		// Make sure form doesn't have any attachments.
		form.getDocumentSet().getAttachments().clear();

		return form;
	}

	/**
	 * Writes form parameters and configuration as a fixed sequence of strings, booleans and
	 * objects; readFormParams reads them back positionally.
	 */
	public static void writeFormParams(Form form, ObjectOutputStream oos) throws IOException {
		// Placeholder for externalContext.
		writeUTF(oos, FormParameterResolver.get(form).getData().toString());
		// Placeholder for parameterMap.
		oos.writeObject(null); // See corresponding comment in readFormParams().

		writeUTF(oos, FormLocaleResolver.get(form).getLocale());

		// The browser locale is split into language and country, with null for both when there is
		// none, matching the null checks in readFormParams.
		Locale bLocale = FormLocaleResolver.get(form).getBrowserLocale();
		writeUTF(oos, bLocale != null ? bLocale.getLanguage() : null);
		writeUTF(oos, bLocale != null ? bLocale.getCountry() : null);

		writeUTF(oos, InitialStateAdapter.get(form).getThemeBaseUrl());

		ConfigurationAdapter ca = ConfigurationAdapter.get(form);

		writeUTF(oos, ca.getFormActionDocs());
		writeUTF(oos, ca.getFormActionUrl());
		writeUTF(oos, ca.getFormActionMethod());
		writeUTF(oos, ca.getFormActionTarget());
		writeUTF(oos, ca.getDocActionUrl());
		writeUTF(oos, ca.getDocActionSync());
		writeUTF(oos, ca.getTaskPerformUrl());
		writeUTF(oos, ca.getCancelUrl());

		oos.writeBoolean(ca.isDocActionEnabled());
		oos.writeBoolean(ca.isFormActionEnabled());
		oos.writeBoolean(ca.isDocUriEnabled());
		oos.writeBoolean(ca.isShowPalette());
		oos.writeBoolean(ca.isCheckValid());
		oos.writeBoolean(ca.isReadOnly());
		oos.writeBoolean(ca.isNoDefaultValues());
		oos.writeBoolean(ca.isShowDS());

		writeUTF(oos, ca.getDevice());
		writeUTF(oos, ca.getBackUrl());
		writeUTF(oos, ca.getEmbed());
		writeUTF(oos, ca.getWarning());
		// The time zone is stored as its id string, or null, for TimeZone.getTimeZone on read.
		writeUTF(oos, ca.getFormTz() != null ? ca.getFormTz().getID() : null);

		writeUTF(oos, ca.getEditFormNextPageUrl());
		writeUTF(oos, ca.getErrorActionUrl());
		writeUTF(oos, ca.getErrorActionMethod());
		writeUTF(oos, ca.getErrorActionTarget());

		writeUTF(oos, ca.getQueryString());
		// Theme, flow and activity type are stored only by id.
		writeUTF(oos, ca.getTheme() != null ? ca.getTheme().getId() : null);
		writeUTF(oos, ca.getFlow() != null ? ca.getFlow().getId() : null);
		writeUTF(oos, ca.getFormActivityType() != null ? ca.getFormActivityType().getId() : null);

		oos.writeObject(ca.getAddedAssets());
		oos.writeObject(ca.getRemovedAssets());

		GenericBucketAdapter ba = GenericBucketAdapter.get(form);
		oos.writeObject(ba.getValue("createDate"));
		oos.writeObject(ba.getValue("revision"));
		oos.writeObject(ba.getValue("formId"));
		oos.writeObject(ba.getValue("counter"));
		oos.writeBoolean(FormsUtil.isDirty(form));
		oos.writeLong(FormsUtil.getDirtyTimestamp(form));

		// Stays null when the form has no non-signature attachments, so null is written and
		// readFormParams skips clearing upload controls.
		List<String> extIds = null;
		for (Attachment a : form.getDocumentSet().getAttachments()) {
			//signature images are written separately by writeSignatures
			if (DocumentSubmissionSource.hasSignatureImageParameter(a.getContentType())) {
				continue;
			}
			if (extIds == null) extIds = new ArrayList<String>();
			extIds.add(a.getName());
		}

		oos.writeObject(extIds);
	}

	/**
	 * Readies a freshly restored form: ensures an accumulator and initial state exist, validates
	 * it, switches off default values and evaluates the type's template rules with preload on.
	 */
	private static Form prepareForm(Form form) {
		// Prepare for the first run.

		InitialStateAccumulator isa = FormsUtil.getInitialStateAccumulator(form);

		// When called from getValue the accumulator is already registered at this point, so this
		// branch acts as a guard.
		if (isa == null) {
			isa = new InitialStateAccumulator();

			AdapterUtil.getEObjectAdapter(form).register(isa,
					InitialStateAccumulator.getNotificationStrategy());
		}

		if (form.getInitialState() == null) {
			form.setInitialState(FormFactory.eINSTANCE.createInitialState());
		}

		FormValidAnalyzer.validateForm(form, true, false, true);

		// Both the form flag and the configuration flag are set, so default values are off at both
		// levels before the rules run.
		form.setUseDefaults(false);

		ConfigurationAdapter.get(form).setNoDefaultValues(true);

		// Play all initial rules.  
		form.setPreload(true);

		// Preload is true only while the template rules run and is reset right after.
		TemplateRuleAdapter.get(form.getType()).evalTemplates(form);

		form.setPreload(false);

		return form;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The three strings are read after the superclass fields, in the same order writeExternal
		// writes them.
		super.readExternal(in);

		formId = readUTF(in);
		submissionId = readUTF(in);
		lockUserIdentifier = readUTF(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// Written through the getters, so a held form's current ids and lock user are saved rather
		// than the stored field values.
		writeUTF(out, getFormId());
		writeUTF(out, getSubmissionId());
		writeUTF(out, getLockUserIdentifier());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected StringBuilder toString(StringBuilder sb) {
		// Adds the submission id and lock user to the superclass description, using the getters so
		// live form values are shown.
		return super.toString(sb).append(", submissionId=").append(getSubmissionId()).append(
				", lockUserId=").append(getLockUserIdentifier());
	}
}
