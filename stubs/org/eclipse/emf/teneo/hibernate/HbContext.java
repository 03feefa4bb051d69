/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.teneo.hibernate.mapping.property.EAttributePropertyHandler;
import org.eclipse.emf.teneo.hibernate.mapping.property.EListPropertyHandler;
import org.eclipse.emf.teneo.hibernate.mapping.property.EReferencePropertyHandler;
import org.eclipse.emf.teneo.hibernate.mapping.property.IdentifierPropertyHandler;
import org.hibernate.property.PropertyAccessor;

/**
 * Creates the property accessors of mapped features. A data store creates its context through
 * its extension manager, so a registered subclass replaces these accessors.
 */
public class HbContext {

  /** Accessor of a single-valued attribute (also the id attribute). */
  public PropertyAccessor createEAttributeAccessor(EAttribute eAttribute) {
    return new EAttributePropertyHandler(eAttribute);
  }

  /** Accessor of a single-valued reference. */
  public PropertyAccessor createEReferenceAccessor(EReference eReference) {
    return new EReferencePropertyHandler(eReference);
  }

  /** Accessor of a many-valued attribute or reference. */
  public PropertyAccessor createEListAccessor(EStructuralFeature feature) {
    return new EListPropertyHandler(feature);
  }

  /** Accessor of the synthetic id of a class without id attribute. */
  public PropertyAccessor createIdentifierAccessor(EClass eClass) {
    return new IdentifierPropertyHandler();
  }
}
