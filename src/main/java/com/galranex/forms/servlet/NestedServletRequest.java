/*
 * Wraps an HTTP request so that attributes and character encoding set on it live in a local layer
 * over the wrapped request, which is never written to. Reads look in the local map first and fall
 * back to the wrapped request. Removing an attribute stores a null entry that hides the wrapped
 * value. Attribute names merge local names with wrapped names, skipping hidden or repeated ones.
 */
package com.galranex.forms.servlet;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class NestedServletRequest extends HttpServletRequestWrapper {

  private String characterEncoding;
  /**
   * Separate flag so that setting a null encoding returns null instead of the wrapped request's
   * value.
   */
  private boolean isCharacterEncodingSet = false;

  private Map<String, Object> attributes = new HashMap<String, Object>();

  public NestedServletRequest(HttpServletRequest request) {
    super(request);
  }

  @Override public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
    isCharacterEncodingSet = true;
    characterEncoding = enc;
  }

  @Override public String getCharacterEncoding() {
    if (isCharacterEncodingSet) {
      return characterEncoding;
    }
    return super.getCharacterEncoding();
  }

  @Override public void setAttribute(String name, Object o) {
    attributes.put(name, o);
  }

  /**
   * Returns the value of the named attribute as an Object,
   * or null if no attribute of the given name exists.
   */
  @Override public Object getAttribute(String name) {

    // containsKey rather than a null check, so a null entry masks the wrapped attribute.
    if (!attributes.containsKey(name)) {
      return super.getAttribute(name);
    }
    return attributes.get(name);
  }

  @Override public Enumeration<String> getAttributeNames() {
    return new Enumeration<String>() {
      // Holds the name found by hasMoreElements until nextElement takes it, so repeated
      // hasMoreElements calls do not advance.
      String next;

      Iterator<String> overrides = attributes.keySet().iterator();

      Enumeration<String> base = NestedServletRequest.super.getAttributeNames();

      @Override public boolean hasMoreElements() {
        if (next != null) {
          return true;
        }
        if (overrides.hasNext()) {
          // skip names whose attribute was removed
          String next = overrides.next();
          while (attributes.get(next) == null && overrides.hasNext()) {
            next = overrides.next();
          }

          // The loop can stop on a last name whose value is still null, so it is checked again.
          if (attributes.get(next) != null) {
            this.next = next;
            return true;
          }
        }

        if (base.hasMoreElements()) {
          String next = base.nextElement();
          // Any name with a local entry was either already returned from the map or is masked, so
          // it is skipped.
          while (attributes.containsKey(next) && base.hasMoreElements()) {
            next = base.nextElement();
          }

          if (!attributes.containsKey(next)) {
            this.next = next;
            return true;
          }
        }
        return false;
      }

      @Override public String nextElement() {
        if (!hasMoreElements()) {
          throw new NoSuchElementException();
        }
        String value = next;
        next = null;
        return value;
      }
    };
  }

  @Override public void removeAttribute(String name) {
    if (attributes.containsKey(name)) {
      // Stores null instead of removing the key, so the wrapped attribute stays hidden.
      attributes.put(name, null);
    } else {
      attributes.put(name, null);
    }
  }

}
