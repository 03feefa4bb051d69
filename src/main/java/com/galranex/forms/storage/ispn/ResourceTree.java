/*
 * Maps a flat key-value cache with '/'-delimited string keys onto a folder tree. The entries cache
 * holds the values, and a second cache maps each folder path to a ResourceFolder listing its child
 * entry and subfolder names. This object's own listener methods keep that index current: they run
 * before each create, modify or remove on the entries cache, and the constructor also rebuilds the
 * index in full. A set of paths known to be absent short-circuits lookups of missing entries. The
 * entries cache's batch container wraps the index rebuild and the index clear.
 */
package com.galranex.forms.storage.ispn;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.infinispan.AdvancedCache;
import org.infinispan.Cache;
import org.infinispan.batch.BatchContainer;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryCreated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryModified;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryRemoved;
import org.infinispan.notifications.cachelistener.event.CacheEntryCreatedEvent;
import org.infinispan.notifications.cachelistener.event.CacheEntryModifiedEvent;
import org.infinispan.notifications.cachelistener.event.CacheEntryRemovedEvent;
import org.infinispan.util.concurrent.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a hierarchical view over a flat Key-Value storage that uses String
 * based hierarchical keys, with '/' as the path delimiter. A folder index is
 * kept up to date by listening to entry events; folders left empty after a
 * removal are removed from the index.
 */
@Listener
public class ResourceTree<E> {
  /**
   * Returns everything before the last '/', so "a/b/c" gives "a/b" and "/x" gives the root "". For
   * a path with no '/', lastIndexOf returns -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  public static final String pathParent(String path) {
    return path.substring(0, path.lastIndexOf('/'));
  }

  public static final String pathName(String path) {
    // Keeps the leading '/', so "a/b/c" gives "/c", and parent plus name rebuilds the full path.
    return path.substring(path.lastIndexOf('/'));
  }

  public static final boolean isPathRoot(String path) {
    return path != null && path.length() == 0;
  }

  private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.ispn.ResourceTree");

  private AdvancedCache<String, E> entriesCache;

  private BatchContainer batchContainer;

  private Map<String, ResourceFolder> foldersCache;

  /**
   * Holds paths known to be absent. A get miss or a removal adds a path, and a put or a creation
   * takes it out again, so repeated misses skip the cache.
   */
  private Set<String> nullsCache;

  /**
   * Checks that the given configuration has support for invocation batching.
   */
  private static final void assertBatchingSupported(Configuration c) {
    if (!c.invocationBatching().enabled()) {
      throw new RuntimeException("Invocation batching not enabled in current configuration! Please enable it.");
    }
  }

  public ResourceTree(
  // ISPN resource cache
      Cache<String, E> resourcesCache,
      // ISPN folders cache
      Cache<String, ResourceFolder> foldersCache) {

    this.entriesCache = resourcesCache.getAdvancedCache();
    this.entriesCache.addListener(this);

    this.foldersCache = foldersCache;

    this.batchContainer = this.entriesCache.getBatchContainer();

    this.nullsCache = new ConcurrentHashSet<String>();

    // Runs after the listener is registered and the batch container is fetched. A configuration
    // without invocation batching throws here, before the index is built.
    assertBatchingSupported(resourcesCache.getCacheConfiguration());

    createIndex();
  }

  /**
   * Number of elements in tree / keys in entries cache.
   */
  public int getSize() {
    return entriesCache.keySet().size();
  }

  /**
   * Check if the given path exists.
   */
  public boolean exists(String entryPath) {
    if (nullsCache.contains(entryPath)) {
      return false;
    }
    return entriesCache.containsKey(entryPath);
  }

  /**
   * Get an entry from the given path. Will use a nulls (element removed cache)
   * to avoid unneded cache lookups.
   */
  public E get(String entryPath) {
    if (nullsCache.contains(entryPath)) {
      return null;
    }
    E v = entriesCache.get(entryPath);
    if (v == null) {
      // Remembers the miss so that later get and exists calls for this path return at once.
      nullsCache.add(entryPath);
    }
    return v;
  }

  /**
   * Stores the entry at the given path.
   */
  public E put(String entryPath, E entry) {
    logger.debug("Put entry {}: {}", entryPath, entry);
    E old = entriesCache.put(entryPath, entry);

    // The path now holds a value, so it must leave the absent set, or later reads would report it
    // missing.
    nullsCache.remove(entryPath);

    return old;
  }

