/*
 * Turns the runtime data of a form or flow into a flat list of e-form fields with formatted values
 * for form generation. getEFormFieldsWithValues first walks every document with
 * EformFieldValueCollector to gather mappable element nodes and groups them into repeat lists
 * keyed by element type id. It then walks the controls of the form, or of every form in the flow's
 * form activities, with ReferencingControlCollector to map node ids to the controls bound to them.
 * Each grouped node is converted by its display type: sections give signature date and signature
 * fields, and simple elements give text, choice, date/time or image fields. Image values are read
 * from attachments through getImageFieldFromAttachment, which reads persisted content inside a
 * transaction, and the two shared static parsers are cloned before each parse.
 */
package com.galranex.forms.service;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.SubjectInfo;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.flow.formgen.FormFieldType;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.formgen.FormGenerator;
import com.galranex.forms.flow.formgen.FormGenerator.EFormField;
import com.galranex.forms.flow.formgen.FormGenerator.FieldDescriptor;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Holds only static helpers and two nested visitor classes, so there is no per-instance state to
 * set up before calling getEFormFieldsWithValues.
 */
public class FormGenerationUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			"com.obvefen.forms.service.FormGenerationUtil");
	
	/**
	 * Pattern for printing the signing date of a signed section: abbreviated month name, two-digit
	 * day and four-digit year.
	 */
	private static final String defaultDateFormat = "MMM dd, yyyy";
	/**
	 * Stored DATE values are ISO year-month-day strings and are parsed with this pattern before
	 * being reformatted for display.
	 */
	private static final String isoDateFormat = "yyyy-MM-dd";
	
	/**
	 * Returns null for any instance that is neither a Form nor a Flow, otherwise a list that may
	 * be empty; the order of fields follows HashMap iteration over element type ids, not document
	 * order.
	 */
	public static List<FormGenerator.EFormField> getEFormFieldsWithValues(Instance f) {		
		List<EFormField> eFormFields = new ArrayList<EFormField>();
		// The form time zone from this adapter is applied to every date, datetime and signing date
		// printed below.
		ConfigurationAdapter ca = ConfigurationAdapter.get(f);
		DocumentContainer dc = null;
		if (f instanceof Form) {
			dc = (DocumentContainer)f;
		} else if (f instanceof Flow) {
			dc = (DocumentContainer)f;
		} else {
			LOGGER.error("getEFormFieldsWithValues called with unsupported instance type.");
			return null;
		}
		
		//Collect the runtime data values
		List<Node> nodes = new ArrayList<Node>();
		// A new collector is made for each document, so each call returns only that document's
		// nodes and they are appended here in document order.
		for(Object o: dc.getDocumentSet().getDocuments()) {
			nodes.addAll(new EformFieldValueCollector().collectFieldNodes((Document)o));
		}
		
		//Build a map of node type vs. nodes to represent repeats
		Map<String, List<Node>> nodeTypeNodeListMap = new HashMap<String, List<Node>>();
		//Temp map to detect multiple occurrences under the same parent
		Map<Node, Integer> parentIndexMap = new HashMap<Node, Integer>();
		// parentIndexMap holds each node's position in its own type list, and a child looks up its
		// parent's position. Example: a repeating group has instances at positions 0, 1 and 2, and
		// only the first and third contain child C; the first C lands at 0, the second C gets
		// index 2, so one null pads position 1 and it lands at 2. This keeps repeat numbers
		// aligned across types, and relies on a parent being handled before its children; a parent
		// that is not in the list gives index 0.
		for (Node n: nodes) {
			// The cast holds because the collector only adds SimpleElement and ComplexElement
			// nodes.
			Element e = (Element) n;
			ElementType et = (ElementType)e.getType();
			Integer index = parentIndexMap.get(n.getParent());
			if (index == null) {
				index = 0;
			}
			List<Node> nodeList = nodeTypeNodeListMap.get(et.getId());
			
			if (nodeList == null) {
				nodeList = new ArrayList<Node>();
				nodeTypeNodeListMap.put(et.getId(), nodeList);
			}
			//If there is a gap in indices because some branches have 
			//not data, fill with nulls.
			for (int i = nodeList.size(); i < index; i++) {
				nodeList.add(null);
			}
			nodeList.add(e);
			// Recorded so this node's own children can align their repeat positions to it.
			parentIndexMap.put(n, nodeList.size()-1);
		}
		
		//Map the element types to their control types
		Map<String, Set<ControlType>> etToControlTypeMap = 
				FormGenerationAdapter.getElementTypeControlTypeMappingForFormOrFlowType(
						(DocumentTypeContainer)f.getType());
		
		//Collect the controls in the form/flow
		Map<String, Set<Control>> nodeControlsMap;
		// Keys are node ids; for a flow the map spans the controls of every form in its form
		// activities.
		if (f instanceof Form) {
			nodeControlsMap = new ReferencingControlCollector()
								.collectReferencingControls((Form)f);
		} else {
			nodeControlsMap = new ReferencingControlCollector()
								.collectReferencingControls((Flow)f);
		}

		// Each entry is one element type with its repeats in order, where nulls mark positions
		// with no data.
		for (Map.Entry<String, List<Node>> ntEntry: nodeTypeNodeListMap.entrySet()) {
			// The type is taken from the first non-null node because padding nulls carry no type.
			ElementType et = null;
			for (Node n: ntEntry.getValue()) {
				if (n != null) {
					et = (ElementType)n.getType();
					break;
				}
			}
			
			// The element type's own display type wins; otherwise the first control type in the
			// mapped set is used, which for a set with several members is whichever its iterator
			// gives first.
			String displayType = et.getDisplayType();
			//If the display type is null, get it from the related control types.
			//Just use the first one.
			if (displayType == null) {
				Set<ControlType> controlTypes = etToControlTypeMap.get(et.getId());
				if (controlTypes != null && controlTypes.size() > 0) {
					ControlType ct = controlTypes.iterator().next();
					displayType = ct.getDisplayType();
				}
			}
			
			// The 1-based repeat number passed to buildEformField; only null gaps and simple
			// elements advance it, so a gap keeps later repeats at their original positions.
			int i = 1; //used as an index for this group of repeats
			List<Node> nodeList = ntEntry.getValue();
			for (Node n: nodeList) {
				if (n == null) {
					i++;
					continue;
				}
				
				// maxOccurs > 1 marks every descriptor built below for this node as repeating.
				int maxOccurs = FormGenerationAdapter.determineMaxOccurs(n.getType());

				
				//Section type
				if (GroupDisplayTypes.SECTION_LITERAL.toString().equals(displayType)) {
					String signatureImageUrl = null;
					String textSignature = null;
					Date signedDate = null;
					boolean signedSectionFound = false;
					// For a form, the signing state comes from the first control bound to the
					// section node, taken only when that control is signed.
					if (f instanceof Form) {
						Set<Control> controls = nodeControlsMap.get(n.getId());
						if (controls != null && controls.size() > 0) {
							Control sc = controls.iterator().next();
							if (sc.isSigned()) {
								signedSectionFound = true;
								signatureImageUrl = sc.getSignatureImageUrl();
								textSignature = sc.getSignUserFullName();
								signedDate = sc.getSignDate();
							}
						}
					} else {
						// For a flow, signing state is read from the flow's bucket, with controls
						// under "signedControls" and signature submissions under
						// "signedLockedControls".
						List<Control> signedControls = null;
						List<SignatureSubmission> signatureSubmissions = null;
						GenericBucketAdapter ba = GenericBucketAdapter.get((Flow)f);
						signedControls = (List<Control>)ba.getValue("signedControls");
						signatureSubmissions = (List<SignatureSubmission>)ba.getValue(
								"signedLockedControls");
						// The first control bound to this node ends the search; signedSectionFound
						// takes that control's own signed flag, so an unsigned match leaves the
						// section unsigned and lets the submission lookup run.
						if (signedControls != null) {
							for (Control sc: signedControls) {
								if (((Node)sc.getBinding().getNode()).getId().equals(n.getId())) {
									signatureImageUrl = sc.getSignatureImageUrl();
									textSignature = sc.getSignUserFullName();
									signedDate = sc.getSignDate();
									signedSectionFound = sc.isSigned();
									break;
								}
							}
						}
						// A submission matches when its signed id equals the id of any control
						// type mapped to this element type, and the first match wins.
						if (!signedSectionFound && signatureSubmissions != null) {
							for (SignatureSubmission ss: signatureSubmissions) {
								if ( ss.getWhatIsBeingSignedId() == null || ss.getWhatIsBeingSignedId() == null) {
									//Without the signed id this submission cannot be matched
								} else {
									Set<ControlType> ctSet = etToControlTypeMap.get(et.getId());
									if (ctSet == null) {
										//No control types to match against
									} else {
										for (ControlType ct: ctSet) {
											if (ct.getId().equals(ss.getWhatIsBeingSignedId())) { 
												signatureImageUrl = ss.getSignatureImageUrl();
												textSignature = ss.getSignerFullName();
												signedDate = ss.getSignDate();
												signedSectionFound = true;
												break;
											}
										}
									}
								}
							}
						}								
					}
					
					// The date field is added only when a signing date exists; the signature field
					// below does not depend on it.
					if (signedSectionFound) {
						if (signedDate != null) {
							FieldDescriptor fd = FormGenerationAdapter.buildEformField(
									et, displayType, FormFieldType.SECTION_DATE, 
									maxOccurs > 1, i, maxOccurs, null);
							// A new formatter is made for each use because SimpleDateFormat keeps
							// mutable state; the form time zone is applied only when one is
							// configured.
							DateFormat dateFormatter = new SimpleDateFormat(defaultDateFormat);
							if (ca.getFormTz() != null) {
								dateFormatter.setTimeZone(ca.getFormTz());
							}
							eFormFields.add(new EFormField(fd, dateFormatter.format(signedDate), new String[] {}));
						}
						
						FieldDescriptor fd = FormGenerationAdapter.buildEformField(
								et, displayType, FormFieldType.SECTION_SIGNATURE, 
								maxOccurs > 1, i, maxOccurs, null);
						
						// An image signature is preferred; the typed full name is used only when
						// no image URL is present.
						if (signatureImageUrl != null && signatureImageUrl.length() > 0) {
							int index = -1;
							String attachmentId = null;
							// A URL holding "/document/" names an attachment by the text after it,
							// and 10 is the length of that marker, so ".../document/abc" gives
							// "abc"; the > 0 test skips a marker at position 0.
							if ((index = signatureImageUrl.indexOf("/document/")) > 0) {
								attachmentId = signatureImageUrl.substring(index + 10);
							}
							if (attachmentId != null && attachmentId.length() > 0) {
								Attachment sa = null;
								// All attachments are scanned without stopping, so if two share
								// the id the later one is used.
								for (Attachment a: dc.getDocumentSet().getAttachments()) {
									if (a.getId().equals(attachmentId)) {
										sa = a;
									}
								}
								if (sa != null) {
									try {
										getImageFieldFromAttachment(sa, fd, eFormFields);
									} catch (Exception e) {
										LOGGER.warn("Exception while attempting to get value of " +
												"signature image for signed section using attachment. "
												+ " Skipping signature.  Signature URL is: " +
												signatureImageUrl);
										e.printStackTrace();
									}
								} else {
									LOGGER.warn("Attempting to get value of " +
											"signature image for signed section but captured signature " +
											"image attachment is not found.  Skipping signature.  Signature " +
											"URL is: " + signatureImageUrl);
								}
							} else {
								//Get the subject info for extracting the signature
								int tnStart = signatureImageUrl.indexOf("/tn/");
								int subjStart = signatureImageUrl.indexOf("/subject/");
								int subjEnd = signatureImageUrl.indexOf("/signature");
								// Other URLs must hold "/tn/", "/subject/" and "/signature" in
								// that order; 4 and 9 are the lengths of the first two markers, so
								// ".../tn/t1/subject/s9/signature" gives tenant "t1" and subject
								// "s9".
								if (tnStart > 0 && subjStart > 0 && subjEnd > 0 &&
										subjStart > tnStart && subjEnd > subjStart)
								{
									String tenantId = signatureImageUrl.substring(tnStart + 4, subjStart);
									String subjectId = signatureImageUrl.substring(subjStart + 9, subjEnd);										
									// The subject's stored signature bytes are decoded as an image
									// only when a signature content type is recorded.
									SubjectInfo si = SecurityManagerFactory.getSecurityManager(
											UserUtil.getTenant(tenantId)).getSubjectInfo(tenantId, subjectId);
									if (si.getSignatureContentType() != null && si.getSignatureContentType().length() > 0) {
										ByteArrayInputStream bais = new ByteArrayInputStream(si.getSignature());
										try {
											Image signatureImage = ImageIO.read(bais);
											eFormFields.add(new EFormField(fd, signatureImage, new String[] {}));
										} catch (IOException ioe) {
											LOGGER.warn("IOException while attempting to get value of " +
													"signature image for signed section using subject info. " +
													" Skipping signature.  Signature URL is: " + signatureImageUrl);
											ioe.printStackTrace();
										}										
									} else {
										LOGGER.warn("Attempting to get value of " +
												"signature image for signed section but subjectInfo " +
												"could not be found.  Skipping signature.  Signature " +
												"URL is: " + signatureImageUrl);										
									}									
								} else {
									LOGGER.warn("Attempting to get value of " +
											"signature image for signed section but signature image" +
											" url is malformed.  Skipping signature.  Signature " +
											"URL is: " + signatureImageUrl);
								}
							}
						} else if (textSignature != null && textSignature.length() > 0) {
							//Add the signature which is text
							eFormFields.add(new EFormField(fd, textSignature, new String[] {}));
						} else {
							LOGGER.warn("Signed section found while attempting to get value of " +
								"signature, but neither an image signature nor a name/text signature " +
								"is associated with it.  Skipping the signature");
						}
					}
					
				//Regular (non-section) controls	
				} else if (n instanceof SimpleElement) {
					// No explicit form field type is passed, so the type buildEformField returns
					// in fd decides which conversion below is applied.
					FieldDescriptor fd = FormGenerationAdapter.buildEformField(
							et, displayType, null, maxOccurs > 1, i, maxOccurs, null);
					Object value = null;
					ControlType ct = null;
					Control c = null;
					switch (fd.getType()) {
					case CHECKBOX:
					case RADIO:
					case SELECT:
						// Choice fields keep every stored value, since a checkbox group can hold
						// several selections.
						List<String> values = new ArrayList<String>();
						for (Value v: ((SimpleElement)n).getValues()) {
							values.add(v.getValue());
						}
						SimpleElementType set = (SimpleElementType)et;
						// The field value is the raw selected values as an Object array.
						value = values.toArray();
						//Build the option labels and indices from the allowed values
						Map<String, String> optionMap = new HashMap<String, String>();
						Map<String, Integer> optionIndexMap = new HashMap<String, Integer>();
						int index = 0;
						// Allowed values have the form "value=label"; the label is unescaped, a
						// missing label gives "", and the index is the position in the allowed
						// list. Example: ["a=Apple", "b"] gives a with label "Apple" at index 0
						// and b with label "" at index 1.
						for (String item: set.getValueType().getAllowedValues()) {
							String[] parts = item.split("=");
							if (parts.length >= 1) {
								optionMap.put(parts[0], (parts.length > 1 ? FormsUtil.unescapeText(parts[1]) : ""));
								optionIndexMap.put(parts[0], index);
							}
							index++;
						}
						// A copy is used so select-list labels can override the display labels
						// while optionMap keeps the labels from the allowed values and still
						// drives the option fields below.
						Map<String,String> dynLabelsMap = new HashMap<String,String>();
						dynLabelsMap.putAll(optionMap);
						Set<Control> controls = nodeControlsMap.get(n.getId());
						if (controls != null && controls.size() > 0) {
							c = controls.iterator().next();
						}
						
						//If there is a select-list, override the labels with those of the select-list
						if (c != null && c instanceof SelectControl) {
							SelectControl sc = (SelectControl)c;
							if (sc.getSelectItems() != null) {
								for (SelectItem si: sc.getSelectItems()) {
									dynLabelsMap.put(si.getValue(), FormsUtil.unescapeText(si.getLabel()));
								}
							}
						}
						
						List<String> labels = new ArrayList<String>();
						Set<Integer> selectedIndices = new HashSet<Integer>();
						// A selected value absent from both maps adds a null label and a null
						// index.
						for (String selectedValue: values) {
							labels.add(dynLabelsMap.get(selectedValue));
							selectedIndices.add(optionIndexMap.get(selectedValue));
						}

						if (value != null) {
							eFormFields.add(new EFormField(fd, value, labels.toArray(new String[labels.size()]), selectedIndices));
						}
						
						//Also add the selected options
						FormFieldType ffType = FormFieldType.CHECKBOX_OPTION;
						if (fd.getType() == FormFieldType.RADIO) {
							ffType = FormFieldType.RADIO_OPTION;
						}
						if (fd.getType() == FormFieldType.SELECT) {
							ffType = FormFieldType.SELECT_OPTION;
						}
					    // One option field is added for each allowed value that is selected, named
					    // by its key; selected values outside the allowed list get no option
					    // field, and the order follows HashMap iteration.
					    for (Map.Entry<String, String> optionEntry: optionMap.entrySet()) {
					    	if (values.contains(optionEntry.getKey())) {
					    		FieldDescriptor fdOption = FormGenerationAdapter.buildEformField(
					    				et, displayType, ffType, maxOccurs > 1, 
					    				i, maxOccurs, optionEntry.getKey());
					    		eFormFields.add(new EFormField(fdOption, optionEntry.getKey(), 
					    				new String[]{dynLabelsMap.get(optionEntry.getKey())}));
					    	}
						}

						//Add the comments if present
						ffType = FormFieldType.CHECKBOX_COMMENT;
						if (fd.getType() == FormFieldType.RADIO) {
							ffType = FormFieldType.RADIO_COMMENT;
						}
						if (fd.getType() == FormFieldType.SELECT) {
							ffType = FormFieldType.SELECT_COMMENT;
						}
						// Each attribute named "comment" with non-blank text becomes its own
						// comment field for this repeat.
						for (Attribute a: ((SimpleElement)n).getAttributes()) {
							String name = a.getName();
							String commentText = a.getValuesAsString();
							if (name.equals("comment") && commentText != null && 
									commentText.trim().length() > 0) {
								
								FieldDescriptor fdOption = FormGenerationAdapter.buildEformField(
					    				et, displayType, ffType, maxOccurs > 1, 
					    				i, maxOccurs, null);
								fdOption.setAttribute(MappedFieldAttributeType.COMMENT);
					    		eFormFields.add(new EFormField(fdOption, commentText));
							}
						}					
						
						break;
					case COMBOBOX:
						// A node with no values gives no field; otherwise the first value is split
						// on commas, so "x,y" becomes the array ["x", "y"].
						if (((SimpleElement)n).getValues().isEmpty()) {
							break;
						}
						String s = ((SimpleElement)n).getValues().get(0).getValue();
						String[] ss = s.split(",");
						eFormFields.add(new EFormField(fd, ss));
						break;
					case TEXT:
					case TEXTAREA:
					case EMAIL:
					case PHONE:
					case MONEY:
					case QUANTITY:
					case NUMBER:
					case TF:
						try {
							// Only the first value is used; a missing value, or a MONEY value that
							// is not a number, leaves value null and no field is added.
							value = ((SimpleElement)n).getValues().get(0).getValue();
							if (value != null && value instanceof String && fd.getType() == FormFieldType.MONEY) {
								// Money is rounded half up to two places, so "12.345" becomes
								// "12.35" and "7" becomes "7.00".
								value = new BigDecimal((String)value).setScale(2,RoundingMode.HALF_UP).toString();
							}
						} catch (IndexOutOfBoundsException e) {
							value = null;
						} catch (NumberFormatException e) {
							value = null;
						}
						if (value != null) {
							eFormFields.add(new EFormField(fd, value));
						}
						break;
					case DATE:
					case DATETIME:
					case TIME:
						try {
							value = ((SimpleElement)n).getValues().get(0).getValue();
						} catch (IndexOutOfBoundsException e) {
							value = null;
						}
						if (value != null) {
							// Formatting needs the first control type mapped to this element type
							// to be a DateTimeControlType; otherwise the raw value is added with a
							// warning.
							Set<ControlType> controlTypes = etToControlTypeMap.get(et.getId());
							if (controlTypes != null && controlTypes.size() > 0) {
								ct = controlTypes.iterator().next();
							}							
							if (ct != null && ct instanceof DateTimeControlType) {
								DateFormat df = null;
								DateFormat tf = null;
								Locale locale = null;
								String lang = null;
								// The display language and browser locale come from the resolver
								// for the form or the flow.
								if (f instanceof Form) {
									FormLocaleResolver flr = FormLocaleResolver.get(((Form)f));
									lang = flr.getLocale();
									locale = flr.getBrowserLocale();
								} else if (f instanceof Flow) {
									FlowLocaleResolver flr = FlowLocaleResolver.get(((Flow)f));
									lang = flr.getLocale();
									locale = flr.getBrowserLocale();
								}

								//Clone the formats so they can be modified here
								if (((DateTimeControlType)ct).getDateFormat() != null) {
									df = (DateFormat)DateFormats.getSimpleDateFormatForFormatting(
											((DateTimeControlType)ct).getDateFormat(), 
											locale, lang).clone();
								}
								if (((DateTimeControlType)ct).getTimeFormat() != null) {
									tf = (DateFormat)DateFormats.getSimpleTimeFormatForFormatting(
											((DateTimeControlType)ct).getTimeFormat(), 
											locale, lang).clone();
								}
								DateFormat dateParser = new SimpleDateFormat(isoDateFormat);
								// Applying the form zone to the ISO parser and to both output
								// formats parses and prints a stored date in the same zone, so the
								// printed day does not shift.
								TimeZone formTz = ca.getFormTz();
								if (formTz != null) { 
									if (df != null) {
										df.setTimeZone(formTz);
									}
									if (tf != null) {
										tf.setTimeZone(formTz);
									}
									dateParser.setTimeZone(formTz);
								}
								StringBuilder dateStr = new StringBuilder(100);
								try {
									// DATE values are parsed as year-month-day in the form zone;
									// DATETIME values are UTC strings ending in 'Z', parsed
									// through a clone of the shared GMT parser and printed as
									// date, a space, then time.
									if (fd.getType() == FormFieldType.DATE) {
										Date date = dateParser.parse((String)value);
										dateStr.append(df.format(date));
									} else if (fd.getType() == FormFieldType.DATETIME) { 
										// Each parse uses a clone because the static parser is
										// shared by all callers and SimpleDateFormat keeps mutable
										// state.
										Date dateTime = ((DateFormat)dateTimeParser.clone()).parse((String)value);
										dateStr.append(df.format(dateTime)).append(" ").append(tf.format(dateTime));
									}
									if (fd.getType() == FormFieldType.TIME) {
										Date time;
										try {
											// A plain "HH:mm:ss" value gets "Z" appended and is
											// read as GMT. On failure the value must have four
											// colon groups; "10:30:00+02:00" splits into ["10",
											// "30", "00+02", "00"], the last colon is dropped to
											// give "10:30:00+0200", and this parses as 08:30 GMT.
											time = ((DateFormat)timeParser.clone()).parse((String)value + "Z");
										} catch (ParseException pe) {
											String[] groups = ((String)value).split(":");
											if (groups.length != 4) {
												throw new ParseException("Time value not parseable as HH:mm:ss+-ZZ:ZZ", 0);
											}
											String modifiedVal = ((String)value);
											modifiedVal = modifiedVal.substring(0,modifiedVal.lastIndexOf(':')) + groups[3];
											time = new SimpleDateFormat("HH:mm:ssZZ").parse(modifiedVal);
										}
										// The parsed hour, minute and second are copied onto the
										// current day in GMT, and tf is switched to GMT, so the
										// printed time is the GMT clock time; the example above
										// prints as 08:30 in tf's pattern.
										Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
										timeCal.setTime(time);
										Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
										todayCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
										todayCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
										todayCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
										
										tf.setTimeZone(TimeZone.getTimeZone("GMT"));
										dateStr.append(tf.format(todayCal.getTime()));
									} 
									eFormFields.add(new EFormField(fd, dateStr.toString()));
								} catch (ParseException pe) {
									LOGGER.error("ParseException encountered while parsing and " +
										"formatting a date, time or datetime control for generating " +
											"a form.  e-Form field: " + fd.getName() + 
											" Node id is: " + n.getId(), pe);
								}
							} else {
								LOGGER.warn("While extracting a date, time or datetime node for " +
										"generating a form, could not find related control and " +
										"therefore could not format the value.  e-Form field: " + 
										fd.getName() + " Node id is: " + n.getId());
								//Just add the raw value
								eFormFields.add(new EFormField(fd, value));
							}
						}
						
						break;
					case FILE_IMAGE:
						// Each stored value is an attachment id; the first attachment that decodes
						// as an image adds the field and ends both loops through the label, while
						// a failed read is ignored and the search goes on.
						List<Value> attachementsIds = ((SimpleElement)n).getValues();
						boolean foundImage = false;
						if (attachementsIds != null) {
							foundImageSearch:
							for (Value attachmentId: attachementsIds) {
								//Find the uploaded attachment for this control/node
								for (Attachment a: dc.getDocumentSet().getAttachments()) {
									if (a.getId().equals(attachmentId.getValue())) {
										try {
											foundImage = getImageFieldFromAttachment(a, fd, eFormFields);
											if (foundImage) {
												break foundImageSearch;
											}
										} catch (Exception e) {
										}
									}
								}
							}
						}
						if (!foundImage) {
							LOGGER.warn("Could not get value (image) for mapped uploaded image file.  " +
									"Only image file types are supported.  e-Form field: " + 
									fd.getName() + " Node id is: " + n.getId());
						}
						break;
					case SIGNATURE:
						// The first stored value is the signature attachment id; only the first
						// attachment with that id is read, and a failure is logged without adding
						// a field.
						try {
							value = ((SimpleElement)n).getValues().get(0).getValue();
						} catch (IndexOutOfBoundsException e) {
							value = null;
						}
						if (value != null) {
							//Find the attachment for this signature control/node
							for (Attachment a: dc.getDocumentSet().getAttachments()) {
								if (a.getId().equals(value)) {
									try {
										getImageFieldFromAttachment(a, fd, eFormFields);
									} catch (Exception e) {
										LOGGER.warn("IOException while attempting to get value of " +
												"signature image for a signature control.  Skipping " +
												"signature.  e-Form field: " + 
												fd.getName() + " Signature node id is: " + n.getId());
										e.printStackTrace();
									}
									break;
								}
							}
						}
						value = null;
						break;
					default:
						LOGGER.info("Un-Supported e-form field type encountered while generating a " +
								"form.  e-Form field: " + fd.getName());
					}
					
					// Advances once per simple element whether or not a field was added, keeping
					// the repeat numbers in step with the node list.
					i++;
				} else {
					LOGGER.warn("Unknown control (non simple element) encountered.  Skipping it.");
				}
			}
		}
		
		return eFormFields;
	}

	/**
	 * Returns TRUE only when an image was decoded and one field appended; for a transient
	 * attachment, read and decode errors propagate to the caller.
	 */
	private static Boolean getImageFieldFromAttachment(Attachment attachment, 
			FieldDescriptor fd, List<EFormField> eFormFields) throws Exception {
		Boolean result = Boolean.FALSE;
		// Transient content is read from position 1 for its full length; the int cast limits this
		// to content that fits in an int.
		if (attachment.isTransient()) {
			ContentData data = attachment.getContentData();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					data.getData().getBytes(1, 
					(int) data.getData().length()));
			Image image = ImageIO.read(bais);
			if (image != null) {
				eFormFields.add(new EFormField(fd, image, new String[] {}));
				result = Boolean.TRUE;
			}
		} else {
			// Persisted content is read inside the application's transaction template, and the
			// callback's Boolean becomes the result.
			final FormSubmissionService submissionService = 
					ApplicationContainer.getFormSubmissionService();
			result = ApplicationContainer.getTransactionTemplate().execute(
				new TransactionCallback<Boolean>() {
					@Override
					public Boolean doInTransaction(TransactionStatus status) {
						ContentData data = attachment.getContentData();
						try {
							Image image = ImageIO.read(data.getData().getBinaryStream());
							if (image != null) {
								eFormFields.add(new EFormField(fd, image, new String[] {}));
								return Boolean.TRUE;
							}						
						} catch (Exception e) {
							//Load the content data and try again
						    data = submissionService.getAttachmentContentById(data.getId());
							if (data.getData() != null) {
								attachment.setContentData(data);
								Image image;
								try {
									image = ImageIO.read(attachment.getContentData().getData().
											getBinaryStream());
								} catch (Exception e1) {
									throw new RuntimeException(e1);
								}
								if (image != null) {
									eFormFields.add(new EFormField(fd, image, new String[] {}));
									return Boolean.TRUE;
								}		
							}				
						}
						return Boolean.FALSE;					
					}	
			});
		}
		return result;
	}
	
	
	
	/**
	 * Both shared parsers are fixed to GMT in the static block below, and callers clone them
	 * before parsing because SimpleDateFormat keeps mutable state.
	 */
	private static final DateFormat dateTimeParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final DateFormat timeParser = new SimpleDateFormat("HH:mm:ss'Z'");
	static {
		dateTimeParser.setTimeZone(TimeZone.getTimeZone("GMT"));
		timeParser.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * The nodes list grows across calls on one instance, which is why getEFormFieldsWithValues
	 * makes a new collector for each document.
	 */
	public static class EformFieldValueCollector extends EVisitor<Node> {
		List<Node> nodes = new ArrayList<Node>();

		public List<Node> collectFieldNodes(Document d) {
			return collectFieldNodes(d.getRootElement());
		}
		public List<Node> collectFieldNodes(Node node) {
			new ETraversor<Node>(this, ETraversorStrategy.VISIT_NODE_STRATEGY).
				traverse(node, null);
			
			return nodes;
		}

		/**
		 * Simple elements without a display type are always kept; those with one are kept only
		 * when it is in FormGenerationAdapter.mappableControlTypes.
		 */
		public Object visitIn(SimpleElement se, EVisitorContext<Node> ctx) {
			SimpleElementType set = (SimpleElementType)se.getType();
			//Determine if it is mapped by checking display types;
			//nodes without a display type are always added
			if (set.getDisplayType() == null || set.getDisplayType().length() <= 0) {
				nodes.add(se);
			} else {
				if (FormGenerationAdapter.mappableControlTypes.contains(set.getDisplayType())) {
					nodes.add(se);
				}
			}
			return null;
		
		}
		
		/**
		 * Complex elements are kept only when they have a display type that is in the mappable
		 * set; those without one are never added.
		 */
		public Object visitIn(ComplexElement ce, EVisitorContext<Node> ctx) {
			ComplexElementType cet = (ComplexElementType)ce.getType();
			//Determine if it is mapped by checking display types
			if (cet.getDisplayType() != null && cet.getDisplayType().length() > 0) {
				if (FormGenerationAdapter.mappableControlTypes.contains(cet.getDisplayType())) {
					nodes.add(ce);
				}
			}
			
			return null;
		}		
	}
	
	/**
	 * Maps each node id to the set of controls bound to it; the same map is filled across every
	 * form of a flow and returned from each call.
	 */
	public static class ReferencingControlCollector extends EVisitor<Control> {
		Map<String, Set<Control>> nodeControlsMap = new HashMap<String, Set<Control>>();

		public Map<String, Set<Control>> collectReferencingControls(Flow flow) {
			for (Activity a: flow.getActivities()) {
				if (a instanceof FormActivity) {
					Form form = ((FormActivity)a).getForm();
					if (form != null) {
						new ETraversor<Control>(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).
							traverse(form.getRootControl(), null);
					}
				}
			}
			return nodeControlsMap;
		}

		public Map<String, Set<Control>> collectReferencingControls(Form form) {
			new ETraversor<Control>(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).
				traverse(form.getRootControl(), null);

			return nodeControlsMap;
		}

		public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {
			
			//Skip group controls other than sections,
			//and upload, trigger, output or submit controls
			if (control instanceof GroupControl && 
					!(control instanceof SectionControl)) {
				return null;
			}
			if (control instanceof UploadControl ||
					control instanceof TriggerControl ||
					control instanceof OutputControl ||
					control instanceof SubmitControl) {
				return null;
			}
			
			// Controls without a binding or a bound node are skipped; several controls bound to
			// one node share one set, and callers take the first one its iterator gives.
			if (control.getBinding() != null && control.getBinding().getNode() != null) {
				String id = ((Node)control.getBinding().getNode()).getId();
				Set<Control> controls = nodeControlsMap.get(id);
				
				if (controls == null) {
					controls = new HashSet<Control>();
					nodeControlsMap.put(id, controls);
				}
				controls.add(control);
			}
			return null;
		}		
	}
}
