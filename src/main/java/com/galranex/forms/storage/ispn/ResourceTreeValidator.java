package com.galranex.forms.storage.ispn;

import com.galranex.forms.storage.ResourceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.infinispan.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates consistency between the folder index of a resource tree and the
 * entries cache.
 */

public class ResourceTreeValidator<E> {

  private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.ispn.ResourceTreeValidator");

  /**
   * Paths reached by walking the index, each mapped to its folder or entry.
   */
  private Map<String, Object> traversed = new HashMap<String, Object>();

  private Map<String, Object> snapshot = new HashMap<String, Object>();

  /**
   * leftovers are cache keys never reached through the index; dangling are indexed paths with no
   * cache value or folder.
   */
  private Map<String, Object> leftovers = new HashMap<String, Object>();
  private List<String> dangling = new ArrayList<String>();

  private ResourceTree<E> tree;

  private Cache<String, ?> cache;

  public ResourceTreeValidator(ResourceTree<E> tree, Cache<String, ?> cache) {
    this.tree = tree;
    this.cache = cache;
  }

  /**
   * Results accumulate across calls, so call reset() before validating again.
   */
  public boolean validate() {
    // if there are no leftovers in the cache
    // and
    // there are no dangling tree nodes
    // the tree should be shouwing a 100% of thw cache nodes
    // and it is safe to assume consistancy

    // 1. check that there are no leftovers, nodes in the cache not visited by
    // the tree
    // 2. check that there are no dangling pointers, folders in the index not
    // existing in the cache

    traverse();

    // Only keys that walking the index never reached are collected here.
    for (String path : cache.keySet()) {
      if (traversed.get(path) == null) {
        leftovers.put(path, cache.get(path));
      }
    }

    if (leftovers.size() != 0 || dangling.size() != 0) {
      logger.warn("ResourceTree Leftovers={}, ", leftovers);
      logger.warn("ResourceTree Dangling={}, ", dangling);
      return false;
    }

    return true;
  }

  public void reset() {
    dangling.clear();
    leftovers.clear();
    traversed.clear();
    snapshot.clear();
  }

  protected void traverse() {
    ResourceFolder root = tree.getRoot();
    // With no root folder nothing is traversed, and every cache key becomes a leftover.
    if (root != null) {
      traverse("", root);
    }
  }

  protected void traverse(String path, ResourceFolder folder) {
    if (folder == null) {
      logger.warn("[FOLDER] {} (MISSING)", ResourceTree.isPathRoot(path) ? "/" : path);
      dangling.add(path);
      return;
    }

    Iterator<String> entryIter = folder.getEntries();
    while (entryIter.hasNext()) {
      String entryPath = path + entryIter.next();
      // Cache values must be ResourceEntry instances, otherwise the cast throws
      // ClassCastException.
      traverse(entryPath, (ResourceEntry) cache.get(entryPath));
    }

    Iterator<String> folderIter = folder.getFolders();
    while (folderIter.hasNext()) {
      String folderPath = path + folderIter.next();
      traverse(folderPath, tree.getFolder(folderPath));
    }

    // A folder is recorded only after all its children have been visited.
    traversed.put(path, folder);

  }

  protected void traverse(String path, ResourceEntry entry) {
    if (entry == null) {
      logger.debug("[FILE  ] {} (MISSING)", path);
      dangling.add(path);
      return;
    }

    traversed.put(path, entry);
  }

  // snapshot stuff
  public void snapshot() {
    traverse();

    // Keeps a copy of the walk, then clears the working state so a later validate starts fresh.
    snapshot = new HashMap<String, Object>(traversed);
    dangling.clear();
    leftovers.clear();
    traversed.clear();
  }

}
