/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate.mapping.elist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.DelegatingEcoreEList;
import org.eclipse.emf.teneo.hibernate.mapping.property.FeatureValues;
import org.hibernate.collection.spi.PersistentCollection;

/**
 * The EList of a mapped many-valued feature. Its elements live in a delegate list: a plain list
 * until Hibernate wraps it, then Hibernate's collection (loaded on first use). EMF semantics
 * (containment, opposites, notifications) are those of DelegatingEcoreEList.
 */
public class PersistableEList<E> extends DelegatingEcoreEList.Dynamic<E> {

  private static final long serialVersionUID = 1L;

  private List<E> delegate;

  private boolean loaded;

  public PersistableEList(InternalEObject owner, EStructuralFeature feature, List<E> delegate) {
    super(owner, feature);
    this.delegate = delegate != null ? delegate : new ArrayList<E>();
  }

  /** The delegate as is, without loading it (what Hibernate reads). */
  public List<E> getDelegate() {
    return delegate;
  }

  /** Replaces the delegate (Hibernate's wrapping or loaded collection). */
  public void setDelegate(List<E> delegate) {
    this.delegate = delegate != null ? delegate : new ArrayList<E>();
    this.loaded = false;
  }

  @Override
  protected List<E> delegateList() {
    if (!loaded) {
      loaded = true;
      if (delegate instanceof PersistentCollection && !((PersistentCollection) delegate).wasInitialized()) {
        ((PersistentCollection) delegate).forceInitialization();
      }
      // Elements that Hibernate loaded into a containment list get their container.
      if (isContainment()) {
        for (E e : delegate) {
          if (e != null) {
            FeatureValues.setContainer((EObject) e, owner, (EReference) getEStructuralFeature());
          }
        }
      }
    }
    return delegate;
  }
}
