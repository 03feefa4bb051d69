/*
 * Creates the metadata record for a deployed type within an application, or fetches the one
 * already stored for that application and type id.
 */
package com.galranex.forms.submission.service;

import com.galranex.forms.core.DeployableType;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.Type;
import com.galranex.forms.submission.type.FormMetadataType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;
import com.galranex.forms.user.Application;

import java.util.Date;
import java.util.UUID;

public class FormMetadataTypeCreator
{

   public static FormMetadataType createFormMetadataType(Application app, Type type)
   {
      FormMetadataType fmt = SubmissionTypeFactory.eINSTANCE.createFormMetadataType();
      fmt.setId(UUID.randomUUID().toString());
      fmt.setTenantId(app.getOwner().getTenant().getId());
      fmt.setOwnerId(app.getOwner().getId());
      fmt.setApplicationId(app.getId());
      fmt.setFormTypeId(type.getId());
      // type must be a DeployableType or this cast fails; the deploy state is stored as its
      // literal string.
      fmt.setDeployState(((DeployableType)type).getDeployState().getLiteral());
      if (type instanceof NamedNode)
      {
         fmt.setName(((NamedNode) type).getName());
      }
      fmt.setUpdated(new Date());
      return fmt;
   }

   /**
    * Saves a new record only when the lookup finds none, so repeated calls for a stored type
    * return the existing one without writing.
    */
   public static FormMetadataType getOrCreateFormMetadataType(FormSubmissionService ss, Application app, Type type)
   {
      FormMetadataType fmt = ss.findMetaDataById(app, type.getId());
      if (fmt == null)
      {
         fmt = FormMetadataTypeCreator.createFormMetadataType(app, type);
         ss.save(fmt);
      }
      return fmt;
   }
}
