/*
 * Joins document values into one string for the submission service.
 */
package com.galranex.forms.submission.service;

import com.galranex.forms.document.instance.Value;

import java.util.List;

public class FlowSubmissionUtil
{
   /**
    * A null or empty list gives null. Null entries are skipped, and a null value yields just the
    * wraps. For example, values a and b with space ", " and wrap "'" give 'a', 'b'.
    */
   static String join(List<Value> values, String space, String wrap)
   {
      if (values == null || values.size() == 0)
         return null;
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (Object o : values)
      {
         if (o == null)
            continue;
         Value v = (Value) o;
         if (!first)
            sb.append(space);
         if (wrap != null)
            sb.append(wrap);
         if (v.getValue() != null)
            sb.append(v.getValue());
         if (wrap != null)
            sb.append(wrap);
         first = false;
      }
      return sb.toString();
   }
}
