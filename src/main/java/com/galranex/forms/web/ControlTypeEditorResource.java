/*
 * Serves GET requests for a form control's editor page. It records the control being edited on the
 * form and, when asked to build an editor, sets request attributes that tell the editor view which
 * options to show, then forwards to a configured page with the control as its source. The control
 * comes from a request attribute whose name is given to the constructor, alongside the form, user,
 * tenant and application attributes already on the request. For select controls whose options come
 * from another form or flow type, it also collects that type's searchable fields and document
 * roots as choices to bind to.
 */
package com.galranex.forms.web;

import com.obvefen.forms.insight.client.SearchFieldType;
import com.obvefen.forms.insight.client.SubmissionSearchDAO;
import com.obvefen.user.role.RoleFactoryResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.EObjectUtil;
import com.galranex.util.GenericBucketAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ControlTypeEditorResource extends ResourceBean
{
   /**
    * controlAttribute names the request attribute holding the control, and editUrl is the view
    * forwarded to. makeEditor decides whether the attributes are built and the forward happens;
    * when false, the handler only records the control and writes no response.
    */
   public ControlTypeEditorResource(final String controlAttribute, final String editUrl, final boolean makeEditor)
   {
      handle("GET", new Handler()
      {
         public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
         {
            Form form = (Form) request.getAttribute("form");
            Control control = (Control) request.getAttribute(controlAttribute);
            User user = (User) request.getAttribute("com.galranex.forms.user.User");
            Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
            Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
            String edit = request.getParameter("edit");
            // Any request without edit=true is refused with a ServletException before any state is
            // touched.
            if (!"true".equals(edit))
            {
               throw new ServletException("Internal Error: .../app/{app.id}/form/{form.id}/control/{control.id}/editor GET requires edit=true. We should not get here.");
            }

            // Stored on the form's generic value bucket before the makeEditor check, so it happens
            // in both modes.
            GenericBucketAdapter.get(form).setValue("current.editing", control);

            if (makeEditor)
            {
               if (control.getParentControl() instanceof RepeatControl)
                  request.setAttribute("repeatItem", true);

               // A control counts as a table item when it sits anywhere below a table, is not
               // itself the table, and is not a header cell; header cells get their own flags
               // below.
               if (!(control instanceof TableControl) &&
                     EObjectUtil.getAscendent(control, TableControl.class) != null &&
                     !(control.eContainer() instanceof TableHeaderControl))
                  request.setAttribute("tableItem", true);

               if (control.eContainer() instanceof TableHeaderControl)
               {
                  TableHeaderControl thc = (TableHeaderControl) control.eContainer();
                  // Maps the header cell to its column: the cell's index among the header's
                  // controls picks the control at the same index in the table's first row, so the
                  // flags follow the type of the cell the header labels. This assumes row 0 exists
                  // and has at least as many controls as the header.
                  Control tableItem = FormsUtil.getRowInTable(FormsUtil.getTableForTableHeader(thc), 0).getControls().get(thc.getControls().indexOf(control));
                  ControlType tableItemType = tableItem.getType();
                  if (tableItemType.getBindingType() != null && tableItemType.getBindingType().isTyped())
                  {
                     request.setAttribute("showPattern", false);
                     request.setAttribute("showMaxLength", false);
                  }
                  if (tableItemType instanceof DateTimeControlType ||
                        tableItemType instanceof SelectControlType ||
                        tableItemType instanceof OutputControlType)
                  {
                     request.setAttribute("showPattern", false);
                  }
                  if (tableItemType instanceof OutputControlType)
                  {
                     request.setAttribute("outputItem", true);
                  }

                  if (tableItemType instanceof SelectControlType ||
                        tableItemType instanceof OutputControlType)
                  {
                     request.setAttribute("showErrorMessage", false);
                  }

                  // Plain input types keep password and max length, except that money, quantity
                  // and number display types still lose max length; every other type, date-time
                  // inputs included, loses both. Example: a date-time column hides pattern,
                  // password and max length, while an untyped money input hides only max length.
                  if (tableItemType instanceof InputControlType && !(tableItemType instanceof DateTimeControlType))
                  {
                     if (TextDisplayTypes.MONEY_LITERAL.toString().equals(tableItemType.getDisplayType()) ||
                           TextDisplayTypes.QUANTITY_LITERAL.toString().equals(tableItemType.getDisplayType()) ||
                           TextDisplayTypes.NUMBER_LITERAL.toString().equals(tableItemType.getDisplayType()))
                     {
                        request.setAttribute("showMaxLength", false);
                     }
                  }
                  else
                  {
                     request.setAttribute("showPassword", false);
                     request.setAttribute("showMaxLength", false);
                  }

               }
               if (control instanceof RepeatControl)
               {
                  RepeatControl rc = (RepeatControl) control;
                  if (rc.getControls().size() > 0)
                  {
                     Control repeatItem = rc.getControls().get(0);
                     // The repeat's limits are read from the binding of its first child; an empty
                     // repeat reports 0 for both.
                     request.setAttribute("minOccurs", repeatItem.getBinding().getMinOccurs());
                     request.setAttribute("maxOccurs", repeatItem.getBinding().getMaxOccurs());
                  }
                  else
                  {
                     request.setAttribute("minOccurs", 0);
                     request.setAttribute("maxOccurs", 0);
                  }
               }

               if (control instanceof SelectControl)
               {
                  // Cast without a check, so a SelectControl is expected to carry a
                  // SelectControlType.
                  SelectControlType sct = (SelectControlType) control.getType();
                  // Only options sourced from another type with a non-empty URL get bind choices;
                  // other select controls get neither bind attribute.
                  if ("obvefenForm".equals(sct.getOptionsSrcType()) &&
                        StringUtils.isNotEmpty(sct.getOptionsUrl()))
                  {
                     String appId = null;
                     String typeId = null;
                     boolean isFormType = true;

                     String url = sct.getOptionsUrl();

                     if (url != null)
                     {
                        // The app id lies between /app/ and the type segment, and the type id
                        // follows /formtype/ or /flowtype/ (both ten characters long, hence the
                        // +10) up to the next slash. Example: .../app/A1/formtype/T9/data gives
                        // appId A1 and typeId T9 with isFormType true. No type segment, or no
                        // slash after the type id, leaves both ids null.
                        int index = url.indexOf("/app/");
                        if (index >= 0)
                        {

                           int typeStartIndex = url.indexOf("/formtype/", index);
                           int typeEndIndex = -1;
                           if (typeStartIndex >= 0)
                           {
                              typeEndIndex = url.indexOf("/", typeStartIndex + 10);
                           }
                           else
                           {
                              typeStartIndex = url.indexOf("/flowtype/", index);
                              if (typeStartIndex >= 0)
                              {
                                 typeEndIndex = url.indexOf("/", typeStartIndex + 10);
                                 isFormType = false;
                              }
                           }
                           if (typeStartIndex >= 0 && typeEndIndex >= 0)
                           {
                              appId = url.substring(index + 5, typeStartIndex);
                              // Resolves a templated URL to the application on the current
                              // request.
                              if ("{form.application.id}".equals(appId))
                              {
                                 appId = app.getId();
                              }
                              typeId = url.substring(typeStartIndex + 10, typeEndIndex);
                           }
                        }

                        List<SearchFieldType> fields = Collections.EMPTY_LIST;
                        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(typeId))
                        {
                           // Queried by tenant plus a key of type id, app id and user id joined by
                           // '!', for example T9!A1!U5. Without both ids the field list stays
                           // empty.
                           fields = submissionSearchDAO.projectionFields(tenant.getId(), typeId + "!" + appId + "!" + user.getId());
                        }

                        SortedMap<String, String> nameToBindPathMap = new TreeMap<String, String>();

                        // add fields
                        for (SearchFieldType field : fields)
                        {
                           // Only fields with a control type id become choices. Names are map
                           // keys, so a later field with a duplicate name replaces an earlier one,
                           // and the TreeMap keeps names in sorted order.
                           if (field.ctId != null)
                           {
                              nameToBindPathMap.put(field.name, "/results/" + field.id + "/value");
                           }
                        }

                        SortedMap<String, String> nameToBindPathMap2 = new TreeMap<String, String>();

                        // doc URIs
                        DocumentTypeContainer dtc = null;
                        // The type is looked up in the user's view of the source app; if the user
                        // lacks that app or no type id matches, dtc stays null and no document
                        // choices are added.
                        Application sourceApp = user.getApplication(appId);
                        String defaultElementName = null;
                        if (sourceApp != null)
                        {
                           if (isFormType)
                           {
                              for (FormTypeWrapper ftw : sourceApp.getFormTypes())
                              {
                                 if (ftw.getFormType().getId().equals(typeId))
                                 {
                                    dtc = ftw.getFormType();
                                    defaultElementName = ftw.getFormType().getExtId();
                                    break;
                                 }
                              }
                           }
                           else
                           {
                              for (FlowTypeWrapper ftw : sourceApp.getFlowTypes())
                              {
                                 if (ftw.getFlowType().getId().equals(typeId))
                                 {
                                    dtc = ftw.getFlowType();
                                    defaultElementName = ftw.getFlowType().getExtId();
                                    break;
                                 }
                              }
                           }
                        }

                        if (dtc != null)
                        {
                           for (DocumentType dt : dtc.getDocumentTypeSet().getDocumentTypes())
                           {
                              String name = null;
                              // XSD document types are named by their root element, other document
                              // types fall back to the type's external id, and each name maps to
                              // its submission document's internal URL.
                              if (dt instanceof XSDDocumentType)
                              {
                                 name = ((XSDDocumentType) dt).getRootElementType().getName();
                              }
                              else if (dt instanceof DocumentType)
                              {
                                 name = defaultElementName;
                              }

                              if (name != null)
                              {
                                 nameToBindPathMap2.put("DOC URI: " + name, "/results/submissionDocuments/" + name + "/internalUrl");
                              }
                           }
                        }

                        // Both maps are flattened to name=path pairs joined by commas in sorted
                        // key order, for example Amount=/results/f1/value,City=/results/f2/value.
                        // An empty map yields an empty string.
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> fieldEntry : nameToBindPathMap.entrySet())
                        {
                           if (sb.length() > 0)
                              sb.append(",");
                           sb.append(fieldEntry.getKey()).append("=").append(fieldEntry.getValue());
                        }

                        request.setAttribute("bind-field-options-fields", sb.toString());

                        sb = new StringBuilder();
                        for (Map.Entry<String, String> fieldEntry : nameToBindPathMap2.entrySet())
                        {
                           if (sb.length() > 0)
                              sb.append(",");
                           sb.append(fieldEntry.getKey()).append("=").append(fieldEntry.getValue());
                        }

                        request.setAttribute("bind-field-options-doc-uris", sb.toString());

                     }
                  }
               }

               // The control is the view's source only during the forward and is removed once the
               // forward returns, so later handlers on this request do not see it.
               request.setAttribute(SaxonServlet.SOURCE_ATTR, control);
               RoleFactoryResource.setRolesAttribute(request);

               // Set before forwarding, while the view has not yet written the response.
               response.setHeader("Cache-control", "no-cache");
               new Redirector(editUrl).forward().handle(path, request, response);

               request.removeAttribute(SaxonServlet.SOURCE_ATTR);

            }
         }
      });
   }

   @Autowired
   @Qualifier("formSubmissionService")
   private FormSubmissionService fss;

   /**
    * Supplies the projection fields offered as bind choices for options sourced from another type.
    */
   @Autowired
   private SubmissionSearchDAO submissionSearchDAO;
}
