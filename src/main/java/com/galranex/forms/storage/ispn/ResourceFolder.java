/*
 * Holds one folder's index record: the names of the entries directly inside it and the names of
 * its subfolders, kept in two separate lists. Both lists are created lazily on the first add, and
 * every reader treats a null list as empty. ResourceTree stores these records as values in its
 * folders cache, keyed by folder path. The stored names keep their leading '/', so a child's full
 * path is the folder path plus the name.
 */
package com.galranex.forms.storage.ispn;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A folder on a resource store is the set of entries (files or folders) on that
 * folder.
 */
class ResourceFolder implements Serializable {

  /**
   * Copy-on-write list, so an iterator from getEntries works on a snapshot, and removals made
   * during iteration neither disturb it nor throw ConcurrentModificationException.
   */
  private List<String> entries;

  private List<String> folders;

  public ResourceFolder() {

  }

  public ResourceFolder(ResourceFolder folder) {
    this.entries = new CopyOnWriteArrayList<String>(folder.entries);
    this.folders = new CopyOnWriteArrayList<String>(folder.folders);
  }

  public boolean hasEntries() {
    if (entries == null) {
      return false;
    }
    return entries.size() > 0;
  }

  public boolean hasEntry(String name) {
    if (entries == null) {
      return false;
    }

    return entries.contains(name);
  }

  /**
   * Synchronized so the contains check and the add act as one step and a name is never listed
   * twice. Returns true when the name was already present and false when it was just added.
   */
  public synchronized boolean addEntry(String name) {
    if (entries == null) {
      entries = new CopyOnWriteArrayList<String>();
    }
    boolean contains = entries.contains(name);
    if (!contains) {
      entries.add(name);
    }

    return contains;
  }

  public boolean removeEntry(String name) {
    if (entries == null) {
      return false;
    }

    return entries.remove(name);
  }

  public Iterator<String> getEntries() {
    if (entries != null) {
      return entries.iterator();
    } else {
      return Collections.<String> emptyList().iterator();
    }
  }

  public boolean hasFolders() {
    if (folders == null) {
      return false;
    }
    return folders.size() > 0;
  }

  public boolean hasFolder(String name) {
    if (folders == null) {
      return false;
    }

    return folders.contains(name);
  }

  public synchronized boolean addFolder(String name) {

    if (folders == null) {
      folders = new CopyOnWriteArrayList<String>();
    }

    boolean contains = folders.contains(name);
    if (!contains) {
      folders.add(name);
    }

    return contains;
  }

  public boolean removeFolder(String name) {

    if (folders == null) {
      return false;
    }

    return folders.remove(name);
  }

  public Iterator<String> getFolders() {
    if (folders != null) {
      return folders.iterator();
    } else {
      return Collections.<String> emptyList().iterator();
    }
  }

  public boolean isEmpty() {
    return !hasEntries() && !hasFolders();
  }

  @Override
  public String toString() {
    return super.toString() + '-' + entries + ',' + folders;
  }

}
