/*
 * Fills in a Template from a multipart upload request and returns the raw form fields, and has
 * helpers for splitting tag strings and refreshing a user's cached custom control templates.
 * setupTemplate sets the identity fields first, then gathers every form field into a map.
 * Description, tags, categories, tenant and features are then copied from that map onto the
 * template, so callers can read any other fields from the returned map.
 */
package com.obvefen.gallery;

import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.User;
import com.galranex.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public class TemplatesUtil {
	
	/**
	 * Splits on each single space or comma without merging runs, so "a, b" gives "a", "", "b".
	 * Null or empty input returns null rather than an empty array.
	 */
	public static String[] parseTags(String s){
		if (s == null || s.length() == 0)
			return null;
		
		s = s.trim();

		String [] tags = s.split(" |,");

		for (int i=0;i<tags.length;i++)
			tags[i] = tags[i] != null ? tags[i].trim(): null;

		return tags;
	}

	public static Map<String, String> setupTemplate(final HttpServletRequest request, User u, Template t) {

      // The id, creator and creation time are set before the request is parsed, so the template
      // already carries them if parsing throws.
      t.setId(UUIDGenerator.generateUUID());
      t.setCreator(u.getId());
      t.setCreateDate(new java.util.Date());
      

      Map<String,String> params = new HashMap<String, String>();

      try {
          List<FileItem> files = Utilities.parseRequest(request);
          for (FileItem f : files) {
              if (f.isFormField()){
            	  // Repeated fields are joined with commas. For example, two Categories fields
            	  // "art" and "music" become "art,music", which the comma splitting below then
            	  // reads as one list.
            	  String value = params.get(f.getFieldName());
            	  if (value != null)
            		  value += ","+f.getString();
            	  else
            		  value = f.getString();
            	  
                  params.put(f.getFieldName(), value);
              }
          }
      } catch (ServletException e) {
          // Parse failures are rethrown unchecked, because this method declares no checked
          // exceptions.
          throw new IllegalStateException(e);
      }

      t.setName(params.get("TemplateName"));

      String description = params.get("Description");
      if (description != null && description.length() > 0){
    	  // The stored description is capped at 255 characters. An empty or absent description
    	  // leaves the template's existing value as it was.
    	  if (description.length() > 255)
    		  description = description.substring(0, 255);
    	  
          t.setDescription(description);
      }

      String tags = params.get("TagsCommaSeparated");
      if (tags != null && tags.length() > 0) {
          // Empty pieces from adjacent separators are skipped. Each kept tag is trimmed and
          // lowercased, so " Art" and "art" are stored alike.
          for (String tag : tags.split(" |,")) {
              if (tag != null && tag.length() > 0) {
                  t.getTags().add(tag.trim().toLowerCase());
              }
          }
      }

      String values = params.get("Categories");
      if (values != null && values.length() > 0) {
          for (String value : values.split(" |,")) {
              if (value != null && value.length() > 0) {
                  t.getCategories().add(value.trim().toLowerCase());
              }
          }
      }

      String tenant = params.get("Tenant");
      if (tenant != null && tenant.length() > 0) {
          t.setTenantId(tenant);
      }

      String features = params.get("Features");
      if (features != null && features.length() > 0) {
          for (String feature : features.split(" |,")) {
              if (feature != null && feature.length() > 0) {

                  // support underscores but display them as spaces
                  t.getFeatures().add(feature.trim().toLowerCase().replace('_',' '));
              }
          }
      }
      
      return params;
  }
	
	public static void initializeCustomControlTemplates(TemplatesService ts, User u){
		// missing ends up holding the ids with no loaded template. Each loaded template removes
		// only one occurrence of its id, so a duplicated id stays missing and forces a reload.
		List<String> missing = new ArrayList<String>(u.getCustomControlIds());
		for (ControlTemplate ct:u.getCustomControlTemplates()){
			if (missing.contains(ct.getId())){
				missing.remove(ct.getId());
			}
		}
				
		// This also covers a user with no ids at all, which keeps the substring below from running
		// with a negative end index.
		if (missing.isEmpty())
			return;
		
		// If any id is missing, the whole list is rebuilt from storage rather than only the
		// missing entries being added.
		u.getCustomControlTemplates().clear();
		
		StringBuilder tidsb = new StringBuilder();
		for (Object o:u.getCustomControlIds()) {
			tidsb.append("'")
			.append(o)
			.append("',");
		}

		// Drops the trailing comma, so ids a and b become the argument 'a','b'.
		List<ControlTemplate> templates = ts.getControlTemplatesByIds(tidsb.substring(0, tidsb.length()-1));
		u.getCustomControlTemplates().addAll(templates);
	}
}
