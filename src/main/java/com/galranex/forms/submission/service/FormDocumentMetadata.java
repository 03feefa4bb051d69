/*
 * Stamps a type identifier onto each document Element that a form control is bound to, so
 * submitted XML records which kind of control produced each value. Two paths do this:
 * MetadataSetter walks the control tree with the generic traversor and always writes the control
 * type's id, while processMetadata recurses by hand and asks generateTypeId, whose result depends
 * on the strategy string. With the "hash" strategy the identifier is a digest of the control's
 * visible definition; any other strategy, null included, falls back to the type id.
 */
package com.galranex.forms.submission.service;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.util.ElementMetadata;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class FormDocumentMetadata
{

   public static class MetadataSetter extends EVisitor<Control>
   {
      /**
       * Holds the custom control whose subtree is being visited; while it is set, every descendant
       * is ignored.
       */
      private Control skip;

      public static void setMetadata(Control control)
      {
         // Visits the given control and its descendants with a fresh visitor, so the skip state
         // never carries over between calls.
         new ETraversor<Control>(new MetadataSetter(), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(control, null);
      }

      public Control visitIn(Control c, EVisitorContext<Control> ctx)
      {
         // Descendants of a custom control get no metadata of their own; only the custom control's
         // element is marked.
         if (skip != null)
            return null;
         if (c.getBinding() != null)
         {
            Object n = c.getBinding().getNode();
            if (n instanceof Element)
            {
               ControlType ct = c.getType();
               if (ct.isCustom())
               {
                  // Cleared again in visitOut when the traversal leaves this same control, which
                  // ends the skipping for its siblings.
                  skip = c;
                  // elements bound to custom controls use the customId;
                  // the custom control's children are skipped
                  ElementMetadata.setTypeId(((Element) n), ct.getCustomId());
               }
               else
               {
                  ElementMetadata.setTypeId(((Element) n), ct.getId());
               }
            }
         }
         return null;
      }

      public Control visitOut(Control c, EVisitorContext<Control> context) throws Exception
      {
         if (skip == c)
            skip = null;
         return null;
      }
   };

   static public void processMetadata(Form f, String strategy)
   {
      if (f == null)
         return;
      FormType ft = f.getType();
      if (ft == null)
         return;
      // Turns the checked digest exception into an unchecked one so callers of this overload need
      // no throws clause.
      try
      {
         processMetadata(f.getRootControl(), strategy);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException("Could not add form metadata to submission xml", e);
      }
   }

   static public void processMetadata(Control c, String strategy) throws NoSuchAlgorithmException
   {
      if (c == null)
         return;
      if (c.getBinding() != null)
      {
         Object n = c.getBinding().getNode();
         if (n instanceof Element)
         {
            String typeId = generateTypeId(c, strategy);
            // A null id means the control is left out by the strategy, and the element keeps
            // whatever metadata it already had.
            if (typeId != null)
               ElementMetadata.setTypeId(((Element) n), typeId);
         }
      }

      if (c instanceof GroupControl)
      {
         GroupControl gc = (GroupControl) c;
         // Containers get no id under "hash", but their children are still visited and can get
         // one.
         for (Control child : gc.getControls())
         {
            processMetadata(child, strategy);
         }
      }
      else if (c instanceof SwitchControl)
      {
         SwitchControl sw = (SwitchControl) c;
         for (SwitchCase child : sw.getSwitchCases())
         {
            processMetadata(child, strategy);
         }
      }
   }

   static public String generateTypeId(Control c, String strategy) throws NoSuchAlgorithmException
   {
      if (c == null)
         return null;
      if ("hash".equals(strategy))
      {
         // Under "hash", structural, action, upload, link and output controls carry no data
         // identity, so they get no id.
         if (c instanceof SubmitControl || c instanceof TriggerControl || c instanceof GroupControl || c instanceof SwitchControl || c instanceof UploadControl ||
             c instanceof LinkControl || c instanceof OutputControl)
         {
            return null;
         }
         ControlType ct = c.getType();
         StringBuilder sb = new StringBuilder();
         // hash of label (without spaces), type, display type and select items, separated by NUL
         String label = ct.getLabel();
         // Spaces are dropped from the label, so "First Name" and "FirstName" give the same hash;
         // each part is followed by a NUL char, which keeps the part boundaries in the hashed
         // text.
         sb.append(label != null ? label.replace(" ", "") : "").append("" + (char) 0x0);
         String type = ct.eClass().getName();
         sb.append(type != null ? type : "").append("" + (char) 0x0);
         String displayType = ct.getDisplayType();
         sb.append(displayType != null ? displayType : "").append("" + (char) 0x0);
         if (c instanceof SelectControl)
         {
            SelectControl sc = (SelectControl) c;
            // Options take part in the hash in list order, so reordering them changes the id.
            for (SelectItem si : sc.getSelectItems())
            {
               sb.append(si.getLabel()).append("" + (char) 0x0).append(si.getValue()).append("" + (char) 0x0);
            }
         }
         MessageDigest md = MessageDigest.getInstance("SHA1");
         byte[] hash = md.digest(sb.toString().getBytes());
         // A SHA-1 digest is 20 bytes, so the id is always 40 lowercase hex characters.
         return Hex.encodeHexString(hash);
      }
      else
      {
         // Any other strategy uses the type id for every control, containers included.
         return c.getType().getId();
      }
  }
   
}
