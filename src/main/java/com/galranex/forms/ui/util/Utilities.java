/*
 * Static helpers for the forms editor's web layer, all over the EMF form model. They search forms,
 * palettes and rule types for controls, attachments and rules. They compute a control's document
 * siblings, use them to keep variable names and name prefixes unique, and carry names across the
 * header, row and repeat of a table. They parse multipart requests through one shared
 * DiskFileItemFactory and wrap each item so its string values are XSS-scrubbed. They build JSON
 * control-state responses, optionally rendering XHTML through compiled XSL Templates cached per
 * URL. A set of static fields holds process-wide settings; setUploadFolder and setters replace
 * them for every later caller.
 */
package com.galranex.forms.ui.util;

import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.gallery.TemplatesCache;
import com.obvefen.license.LicenseConstants;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.ObvefenSubject;
import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.ecore.EcoreTransformerFactory;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.PanelControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.PanelControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeFactoryResource;
import com.galranex.forms.web.MiscResources;
import com.galranex.forms.web.Users;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.Initializer;
import com.galranex.util.StringUtil;
import com.galranex.util.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.Name11Checker;
import net.sf.saxon.om.NameChecker;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utilities {
	/**
	 * The logger category is a fixed string rather than the class object, so log configuration has
	 * to target that exact string.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.ui.util.Utilities");

	/*
	 * util to find a control in a form instance.
	 */
	public static Control findControl(Form form, String controlId) {
		// A null form yields null. eAllContents walks every descendant depth-first but not the
		// form itself, and the first Control whose id matches is returned. controlId must be
		// non-null once any Control is reached, since equals is called on it.
		if (form != null) {
			TreeIterator i = form.eAllContents();
			while (i.hasNext()) {
				Object o = i.next();
				if (o instanceof Control) {
					Control c = (Control) o;
					if (controlId.equals(c.getId()))
						return c;
				}
			}
		}
		return null;
	}

	/*
	 * util to find a document level attachment in a form instance.
	 */
	public static Attachment findAttachment(Form f, String attachmentId) {
		// Null or empty ids return null before any container is touched.
		if (attachmentId == null || attachmentId.length() == 0)
			return null;
		// When the form runs inside a flow, the attachments sit on the flow's document set, so the
		// flow replaces the form as the container searched.
		DocumentContainer dc = f;
		ConfigurationAdapter ca = ConfigurationAdapter.get(f);
		if (ca.getFlow() != null)
			dc = ca.getFlow();
		for (Object o : dc.getDocumentSet().getAttachments()) {
			Attachment a = (Attachment)o;
			if (attachmentId.equals(a.getId()))
				return a;
		}
		return null;
	}

	/*
	 * util to find paltette control.
	 */
	public static Control findPaletteControl(String controlId) {
		// Palettes are searched in a fixed order: main, second, data-visualisation, then the
		// second data-visualisation palette. The first id match wins, and c stays null, so an
		// unknown id returns null.
		Control c = null;
		for (Object o : ControlPalette.getPalette().getControls()) {
			if (controlId.equals(((Control)o).getId())) {
				return (Control)o;
			}
		}
		for (Object o : ControlPalette.getPalette2().getControls()) {
			if (controlId.equals(((Control)o).getId())) {
				return (Control)o;
			}
		}
		for (Object o : ControlPalette.getPaletteDatavis().getControls()) {
			if (controlId.equals(((Control)o).getId())) {
				return (Control)o;
			}
		}
		for (Object o : ControlPalette.getPaletteDatavis2().getControls()) {
			if (controlId.equals(((Control)o).getId())) {
				return (Control)o;
			}
		}
		return c;
	}

	/*
	 * Find a LabelControl from the palettes. This is repetitive, but simple
	 * and guaranteed to work.
	 */
	public static LabelControl findLabelControlInPalette() {
		// The internal palette is checked before the two public palettes, so its LabelControl is
		// preferred whenever it has one.
		for (Object o : ControlPalette.getInternalPalette().getControls()) {
			if (o instanceof LabelControl) {
				return (LabelControl) o;
			}
		}
		for (Object o : ControlPalette.getPalette().getControls()) {
			if (o instanceof LabelControl) {
				return (LabelControl) o;
			}
		}
		for (Object o : ControlPalette.getPalette2().getControls()) {
			if (o instanceof LabelControl) {
				return (LabelControl) o;
			}
		}
		return null;
	}

	/*
	 * util to find custom paltette control.
	 */
	public static Control findUserPaletteControl(Subject subject,
			TemplatesService ts, User u,
			String controlId) {
		// Templates already loaded on the user are matched first; the control itself is then taken
		// from TemplatesCache, not built from the template here.
		for (Object o : u.getCustomControlTemplates()) {
			ControlTemplate ct = (ControlTemplate)o;
			if (controlId.equals(ct.getId())) {
				return TemplatesCache.getControl(subject, u, ts, controlId);
			}
		}
		// not loaded yet
		if (u.getCustomControlIds().contains(controlId)) {
			// The template is fetched from the service and appended to the user's loaded list, so
			// the next lookup for this id is answered by the first loop. An id in neither list
			// returns null.
			ControlTemplate ct = ts.getControlTemplateById(controlId);
			u.getCustomControlTemplates().add(ct);
			return TemplatesCache.getControl(subject, u, ts, controlId);
		}
		return null;
	}

	/**
	 * Only two levels are searched: each top-level rule type and then its direct child rule types,
	 * before moving to the next top-level entry. Null or empty ids return null.
	 */
	public static FormRuleType findFormRuleType(FormType ft, String ruleId) {
		if (ruleId == null || ruleId.length() == 0)
			return null;

		for (Object o : ft.getRuleTypes()) {
			FormRuleType frt = (FormRuleType)o;
			if (ruleId.equals(frt.getId()))
				return frt;
			for (Object c : frt.getRuleTypes()) {
				FormRuleType crt = (FormRuleType)c;
				if (ruleId.equals(crt.getId()))
					return crt;
			}
		}
		return null;
	}

	/*
	 * Collects into 'l' the form fields that are document siblings of the
	 * control 'c', descending into panels, repeats and switches. Called for
	 * control modification.
	 */
	public static void findDocumentSiblings(Collection<Control> l,
			Collection<Control> visited, Control c, boolean top)
			{

		// The visited set stops a control from being expanded twice across the recursive calls;
		// passing null disables that guard entirely.
		List<? extends Control> ch = null;
		if (visited != null) {
			if (visited.contains(c))
				return;
			visited.add(c);
		}

		// Controls not yet attached to a parent contribute nothing, so l is left unchanged.
		GroupControl g = c.getParentControl();
		if (g == null)
			return; // may not be attached yet

		// For a switch case, the switch control's list of cases is scanned instead of the group's
		// controls, so the other cases are reached too.
		ch = g.getControls();
		if (c instanceof SwitchCase) {
			// switch parent holds all the cases.
			ch = ((SwitchCase)c).getSwitchControl().getSwitchCases();
		}
		// Containers are descended rather than added. Every child of a panel is passed down, only
		// the first child of a repeat is passed, and every control of every switch case is passed.
		// Each recursive call then scans its own parent's full list, so a container's list can be
		// scanned several times; the contains check keeps each field in l only once.
		for (Control child : ch) {
			if (child instanceof PanelControl) {
				PanelControl p = (PanelControl)child;
				for (Object o2 : p.getControls())
					findDocumentSiblings(l, visited, (Control)o2, false);
			} else if (child instanceof RepeatControl) {
				RepeatControl r = (RepeatControl)child;
				if (!r.getControls().isEmpty())
					findDocumentSiblings(l, visited, r.getControls().get(0), false);
			} else if (child instanceof SwitchControl) {
				SwitchControl s = (SwitchControl)child;
				for (Object o2 : s.getSwitchCases()) {
					SwitchCase sc = (SwitchCase)o2;
					for (Object o3 : sc.getControls())
						findDocumentSiblings(l, visited, (Control)o3, false);
				}
			} else {
				// Add form fields only
				if (!l.contains(child))
					l.add(child);
			}
		}

		// Climbing happens only in the outermost chain of calls. Each step restarts from the first
		// control of the grandparent and keeps top true, until the parent is no longer a panel,
		// repeat or switch case. For a field in panel P inside root R, P's list is scanned, then
		// R's list, and the climb stops at R.
		if (top) {
			// move up at the top level only.
			if (g instanceof PanelControl) {
				findDocumentSiblings(l, visited,
						g.getParentControl().getControls().get(0), top);
			} else if (g instanceof RepeatControl) {
				findDocumentSiblings(l, visited,
						g.getParentControl().getControls().get(0), top);
			} else if (g instanceof SwitchCase) {
				findDocumentSiblings(l, visited,
						((SwitchCase)g).getSwitchControl().getParentControl()
								.getControls().get(0), top);
			}
		}
	}

	/*
	 * Return true if control c would have a duplicate variable name in the form.
	 * Names are compared including their name prefixes.
	 */
	public static boolean isDuplicateName(Set<Control> l, Control c,
			String newName) {
		// The candidate is compared with its type's prefix applied, so prefix "addr" and newName
		// "city" become "addr_city". Every sibling name is prefixed the same way before
		// comparison.
		ControlType  ct = c.getType();
		String proposedName = newName;
		if (ct.getNamePrefix()!=null && ct.getNamePrefix().length() >0) {
			proposedName = ct.getNamePrefix()+ "_" + proposedName;
		}
		// A null set makes the method compute siblings itself; applyUniqueName passes a prepared
		// set so its many checks share one traversal.
		if (l == null) {
			l = new HashSet<Control>();
			findDocumentSiblings(l, new HashSet<Control>(), c, true);
		}
		for (Control s : l) {
			// The control itself and any sibling holding the very same ControlType instance
			// (reference comparison) are never counted as duplicates.
			if (s == c || s.getType() == c.getType())
				continue;
			// A label candidate is compared against sibling type extIds. Any other control is
			// compared against sibling binding names, and siblings without a bound name are
			// skipped.
			if (c instanceof LabelControl) {
				ControlType st = s.getType();
				String existingName  = st.getExtId();
				if (existingName == null) continue; // not fully mod'ed yet.
				if (st.getNamePrefix()!=null && st.getNamePrefix().length() >0) {
					existingName = st.getNamePrefix()+ "_" + existingName;
				}
				if (existingName.equals(proposedName))
					return true;
			} else {
				if (s.getBinding() == null || s.getBinding().getName() == null)
					continue;
				String existingName = s.getBinding().getName();
				ControlType st = s.getType();
				if (st.getNamePrefix()!=null && st.getNamePrefix().length() >0) {
					existingName = st.getNamePrefix()+ "_" + existingName;
				}
				if (existingName.equals( proposedName))
					return true;
			}
		}
		return false;
	}
	/*
	 * Return true if a document sibling of control c already uses newName as
	 * its name prefix.
	 */
	public static boolean isDuplicateNamePrefix(Set<Control> l, Control c,
			String newName) {
		// The prefix is matched raw against each sibling type's name prefix with no "_" joining.
		// Siblings without a prefix never match a non-null newName.
		if (l == null) {
			l = new HashSet<Control>();
			findDocumentSiblings(l, new HashSet<Control>(), c, true);
		}
		for (Control s : l) {
			if (s == c || s.getType() == c.getType())
				continue;
			if (newName.equals(s.getType().getNamePrefix()))
				return true;
		}
		return false;
	}
	/*
	 * Return true if control c would have a duplicate variable name in the form,
	 * comparing against sibling binding names or, where not yet named, their
	 * labels.
	 */
	public static boolean isDuplicateNameFromLabel(Set<Control> l, Control c,
			String newLabel, String newName) {
		// Unlike isDuplicateName, siblings sharing the control's type are not skipped here. A
		// sibling with a non-empty binding name is compared by that name; otherwise its label is
		// compared with newLabel, which must then be non-null.
		if (l == null) {
			l = new HashSet<Control>();
			findDocumentSiblings(l, new HashSet<Control>(), c, true);
		}
		for (Control s : l) {
			if (s == c)
				continue;
			if (s.getBinding() != null && s.getBinding().getName() != null
					&& s.getBinding().getName().length() > 0) {
				// item has been/is being modded
				if (s.getBinding().getName().equals(newName))
					return true;
			} else if (newLabel.equals(s.getLabel())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param name
	 * @param i
	 * @return a truncated name that will fit appropriately within the limits
	 *         imposed on control names
	 */
	public static String truncateControlName(String name, int i) {
		// A null name becomes the empty string, with no counter appended.
		if (name == null)
			return "";

		// The counter's digits are reserved out of a 32-character limit. For a 40-character name
		// and i=12, the 2 digits leave 30 characters, giving the first 30 plus "12". For i=0
		// nothing is reserved or appended, so the name is simply cut to 32 characters.
		int counterDigits = (i == 0 ? 0 : String.valueOf(i).length());
		int length = Math.min(name.length(), Math.max(32
				- counterDigits, 0));

		name = name.substring(0, length) + (i != 0 ? i : "");
		return name;
	}

	/**
	 * Recursion bound for applyUniqueName across nested containers.
	 */
	public static final int	MAX_CONTROL_DEPTH	= 100;

	public static void applyUniqueName(Control control, ControlType controlType,
			Form form, User user, String name) {
		// Entry point that starts the depth count at zero.
		applyUniqueName(control, controlType, form, user, name, 0);
	}

	@SuppressWarnings("unchecked")
	public static void applyUniqueName(Control control, ControlType controlType,
			Form form, User user, String name, int depth) {
		// Past the depth bound the method logs and returns without renaming, which stops a control
		// tree that loops back on itself from recursing without end.
		if (depth > MAX_CONTROL_DEPTH) {
			FormType ft = controlType.getFormType();
			LOGGER.warn("Stopped calculating unique name for control " + name
					+ "." + " There may be a cycle in form " + ft.getName() + " (id="
					+ ft.getId() + ")");

			return;
		}

		// If name is blank nothing to modify
		if (name == null || name.length() == 0)
			return;

		Control controlToHaveUniqueName = control;
		ControlType controlTypeToHaveUniqueName = controlType;
		// special case table headers, where matching controls in the
		// table headers, table, repeat and table row needs to be
		// renamed.
		//
		// So if control is label control, see if it is a value
		// within a table header
		if (control instanceof LabelControl) {
			TableHeaderControl thc = FormsUtil
					.getTableHeaderForLabel((LabelControl)control);
			if (thc != null)
			{
				int index = thc.getControls().indexOf(control);
				SectionControl tableSection = (SectionControl)((RepeatControl)FormsUtil
						.getTableForTableHeader(thc).getControls().get(0))
						.getControls().get(0);
				if (tableSection != null) {
					controlToHaveUniqueName = tableSection.getControls()
							.get(index);
					controlTypeToHaveUniqueName = controlToHaveUniqueName
							.getType();
				}
			}
		}
		// Create list of controls that will need to have the same label name
		Set<Control> l = new HashSet<Control>();
		findDocumentSiblings(l, new HashSet<Control>(), controlToHaveUniqueName,
				true);

		// The first attempt is the plain name cut to 32 characters, with no counter.
		String curName = truncateControlName(name, 0);

		if (isDuplicateName(l, controlToHaveUniqueName, curName)) {
			// Find a unique number to append on the end
			boolean success = false;
			// Numbered suffixes start at 2. If "name" and "name2" are taken, "name3" is chosen and
			// written both to the type's extId and, when one exists, to the binding name.
			for (int i = 2; i < 1000; i++) {
				curName = truncateControlName(name, i);
				if (isDuplicateName(l, controlToHaveUniqueName, curName))
					continue;

				controlTypeToHaveUniqueName.setExtId(curName);
				if (controlToHaveUniqueName.getBinding() != null)
					controlToHaveUniqueName.getBinding().setName(curName);

				success = true;
				break;
			}

			// When all 998 numbered attempts clash, no name is applied. Instead bit 4 is set in
			// the control's edit status, a status message is stored and a warning is logged. The
			// existing comment states why this status is used.
			if (!success) {
				// No uniquely identified name could have been generated. Rather
				// than
				// leaving the control in a potentially unstable state, mark it
				// with
				// a hard failure so it is not included in the appearance.xhtml
				// generation and something, at least, can be drawn in the edit
				// view
				control.setEditStatus(control.getEditStatus()
						| 4);
				control.setStatus("Could not generate unique name from: " + name);
				LOGGER.warn("Could not generate unique name for control after 1000 attempts: "
						+ name + " for control type: " + controlType.getId()
						+ " in formtype: " + form.getType().getId() + " for user: "
						+ user.getId());
			}
		} else {
			// Without a clash the truncated name is applied directly to the extId and the binding.
			controlTypeToHaveUniqueName.setExtId(curName);
			if (controlToHaveUniqueName.getBinding() != null)
				controlToHaveUniqueName.getBinding().setName(curName);
		}

		// Special case: if the control is a table, then it's name must be
		// updated along with the table header, the row, the repeat, etc.. If
		// control
		// is a table then name the rows, table header etc.
		applyUniqueNameForTableControl(control, curName);

		// Special case: if the control is a Label within a table header, then
		// ensure the corresponding cells in other table rows that were created
		// prior to the actual labal name removed are updated.
		applyUniqueNameForTableHeaderControl(control, curName);

		// recursion - there is no recursion for controls in the palette
		if (control instanceof PanelControl) {
			// Each child is renamed from its own current extId rather than its label, one level
			// deeper. The container test uses the original control, not the table cell chosen
			// above.
			PanelControl pc = (PanelControl)control;
			for (Object o : pc.getControls()) {
				Control c = (Control)o;
				ControlType ct = c.getType();
				// make sure to use extId and not label
				applyUniqueName(c, ct, form, user, ct.getExtId(), depth + 1);
			}
		}
		// Each control of a repeat is passed through the same renaming, with the depth increased.
		if (control instanceof RepeatControl) {
			RepeatControl pc = (RepeatControl)control;
			for (Object o : pc.getControls()) {
				Control c = (Control)o;
				ControlType ct = c.getType();
				applyUniqueName(c, ct, form, user, ct.getExtId(), depth + 1);
			}
		}
		// Every control of every switch case is renamed, with the depth increased.
		if (control instanceof SwitchControl) {
			SwitchControl pc = (SwitchControl)control;
			for (Object o : pc.getSwitchCases()) {
				SwitchCase sc = (SwitchCase)o;
				for (Object o1 : sc.getControls()) {
					Control c = (Control)o1;
					ControlType ct = c.getType();
					applyUniqueName(c, ct, form, user, ct.getExtId(), depth + 1);
				}
			}
		}
	}

	/**
	 * See if control is a value within a label in a table header, then find the
	 * matching control in the row that needs to have it's name updated along with
	 * the labal control in the table header.
	 * 
	 * @param control
	 * @param newName
	 */
	@SuppressWarnings("unchecked")
	public static void applyUniqueNameForTableHeaderControl(Control control,
			String newName) {
		// The header label's extId becomes newName, "_" and its type id; for newName "qty" and
		// type id "t1" that is "qty_t1", so it cannot equal the cells' name. Then, in every row
		// section of the table's repeat, the cell at the label's index gets newName as its extId
		// and binding name. This requires each row to have that index and each such cell to have a
		// binding.
		if (control instanceof LabelControl) {
			TableHeaderControl thc = FormsUtil
					.getTableHeaderForLabel((LabelControl)control);
			if (thc != null)
			{
				int index = thc.getControls().indexOf(control);
				LabelControlType controlType = (LabelControlType)control.getType();
				controlType.setExtId(newName + '_' + controlType.getId());

				for (Control ri : ((RepeatControl)FormsUtil.getTableForTableHeader(
						thc).getControls().get(0)).getControls()) {
					SectionControl sc = (SectionControl)ri;
					// Null entries in the repeat's list are skipped instead of being dereferenced.
					if (sc != null)
					{
						Control c = sc.getControls().get(index);
						c.getType().setExtId(newName);

						c.getBinding().setName(newName);
					}
				}
			}
		}
	}

	/**
	 * If this is a table element, make sure to name the table header and the row
	 * and repeat on it to the same name as the new binding.
	 * 
	 * @param control
	 * @param newName
	 */
	@SuppressWarnings("unchecked")
	public static void applyUniqueNameForTableControl(Control control,
			String newName) {
		// Names are derived by suffix. For newName "orders" the header extId becomes
		// "ordersHeader", the first row's type extId and label become "ordersItem", and the
		// repeat's extId becomes "ordersRepeat". Every repeat child's binding name becomes
		// "ordersItem".
		if (control instanceof TableControl) {
			TableHeaderControl thc = ((TableControl)control).getTableHeader();
			thc.getType().setExtId(newName + "Header");

			// get the row of the table
			SectionControl sc = FormsUtil.getRowInTable((TableControl)control, 0);
			sc.getType().setExtId(newName + "Item");
			sc.getType().setLabel(newName + "Item");

			// get the repeat of the table
			RepeatControl rc = FormsUtil.getRepeatInTable((TableControl)control);
			rc.getType().setExtId(newName + "Repeat");

			for (Control c : rc.getControls()) {
				c.getBinding().setName(newName + "Item");
			}
		}
	}

	public static void applyNamePrefix(Control control, ControlType controlType,
			String prefix) {
		// The prefix is set only when a clash exists under the current names. Containers are
		// judged by a child rather than by themselves, and isDuplicateName applies that child's
		// own type prefix. The extId read here is used only in the final branch.
		String extId = controlType.getExtId();
		// A repeat is judged by its first item's type and control.
		if (controlType instanceof RepeatControlType) {
			ControlType repeatItemType = ((RepeatControlType)controlType)
					.getControlTypes().get(0);
			Control repeatItem = ((RepeatControl)control).getControls()
					.get(0);
			if (isDuplicateName(null, repeatItem, repeatItemType.getExtId()))
				controlType.setNamePrefix(prefix);
		} else if (controlType instanceof SwitchControlType) {
			// A switch gets the prefix on the first clashing child in any case. The inner break
			// ends that case, and the duplicate flag then returns at the start of the next outer
			// iteration.
			boolean duplicate = false;
			for (Object o : ((SwitchControl)control).getSwitchCases()) {
				if (duplicate)
					return;
				SwitchCase sc = (SwitchCase)o;
				for (Object o2 : sc.getControls()) {
					Control childControl = (Control)o2;
					ControlType childControlType = childControl.getType();
					if (isDuplicateName(null, childControl, childControlType.getExtId())) {
						controlType.setNamePrefix(prefix);
						duplicate = true;
						break;
					}
				}
			}
		} else if (controlType instanceof PanelControlType) {
			// A panel is judged by its first child only; an empty panel is left without a prefix.
			if (((PanelControlType)controlType).getControlTypes().size() > 0) {
				ControlType childControlType = ((PanelControlType)controlType)
						.getControlTypes().get(0);
				Control childControl = ((PanelControl)control).getControls()
						.get(0);
				if (isDuplicateName(null, childControl, childControlType.getExtId())) {
					controlType.setNamePrefix(prefix);
				}
			}
		} else {
			// A plain control is judged by its own extId against its siblings.
			if (isDuplicateName(null, control, extId)) {
				controlType.setNamePrefix(prefix);
			}
		}
	}

	public static List<FileItem> parseRequest(HttpServletRequest request,
			Logger logger) throws ServletException {
		// Defaults to scrubbing the string values of form fields.
		return parseRequest(request, logger, true);
	}

	public static List<FileItem> parseRequest(HttpServletRequest request,
			Logger logger, boolean xssScrub) throws ServletException {
		// The shared factory is read on each call, so a later setUploadFolder changes where and
		// when subsequent uploads spill to disk.
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);

		try {
			List<FileItem> fileItems = upload.parseRequest(request);

			// try to xss scrub the field items
			if (!xssScrub)
				return fileItems;
			// Each item is wrapped so only its getString results pass through the XSS scrubber;
			// the raw bytes and streams are left alone.
			List<FileItem> cleanedFieldItems = new ArrayList<FileItem>(
					fileItems.size());
			if (fileItems != null) {
				for (Iterator<FileItem> it = fileItems.iterator(); it.hasNext();) {
					FileItem fi = it.next();
					cleanedFieldItems.add(new ScrubbedFileItem(fi));
				}
			}
			return cleanedFieldItems;
		} catch (FileUploadException e) {
			// The logger is optional; either way the upload failure reaches the caller wrapped in
			// a ServletException.
			if (logger != null) {
				logger.error("Error reading form data", e);
			}
			throw new ServletException(e);
		}
	}

	/*
	 * Removes all spaces from s.
	 */
	public static String stripSpaces(String s) {
		// Only the space character is removed, so tabs and other whitespace stay. Null passes
		// through.
		return s != null ? s.replaceAll(" ", "") : null;
	}

	public static User getAnonymousUser(Tenant tenant) {
		// Each call builds a new anonymous user with a newly generated id, tied to the given
		// tenant.
		User user = UserFactory.eINSTANCE.createUser();
		user.setId(UUIDGenerator.generateUUID());
		user.setAnonymous(true);
		user.setTenant(tenant);
		return user;
	}

	public static Object getRequestAttribute(HttpServletRequest request,
			String key) {
		// A null key returns null without consulting the request.
		return key != null ? request.getAttribute(key) : null;
	}

	public static Map<String, String> parseURLQueryString(String query)
			throws UnsupportedEncodingException {
		// The query must be non-null. Names are kept raw and values are URL-decoded as UTF-8. Only
		// the text between the first and second "=" is kept, so "x=a=b" maps x to "a". "b=" and a
		// bare "c" both map to "". A repeated name keeps the last value.
		String pairs[] = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : pairs) {
			String[] pv = pair.split("=");
			String name = pv[0];
			String value = pv.length > 1 ? URLDecoder.decode(pv[1], "utf-8") : "";
			map.put(name, value);
		}
		return map;
	}


	public static String encodeQueryParameterValue(String unescaped, boolean allowTemplates) throws URIException {
		// The bitset starts from commons-httpclient's set of characters allowed in a query, and
		// anything outside it is percent-encoded from UTF-8 bytes. Adding the braces leaves
		// template placeholders such as "{id}" unescaped.
		BitSet b = new BitSet();
		b.or(URI.allowed_within_query);
		if(allowTemplates) {
			b.set('{');
			b.set('}');
		}
		return URIUtil.encode(unescaped, b, "utf-8");
	}

	public static String toValidQName(String name) {
		// Null and all-blank input come back unchanged after trimming.
		name = name != null ? name.trim() : name;
		if (name == null || name.length() == 0) {
			return name;
		}
		NameChecker n11 = new Name11Checker();
		// Each character is tested after a leading "a", so it is judged as a non-initial XML 1.1
		// name character. Rejected characters become spaces, which spacesToCamelCase then joins
		// into words.
		for (int i=0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!n11.isQName("a" + ch))
				name = name.replace(ch, ' ');
		}
		name = StringUtil.spacesToCamelCase(name, false);
		if (name == null || name.length() == 0) {
			return name;
		}
		// A result that starts with a digit cannot begin an XML name, so "_" is prepended; "2nd"
		// becomes "_2nd".
		if (Character.isDigit(name.charAt(0)))
			name = "_" + name;
		return name;
	}


	public static String toValidJSName(String extId) {
		if (extId == null)
			return null;
		// Every dot is removed, so "a.b.c" becomes "abc". Null passes through.
		return extId.replace(".","");
	}

	public static boolean isValidAbsoluteURI(String s) throws URIException
	{
		URI u =  new org.apache.commons.httpclient.URI(s);
		if (u.getScheme() == null)
			return false;
		return true;
	}

	public final static JSONObject getChangedStates(ControlStateAccumulator accumulator) throws ServletException{
		// Same as the two-argument form with no subject passed to the state generator.
		return getChangedStates(accumulator,null);
	}
	
	public final static JSONObject getChangedStates(ControlStateAccumulator accumulator, Subject subject) throws ServletException {
		try {
			JSONObject obj = new JSONObject();
			// JSONObject.accumulate stores the first value as a plain object and turns the key
			// into an array only on the second. With exactly one control, "controls" is therefore
			// a single object rather than an array.
			for (Control changed : accumulator.getControls()) {
				JSONObject j = ControlStateGeneratorUseMode.generateState(changed,null,subject);
				obj.accumulate("controls", j);
			}
			// process any special features
			Map<Control, List<String>> features = accumulator.get_controlFeatures();
			// Feature entries are appended after the plain changes with their feature list, so a
			// control in both collections appears twice.
			for (Control c : features.keySet()) {
				obj.accumulate("controls", ControlStateGeneratorUseMode.generateState(c, features.get(c),subject));
			}
			return obj;
		} catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	public final static JSONObject getFullChangedStatesPlusFlowState(Form form,ControlStateAccumulator accumulator) throws ServletException {
		try {	
			// The base states are generated without XHTML. A "flow-state" entry is added only
			// outside edit mode, and only when FlowsUtil returns one.
			JSONObject obj = getFullChangedStates(accumulator, false, null,null);
			if(!FormsUtil.isEditing(form)) {
				JSONObject flowState = FlowsUtil.getFlowState(form);	            
				if (flowState != null)
					obj.put("flow-state", flowState);
			}
			return obj;
		} catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	public final static JSONObject getFullChangedStates(ControlStateAccumulator accumulator) throws ServletException {
		// No XHTML is rendered, so no stylesheet URL or parameters are needed.
		return getFullChangedStates(accumulator, false,null,null);
	}

	public final static JSONObject getFullChangedStates(ControlStateAccumulator accumulator, boolean generateXHTML, URL xslUrl, Map<String,Object> params) throws ServletException {
		try {
			JSONObject obj = new JSONObject();
			// The second generator argument is true only for select controls. An empty accumulator
			// yields an empty object with no "controls" key.
			for (Control changed : accumulator.getControls()) {
				JSONObject j = ControlStateGenerator.generateState(changed,changed instanceof SelectControl);
				// With XHTML enabled, each control's entry also gets its rendered markup and its
				// literal. Any failure, including XSLT errors, reaches the caller as a
				// ServletException.
				if (generateXHTML) {
					String xhtml = generateXHTML(changed,xslUrl,params);
					j.put("xhtml",xhtml);
					j.put("literal",FormsUtil.getObvefenLiteral(changed));
				}
				obj.accumulate("controls", j);
			}
			return obj;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	public static DiskFileItemFactory	getFileItemFactory() { return fileItemFactory; 	}

	static public void setUploadFolder(File uploadFolder, Integer fileUploadSize) throws ServletException {

		// A missing folder is created with its parents, and failure to create it aborts the call.
		// A null folder skips this check and is passed on as null.
		if (uploadFolder != null) {
			if (!uploadFolder.isDirectory()) {
				if (!uploadFolder.mkdirs()) {
					throw new ServletException("Could not create temporary upload folder: " + uploadFolder);
				}
			}
		}

		// The Integer becomes DiskFileItemFactory's size threshold, defaulting to 10240 bytes;
		// larger items are written to the folder instead of held in memory. The subclass only
		// delegates createItem.
		fileItemFactory = new DiskFileItemFactory(fileUploadSize == null ? 10240 : fileUploadSize, uploadFolder) {
			public FileItem createItem(String fieldName, String contentType,
								boolean isFormField, String fileName) {
				return super.createItem(fieldName, contentType, isFormField, fileName);
			}
		};
	}

	/**
	 * Until setUploadFolder runs, uploads use the library's default threshold and temporary
	 * directory.
	 */
	private static DiskFileItemFactory	fileItemFactory	= new DiskFileItemFactory();

	static public final List<FileItem> parseRequest(HttpServletRequest request) throws ServletException {

		// This variant always scrubs and never logs.
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);

		try {
			List<FileItem> fileItems = upload.parseRequest(request);
			List<FileItem> cleanedFieldItems = new ArrayList<FileItem>(fileItems.size());
			if (fileItems != null) {
				for (Iterator<FileItem> it = fileItems.iterator(); it.hasNext();) {
					FileItem fi = it.next();
					cleanedFieldItems.add(new ScrubbedFileItem(fi));
				}
			}
			return cleanedFieldItems;
		} catch (FileUploadBase.InvalidContentTypeException e) {
			return Collections.emptyList();
		} catch (FileUploadException e) {
			throw new ServletException(e);
		}

	}

	// Wrapper class that filters and xss scrubs known form fields
	private static class ScrubbedFileItem implements FileItem {
		private static final long serialVersionUID = 1L;
		private FileItem delegateFileItem;

		public ScrubbedFileItem(FileItem delegateFileItem) {
			this.delegateFileItem = delegateFileItem;
		}

		public InputStream getInputStream() throws IOException {
			return this.delegateFileItem.getInputStream();
		}

		public String getContentType() {
			return this.delegateFileItem.getContentType();
		}

		public String getName() {
			return this.delegateFileItem.getName();
		}

		public boolean isInMemory() {
			return this.delegateFileItem.isInMemory();
		}

		public long getSize() {
			return this.delegateFileItem.getSize();
		}

		public byte[] get() {
			return this.delegateFileItem.get();
		}

		public String getString(String encoding)
				throws UnsupportedEncodingException {
			return xssScrubField(this.delegateFileItem.getString(encoding));
		}

		public String getString() {
			return xssScrubField(this.delegateFileItem.getString());
		}

		/**
		 * Values that FormsUtil's check accepts are returned unchanged. A rejected value is logged
		 * at warn level with its field name and raw value, then replaced by FormsUtil's converted
		 * string.
		 */
		private String xssScrubField(String rawFieldValue) {
			String fieldValue = rawFieldValue;
			if (!FormsUtil.isXSSSafeString(rawFieldValue)) {
				// this could be a problem more than likely...log and clean
				LOGGER.warn("Found unsafe multipart/form-data field.  Field: "
						+ this.delegateFileItem.getFieldName() + " Value: "
						+ rawFieldValue);

				fieldValue = FormsUtil.makeXSSSafeString(rawFieldValue, false);
			}
			return fieldValue;
		}

		public void write(File file) throws Exception {
			this.delegateFileItem.write(file);
		}

		public void delete() {
			this.delegateFileItem.delete();
		}

		public String getFieldName() {
			return this.delegateFileItem.getFieldName();
		}

		public void setFieldName(String name) {
			this.delegateFileItem.setFieldName(name);
		}

		public boolean isFormField() {
			return this.delegateFileItem.isFormField();
		}

		public void setFormField(boolean state) {
			this.delegateFileItem.setFormField(state);
		}

		public OutputStream getOutputStream() throws IOException {
			return this.delegateFileItem.getOutputStream();
		}

	}

	public static String getScheme(HttpServletRequest request) {
		// A configured external server URL overrides the scheme of the incoming request.
		if (ApplicationContainer.getFormsServerExternalUrl() != null) {
			return ApplicationContainer.getFormsServerExternalUrl().getScheme();
		}
		else {
			return request.getScheme();
		}
	}

	public static String generateXHTML(Control control, URL xslUrl, Map<String,Object> params) throws TransformerException {
		// Compiled Templates are shared through the cache, while a new Transformer is made per
		// call, because JAXP Transformers are not meant to be shared between threads and Templates
		// are.
		Templates templates = tryCache(xslUrl);
		Transformer tf = templates.newTransformer();
		// "edit" is set first, so an "edit" entry in params replaces it.
		tf.setParameter("edit",true);
		if (params != null) {
			for (Map.Entry<String,Object> mapEntry : params.entrySet()) {
				tf.setParameter(mapEntry.getKey(), mapEntry.getValue());
			}
		}
		StringWriter sw = new StringWriter();
		// The control is presented to the stylesheet as an XPath source tree through
		// EDocumentInfo, and the output is collected as a string.
		tf.transform(new EDocumentInfo(control,null,EcoreConfiguration.INSTANCE), new StreamResult(sw));
		return sw.toString();
	}

	public static void addParentAsset(Asset asset, BaseNode node) {
		// A node without assets gets a fresh one, so the new asset always has a parent.
		if (node.getAssets().isEmpty())
			node.getAssets().add(CoreFactory.eINSTANCE.createAsset());
		//set the parent to the first asset of the form type. it is possible to delete all assets of the form type
		asset.setParent(node.getAssets().get(0));
	}

	public static void removeChildAsset(Asset asset,  BaseNode node) {
		// Nothing happens when the node has no assets or its first asset has no children. Only the
		// first asset's children are searched.
		if (node.getAssets().isEmpty())
			return;
		if (node.getAssets().get(0).getChildren().isEmpty())
			return;
		node.getAssets().get(0).getChildren().remove(asset);
	}

	public static void cleanAssetFiles(Application a) throws IOException {
		// Each form type wrapper of the application is processed in turn.
		for (Object o : a.getFormTypes()) {
			FormTypeWrapper fw = (FormTypeWrapper)o;
			cleanAssetFiles(a,fw.getFormType());
		}
	}

	public static void cleanAssetFiles(Application app,FormType ft) throws IOException {
		// The persister is told to remove the files of every top-level asset and its direct
		// children; deeper descendants are not visited. The model itself is left unchanged.
		for (Object o : ft.getAssets()) {
			Asset a = (Asset)o;
			PersisterManager.getPersister().onRemoveAsset(app, ft, a.getName());
			for (Object o2 : a.getChildren()) {
				PersisterManager.getPersister().onRemoveAsset(app, ft, ((Asset)o2).getName());
			}
		}
	}

	public static Templates tryCache(URL xslUrl) throws TransformerException {
		// The first lookup takes no lock. On a miss the lookup is repeated under the cache lock,
		// so each URL is compiled at most once even when requests race.
		Templates x = cache.get(xslUrl);
		if (x == null) {
			synchronized (cache) {
				x = cache.get(xslUrl);
				if (x == null) {
					try {
						// The stream is closed in finally whether or not compilation succeeds. A
						// compile error propagates and caches nothing; an unreadable URL becomes a
						// TransformerException.
						InputStream is = xslUrl.openStream();
						try {
							x = EcoreTransformerFactory.INSTANCE.newTemplates(
									new StreamSource(is,xslUrl.toString()));
							cache.put(xslUrl,x);
						} finally {
							is.close();
						}
					} catch (IOException e) {
						throw new TransformerException("Could not open stylesheet " + xslUrl,e);
					}
				}
			}
		}
		return x;
	}

	/** Use only if you really want to reset the cache/recompile. */
	public static void clearCache() {
		// The next tryCache for any URL reads and compiles its stylesheet again.
		cache.clear();
	}

	/**
	 * Keyed by stylesheet URL. ConcurrentHashMap allows the lock-free read in tryCache.
	 */
	private static Map<URL,Templates> cache = new ConcurrentHashMap<URL,Templates>(20);

	public static boolean actionDebug = false;
	public static boolean isActionDebug() 	{ 	return actionDebug;}
	public static void setActionDebug(boolean d) { actionDebug = d; }

	private static String version = null;
	public static String getVersion() 	{ 	return version;}
	public static void setVersion(String v) { version = v;}

	private static boolean embed = false;
	private static boolean flowsEdition = false;

	private static String edition = null;
	public static String getEdition() 	{ 	return edition;}
	public static void setEdition(String e) { edition = e;}

	public static boolean isFlowsEdition(Subject s) {
		// For a subject of this one fixed tenant id, the answer is whether it holds the
		// administrator role, in both container modes. A false here is final and ignores the
		// global flag.
		if (s != null && s.getTenantId() != null && s.getTenantId().equals("d")) {
			if (!ApplicationContainer.isStandalone() && s.hasRole("obvefen.Administrator"))
				return true;

			if (ApplicationContainer.isStandalone() && s.hasRole("obvefen.Administrator"))
				return true;

			return false;
		} else if (s instanceof ObvefenSubject) {
			ObvefenSubject fs = (ObvefenSubject)s;

			SaaSUserInfo sui = fs.getSaaSUserInfo();
			if (sui != null) {
				return LicenseConstants.isFlowsEdition(sui.edition);
			}
		}
		return isFlowsEdition();
	}

	public static boolean isFlowsEdition() {
		return flowsEdition;
	}

	public static void setFlowsEdition(boolean flowsEdition) {
		Utilities.flowsEdition = flowsEdition;
	}

	public static boolean isEmbed() {
		return embed;
	}

	public static void setEmbed(boolean embed) {
		Utilities.embed = embed;
	}

	private static int defaultMaxAttachmentSize = 0;

	private static final String TEMPLATES_USER_ID = "templates5";

	public static int getDefaultMaxAttachmentSize() {
		return defaultMaxAttachmentSize;
	}

	public static void setDefaultMaxAttachmentSize(int size) {
		Utilities.defaultMaxAttachmentSize  = size;
	}


	public static FormType makeFormType(final User u, final Application a,String formName) {
		// Defaults to no description, namespace, public flag or extId, and to storing the
		// metadata.
		return makeFormType(u,a,formName,null,null,null,false);
	}

	/*
	 * isTransient if true the form type metadata is not stored.
	 */
	public static FormType makeFormType(final User u, final Application a,String formName,
			final String description, final String targetns, final Boolean isPublic, final boolean isTransient) {
		// Forwards with no extId.
		return makeFormType(u, a, formName, description, targetns, isPublic, isTransient, null);
	}

	public static FormType makeFormType(final User u, final Application a,String formName, final String description,
								final String targetns, final Boolean isPublic, final boolean isTransient, final String extId) {
		// The id and a fallback name are fixed before the transaction starts; an empty name
		// becomes "Form " plus the user's next unique counter value.
		final String fid = UUIDGenerator.generateUUID();

		if (formName == null || formName.length() == 0) {
			formName = "Form " + UserUtil.getUniqueCounter(u);
		}
		final String fname = formName;


		final FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();

		// Creation runs in one Spring transaction. The form type is built, given a description and
		// public flag only when those are supplied, wrapped for the user, initialised for
		// notifications and added to the application. Its metadata is stored only when it is not
		// transient.
		return ApplicationContainer.getTransactionTemplate()
				.execute(new TransactionCallback<FormType>() {
					@Override
					public FormType doInTransaction(TransactionStatus arg0) {
						FormType ft = FormTypeFactoryResource.makeFormType(u, fid, fname, targetns, extId);

						if (description != null) {
							ft.setDescription(description);
						}
						if (isPublic != null) {
							ft.setPublic(isPublic);
						}

						// create the wrapper w/ proper security
						FormTypeWrapper fw = WrapperCreator.createFormTypeWrapper(u);
						fw.setFormType(ft);

						// initialize notification settings.
						Initializer.initFormType(ft);

						a.getFormTypes().add(fw);
						// store the form type metadata
						if (!isTransient) {
							MiscResources.updateFormTypeMetadata(u.getTenant(), a, ft, ss);
						}
						return ft;
					}
				});
	}

	/*
	 * util: add select itens given value|label pairs
	 */
	public static void addSelectItems(SelectControl control,
			String[] valuesAndLabels) {

		// Existing items and allowed values are cleared first, so an empty array leaves the
		// control with no items at all. Otherwise a blank item always comes first.
		SelectControlType controlType = (SelectControlType)control.getType();

		control.getSelectItems().clear();
		SelectItem selectItem;
		control.getBinding().unsetAllowedValues();
		if (valuesAndLabels.length > 0)	{
			// Add first empty select item
			selectItem = FormFactory.eINSTANCE.createSelectItem();
			selectItem.setLabel("");
			selectItem.setValue("");
			selectItem.setType(controlType.getSelectItemType());
			control.getSelectItems().add(selectItem);
			// The list handed to makeSelectItem is used here only for its size, as a count of
			// items added. A boolean checkbox stops after two entries.
			List<String> processed = new ArrayList<String>();
			for (String valueAndLabel : valuesAndLabels)
			{
				selectItem = FormsUtil.makeSelectItem(processed,valueAndLabel,control);
				if (SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString().equals(controlType.getDisplayType())) {
					if (processed.size() == 2)
						break;
				}
			}
			// A boolean checkbox is topped up to two entries: with none processed it gets
			// "Yes=Yes" and "No=No", with one it gets "No=No".
			if (SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString().equals(controlType.getDisplayType())) {
				if (processed.size() < 2) {
					if (processed.size() == 0)
						selectItem = FormsUtil.makeSelectItem(processed,"Yes=Yes",control);
					selectItem = FormsUtil.makeSelectItem(processed,"No=No",control);
				}
			}
			// update bindings
			EList e = new BasicEList();
			for (Object o : control.getBinding().getAllowedValues())
				e.add(o);
			controlType.getSelectItemType().getContextBindingType().setNodeType(e);
			controlType.getSelectItemType().getLabelBindingType().setNodeType(e);
			controlType.getSelectItemType().getValueBindingType().setNodeType(e);
		}
	}

	public static boolean setTheme(Application app,FormType ft,String themeId) {
		// The theme id must be non-null. On a miss the form type keeps its current theme and false
		// is returned.
		Theme theme = findTheme(app,themeId);
		if(theme != null) {
			ft.setTheme(theme);
			return true;
		}
		return false;
	}

	public static boolean setTheme(Application app,FlowType ft,String themeId) {
		// Same lookup as for form types, applied to a flow type.
		Theme theme = findTheme(app,themeId);
		if(theme != null) {
			ft.setTheme(theme);
			return true;
		}
		return false;
	}

	private static Theme findTheme(Application app,String themeId) {
		// Only the application's own themes are searched; the first id match is returned.
		for(Object obj : app.getThemes()) {
			Theme theme = (Theme)obj;
			if(themeId.equals(theme.getId())) {
				return theme;
			}
		}
		return null;
	}

	public static boolean setTheme(User user,FormType ft,String themeId) {
		// Searches the user's themes rather than the application's, with the first id match
		// applied.
		for(Iterator<Theme> iterator = user.getThemes().iterator(); iterator.hasNext(); ) {
			Theme theme = iterator.next();
			if(themeId.equals(theme.getId())) {
				ft.setTheme(theme);
				return true;
			}
		}
		return false;
	}

	public static boolean setTheme(User user,FlowType ft,String themeId) {
		// Same user lookup, applied to a flow type.
		for(Iterator<Theme> iterator = user.getThemes().iterator(); iterator.hasNext(); ) {
			Theme theme = iterator.next();
			if(themeId.equals(theme.getId())) {
				ft.setTheme(theme);
				return true;
			}
		}
		return false;
	}

	public static JSONObject toJSONObject(String stateParam) throws JSONException
	{
		JSONObject state = null;
		// Null or empty input returns null. Text not starting with "{" is wrapped, so "a:1,b:2"
		// parses as {a:1,b:2}. Leading whitespace counts as not starting with "{", so it is
		// wrapped as well.
		if (stateParam != null && stateParam.length() != 0) {
			if(stateParam.charAt(0) != '{') {
				stateParam = "{"+stateParam+"}";
			}
			state = new JSONObject(stateParam);
		}
		return state;
	}

	private static User TEMPLATES_USER = null;
	public static User getTEMPLATES_USER() {
		// The user is fetched or created under the default tenant on first use, then kept for the
		// life of the class.
		if ( TEMPLATES_USER == null) {
			TEMPLATES_USER = Users.getInstance().getOrCreateUser(UserUtil.getDefaultTenant(), TEMPLATES_USER_ID);
		}
		return TEMPLATES_USER;
	}
	public static String dotdotdot(String s,int len) {
		// The ellipsis is added after len characters, so "abcdef" with 3 gives "abcdef" cut to
		// "abc" plus "...", six characters in all.
		if (s.length() > len)
			return s.substring(0,len)+"...";
		return s;

	}

	/** Check if form is read-only.  If so, throw ilerr exception. */
	public static void checkReadOnly(Form f) {
		// Only the root control's read-only flag is consulted.
		if (f.getRootControl().isReadOnly()) //check read-only
			throw new IllegalStateException("Cannot modify a read-only form");
	}

	/**
	 * Get the tenant serving this request. Throws an exception if the tenant
	 * is not found.
	 *
	 * @param request
	 */
	public static Tenant getRequestTenant(HttpServletRequest request) {
		// The attribute is keyed by the Tenant class's fully qualified name and must already be
		// set on the request.
		Tenant tenant = (Tenant) request
			.getAttribute("com.galranex.forms.user.Tenant");

		if (tenant == null) {
			throw new IllegalStateException(
					"panic: Internal error. Tenant is required.");
		}

		return tenant;
	}

	public static XMLContentHandler getXMLContentHandler(InputStream is)
			throws ServletException {
		try {
			XMLContentHandler h = new XMLContentHandler();
			// A new parser from the shared factory is made per call and the whole stream is read
			// into a fresh handler. Configuration, parse and read failures all surface as
			// ServletException.
			SAXParser saxParser = FormsUtil.SAX_PARSER_FACTORY.newSAXParser();

			InputSource xmlSource = new InputSource(is);
			saxParser.parse(xmlSource, h);
			return h;
		} catch (ParserConfigurationException e) {
			throw new ServletException(e);
		} catch (SAXException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	public static final String addDeviceParam(HttpServletRequest request,ConfigurationAdapter fc,String url) throws UnsupportedEncodingException {
		// Desktop requests get the URL back untouched. A tablet wins over a phone.
		if(!fc.isPhone() && !fc.isTablet()) {
			return url;
		}
		StringBuilder sb = new StringBuilder();
		// Any occurrence of "_device" in the URL suppresses the parameter. The separator is "&"
		// only when a "?" appears after the first character, so "/form" becomes
		// "/form?_device=tablet" and "/form?x=1" becomes "/form?x=1&_device=phone".
		if(!url.contains("_device")) {
			Utilities.addParam(sb, "_device", fc.isTablet() ? "tablet" : "phone" ,url.indexOf('?') > 0 ? "&" : "?");
		}
		return url + sb.toString();
	}

	public static final String addReferrerUrl_IframeId(HttpServletRequest request,String url) throws UnsupportedEncodingException {
		// Reads both values from the request's parameters.
		return addReferrerUrl_IframeId(request.getParameter("_referrer_url"),request.getParameter("_iframe_id"),url);
	}

	public static final String addReferrerUrl_IframeId(String referrerUrl,String iframeId,String url) throws UnsupportedEncodingException {
		// Both values are always joined with "&", so the URL is expected to already carry a query.
		// Null or empty values add nothing, and any existing occurrence of a name skips that name.
		StringBuilder sb = new StringBuilder();
		if(!url.contains("_referrer_url")) {
			Utilities.addParam(sb, "_referrer_url", referrerUrl, "&");
		}
		if(!url.contains("_iframe_id")) {
			Utilities.addParam(sb, "_iframe_id", iframeId, "&");
		}
		return url + sb.toString();
	}

	public static final void addParam(StringBuilder uri,String name,String param,String token) throws UnsupportedEncodingException {
		// Null or empty values are skipped. Only the value is URL-encoded as UTF-8; the name and
		// token are appended as given.
		if(param != null && param.length() > 0) {
			uri.append(token);
			uri.append(name); uri.append("="); uri.append(URLEncoder.encode(param,"utf-8"));
		}
	}

	public static String stripURLParameter(String url, String param) {
		if( url == null || url.length() ==0) return url;
		if(param == null || param.length() ==0) return url;
		// param is used as regex text and only its first "param=value" match is removed, together
		// with one neighbouring character. "a?x=1&y=2" minus x gives "a?y=2" by dropping the
		// following "&". "a?y=2&x=1" gives "a?y=2" because a match ending the URL drops the
		// preceding character.
		Pattern p1 = Pattern.compile(param+"="+"[^&]*");
		Matcher m = p1.matcher(url);
		if(m.find()) {
			MatchResult mr = m.toMatchResult();
			return (mr.end() == url.length() ?
					url.substring(0, mr.start() - 1) :  url.substring(0, mr.start()) + url.substring(mr.end() + 1));
		}
		return url;
	}

	private static final String EDITING_FORM_ID_PREFIX = "obvefen.editing.form.guid";
	
	public static String getEditingFormIdPrefix(HttpSession session)
	{
		// The prefix is created lazily once per session. The unlocked read is repeated under the
		// session lock, so concurrent requests of one session settle on a single value.
		String editingFormIdPrefix = (String)session.getAttribute(EDITING_FORM_ID_PREFIX);
        if (editingFormIdPrefix == null) {
            synchronized (session) {
            	editingFormIdPrefix = (String)session.getAttribute(EDITING_FORM_ID_PREFIX);
                if (editingFormIdPrefix == null) {
                    editingFormIdPrefix = UUIDGenerator.generateUUID();
                    LOGGER.debug("Generating editing form ID prefix {} for session {}",
                    			editingFormIdPrefix, session.getId());
                    session.setAttribute(EDITING_FORM_ID_PREFIX, editingFormIdPrefix);
                }
            }
        }
        return editingFormIdPrefix;
	}

	public static String copyEditingFormIdPrefix(HttpSession parentSession, HttpSession childSession)
	{
		// The parent gets a prefix first if it has none; the child then stores the same value, so
		// both sessions produce the same editing form ids.
		String editingFormIdPrefix = getEditingFormIdPrefix(parentSession); // ensure its in parent
		childSession.setAttribute(EDITING_FORM_ID_PREFIX, editingFormIdPrefix);
        return editingFormIdPrefix;
	}

	public static String getEditingFormId(HttpServletRequest req, Tenant t, User owner, Application app, String formId)
	{
		// Checked only when Java assertions are enabled.
		assert (t != null && owner != null && app != null && formId != null);
		Flow editingFlow = (Flow)req.getAttribute("flow");
		// The id joins formId, flow id, application id, owner id, tenant id and session prefix
		// with "!". Without a "flow" request attribute the flow segment is omitted, giving
		// "f!app!owner!tenant!prefix". getSession() creates a session when none exists.
		return formId + '!' + ((editingFlow != null) ? editingFlow.getId() + "!" : "") +
				app.getId() + '!' + owner.getId() + '!' + t.getId() + '!' +
				getEditingFormIdPrefix(req.getSession());
	}
}
