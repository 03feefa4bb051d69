/*
 * Finds controls in a tree whose ids match when case is ignored and, unless in dry-run mode, gives
 * each later duplicate a random UUID id. fixIds makes a fresh visitor per call, walks the tree
 * with the control traversal strategy and returns whether any collision was seen; the id map and
 * flag live only for that walk.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.instance.Control;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlIdFixer extends EVisitor<Control> {
  
  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.form.instance.util.ControlIdFixer");
  
  public static boolean fixIds(Control c, boolean dryRun) {
    if (c == null)
      return false;
    ControlIdFixer finder = new ControlIdFixer(dryRun);
    new ETraversor(finder, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(c, null);
    return finder.dups;
  }

  private Map<String, Control> controls = new HashMap<String, Control>();
  private boolean dups = false;
  private boolean dryRun;
  public ControlIdFixer(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public Control visitIn(Control c, EVisitorContext<Control> context) throws Exception {
    // Ids are compared lower-cased, so "Name" after "name" is a duplicate; the first control
    // visited keeps its id and its map entry, and a renamed duplicate is never added to the map.
    Control other = controls.get(c.getId().toLowerCase());
    if(other != null) {
      LOGGER.warn("Found Control with duplicate id: " + other.getId()
          + "\n\tType for existing control: " + other.getType()
          + "\n\tType for duplicate control: " + c.getType());
      dups = true;
      if(!dryRun) {
        String id = c.getId();
        c.setId(UUID.randomUUID().toString());
        LOGGER.warn("Generated new control id for " + id + ": new id = " + c.getId());
      }
    }
    else 
      controls.put(c.getId().toLowerCase(), c);
    return null;
  }
}
