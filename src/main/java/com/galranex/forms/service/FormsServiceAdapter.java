/*
 * EMF adapter that stores context ids on an object and builds a composite id from the object's ID
 * attribute and those ids. adapt returns the adapter already attached, or attaches a new one, so
 * each object carries at most one that adapt adds.
 */
package com.galranex.forms.service;

import com.galranex.util.FN;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Adapter that attaches context ids to an entity and builds a composite id
 * from the entity's id and those context ids.
 * 
 */
public class FormsServiceAdapter extends AdapterImpl
{
   public static final FormsServiceAdapter INSTANCE = new FormsServiceAdapter();
     
   private String[] contextIds;

   /**
    * Returns null for a null object. Otherwise the first attached adapter of this type is
    * returned, or a new one is attached.
    */
   public static FormsServiceAdapter adapt(final EObject eObject) {
      if (eObject == null) return null;
      
      for(Object adapter : eObject.eAdapters()) {
         if(((Adapter)adapter).isAdapterForType(FormsServiceAdapter.class)) {
            return (FormsServiceAdapter)adapter;
         }
      }
      
      FormsServiceAdapter adapter = new FormsServiceAdapter();
      eObject.eAdapters().add(adapter);
      
      return adapter;
   }

   public static String getCompositeId(final EObject entry) {
      return FormsServiceAdapter.adapt( entry ).getCompositeId();
   }

  
   public void setContextIds( final String... ids ) {
      this.contextIds = ids;
   }

   
   public String[] getContextId() {
      return contextIds;
   }
   
   /**
    * Reads the target's EID attribute and returns its string form, or null when the target is not
    * an EObject or the value is null.
    */
   public String getId() {
      Notifier target = getTarget();
      if(target instanceof EObject) {
         EObject eObject = (EObject)target;
         Object value = eObject.eGet(eObject.eClass().getEIDAttribute());
         if(value != null) {
            return value.toString();
         }
      }  
      
      return null;
   }
   
   /**
    * Joins the id with the context ids using FN.join, then joins that result with "!".
    */
   public String getCompositeId() {
      return FN.join( FN.join( this.getId(), contextIds ), "!" );
   }
   
   @Override
   public boolean isAdapterForType(final Object type) {
      return type == FormsServiceAdapter.class;
   }
}