  /**
   * Removes the entry at the given path.
   */
  public E remove(String entryPath) {

    if (nullsCache.contains(entryPath)) {
      return null;
    }

    E entry = entriesCache.remove(entryPath);
    nullsCache.add(entryPath);

    logger.debug("Remove entry {}: {}", entryPath, entry);

    return entry;
  }

  /**
   * Lists only the direct entries of a folder, as folder path plus stored name, and not its
   * subfolders; an unknown folder gives an empty iterator. Iterator remove deletes the last
   * returned entry from the tree and can be called once per next.
   */
  public Iterator<String> getChildren(final String folderPath) {

    final ResourceFolder folder = getFolder(folderPath);
    if (folder == null) {
      return Collections.<String> emptyList().iterator();
    }

    return new Iterator<String>() {
      // iterates over the folder's entries as they were when created
      Iterator<String> childIter = folder.getEntries();

      String currentEntryPath;

      public boolean hasNext() {
        return childIter.hasNext();
      }

      public String next() {
        return currentEntryPath = folderPath + childIter.next();
      }

      public void remove() {
        if (currentEntryPath == null)
          throw new NoSuchElementException();
        ResourceTree.this.remove(currentEntryPath);
        currentEntryPath = null;
      }
    };

  }

  /**
   * Walks every entry under a folder depth first: the folder's own entries come first, then each
   * subfolder through a recursive getNested iterator. Only hasNext advances to the next subfolder,
   * so callers must call hasNext before each next.
   */
  public Iterator<String> getNested(final String folderPath) {
    final ResourceFolder folder = getFolder(folderPath);
    if (folder == null) {
      return Collections.<String> emptyList().iterator();
    }

    return new Iterator<String>() {

      Iterator<String> currentIter;

      Iterator<String> entryIter = folder.getEntries();

      Iterator<String> folderIter = folder.getFolders();

      String currentEntryPath;

      public boolean hasNext() {
        if (entryIter.hasNext()) {
          return true;
        } else if (currentIter != null && currentIter.hasNext()) {
          return true;
        }

        if (folderIter.hasNext()) {
          // Steps into the next subfolder, and its iterator becomes the source for the following
          // next calls.
          currentIter = getNested(folderPath + folderIter.next());
          return currentIter.hasNext();
        }

        return false;
      }

      public String next() {
        if (entryIter.hasNext()) {
          return currentEntryPath = folderPath + entryIter.next();
        } else if (currentIter != null) {
          return currentEntryPath = currentIter.next();
        }
        currentEntryPath = null;
        throw new NoSuchElementException();
      }

      public void remove() {
        if (currentEntryPath == null)
          throw new NoSuchElementException();
        ResourceTree.this.remove(currentEntryPath);
        currentEntryPath = null;
      }
    };
  }

  /**
   * Copies an nested elements under a folder to a new folder. This method
   * operates at cache level and should only be used for copying data, not
   * moving it.
   */
  public int copyNested(String sourceFolder, String targetFolder) {
    // Copies the value of each source entry to the same name under the target, then recurses into
    // the subfolders. The result is the total count: a folder with two entries and one subfolder
    // holding three gives 5. Each put fires the listeners, so the target folders are indexed as
    // they are written.
    int count = 0;

    ResourceFolder sourceF = getFolder(sourceFolder);

    Iterator<String> entryIter = sourceF.getEntries();
    while (entryIter.hasNext()) {
      String entryName = entryIter.next();

      E sourceE = get(sourceFolder + entryName);
      put(targetFolder + entryName, sourceE);

      count++;
    }

    Iterator<String> folderIter = sourceF.getFolders();
    while (folderIter.hasNext()) {
      String folderName = folderIter.next();
      count += copyNested(sourceFolder + folderName, targetFolder + folderName);
    }

    return count;
  }

  protected ResourceFolder getRoot() {
    return getFolder("");
  }

  private ResourceFolder createFolder(String folderPath) {
    ResourceFolder folder = getFolder(folderPath);
    if (folder != null) {
      return folder;
    }

    // A non-root folder is registered by name in its parent, and the parent chain up to the root
    // is created first. For example, creating "/a/b" ensures that "/a" and "" exist and adds "/b"
    // to the folder list of "/a".
    if (!isPathRoot(folderPath)) {
      // parent folder may not exist yet, create it recursively
      ResourceFolder parentFolder = createFolder(pathParent(folderPath));
      parentFolder.addFolder(pathName(folderPath));
    }
    folder = new ResourceFolder();

    logger.debug("Put folder {}: {}", folderPath, folder);
    foldersCache.put(folderPath, folder);

    return folder;
  }

  protected ResourceFolder getFolder(String folderPath) {
    return getFolder(folderPath, false);
  }

  private ResourceFolder getFolder(String folderPath, boolean create) {
    ResourceFolder folder = foldersCache.get(folderPath);
    if (folder == null && create) {
      folder = createFolder(folderPath);
    }
    return folder;
  }

  // ------------------------------------------------------------------------
  // ISPN Index update listener events

  @CacheEntryCreated
  public final void onEntryCreated(CacheEntryCreatedEvent<String, E> ev) throws Exception {
    // Only the pre-event is handled, so the index and the absent set change before the entry is
    // written; the post-event of the same operation is ignored.
    if (ev.isPre()) {
      addFolder(ev.getKey());
      nullsCache.remove(ev.getKey());
    }
  }

  @CacheEntryModified
  public final void onEntryModified(CacheEntryModifiedEvent<String, E> ev) {
    if (ev.isPre()) {
      // Modifying an existing key adds its name again, and addEntry leaves the list unchanged when
      // the name is already there.
      addFolder(ev.getKey());
    }
  }

  @CacheEntryRemoved
  public final void onEntryRemoved(CacheEntryRemovedEvent<String, E> ev) throws Exception {
    if (ev.isPre()) {
      // Takes the name out of its parent's index and prunes any folders left empty, then marks the
      // path absent.
      removeFolder(ev.getKey());
      nullsCache.add(ev.getKey());
    }
  }

  // Index update operations; batch management is done separately.

  private void addFolder(String entryPath) {
    // For example, entry "/docs/a" lands in folder "/docs" under the name "/a". A missing folder
    // is created together with its parent chain.
    String folderPath = pathParent(entryPath);

    ResourceFolder folder = getFolder(folderPath, false);
    if (folder == null) {
      folder = getFolder(folderPath, true);
      folder.addEntry(pathName(entryPath));
      // folder has changed (new entries)
      logger.debug("CACHE-IDX - creating folder index for {}: {}", entryPath, folder);
    } else {
      // addEntry returns false when the name was newly added, so this log line runs only for new
      // names.
      if (!folder.addEntry(pathName(entryPath))) {
        logger.debug("CACHE-IDX - creating folder index for {}: {}", entryPath, folder);
      }
    }
  }

  /**
   * Removes an entry from its folder index, as well as any parent folders
   * left empty by the removal.
   */
  private void removeFolder(String entryPath) {
    String folderPath = pathParent(entryPath);

    ResourceFolder folder = getFolder(folderPath);
    if (folder != null) {

      logger.debug("CACHE-IDX - removing folder index for {}: {}", folderPath, folder);

      assert folder != null;

      folder.removeEntry(pathName(entryPath));

      removeEmptyParents(folderPath, folder);
    }
  }

  private void removeEmptyParents(String folderPath, ResourceFolder folder) {
    // A folder with no entries and no subfolders is dropped from the folders cache and its name is
    // removed from the parent. The parent is then checked the same way, up to and including the
    // root.
    if (folder.isEmpty()) {

      foldersCache.remove(folderPath);

      logger.debug("Remove folder {}: {}", folderPath, folder);

      if (!isPathRoot(folderPath)) {
        String parentFolderPath = pathParent(folderPath);
        ResourceFolder parentFolder = getFolder(parentFolderPath);

        parentFolder.removeFolder(pathName(folderPath));

        // cascade
        removeEmptyParents(parentFolderPath, parentFolder);
      }
    }
  }

  protected boolean startBatch() {
    return batchContainer.startBatch(true);
  }

  protected void endBatch() {
    // A second argument of true commits the batch; rollbackBatch passes false to discard it.
    batchContainer.endBatch(true, true);
  }

  protected void rollbackBatch() {
    batchContainer.endBatch(true, false);
  }

  public void createIndex() {
    logger.info("Creating indexes for resources cache {} ... ", entriesCache.getName());

    startBatch();

    try {
      // Indexes every key now in the entries cache inside one batch. On a runtime failure the
      // batch is rolled back and the exception is rethrown.
      for (String entryPath : entriesCache.keySet()) {
        addFolder(entryPath);
      }

      endBatch();
    } catch (RuntimeException e) {
      rollbackBatch();

      throw e;
    }
  }

  public void remoteIndex() {
    logger.info("Removing indexes for resources cache {} ... ", entriesCache.getName());

    startBatch();

    try {
      // Clears the whole folder index in one batch and leaves the entries themselves in place.
      foldersCache.clear();

      endBatch();
    } catch (RuntimeException e) {
      rollbackBatch();

      throw e;
    }
  }

}
