/*
 * Finds the attribute or element type with a given id inside a document type taken from the
 * request, and publishes it for the rest of the chain. An anonymous DocumentTypeTraversor2 checks
 * each attribute and element visit against the id and returns the first match. If none matches, a
 * message attribute is set and the response gets 404 without continuing the chain.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.util.DocumentTypeTraversor2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadNodeTypeFilter
  extends Filter
{
  private String docTypeAttribute;
  private String nodeTypeIdAttribute;
  private String nodeTypeAttribute;
  private Redirector redirector;

  /**
   * Argument order differs from field order: node type id attribute first, then document type
   * attribute, then the result attribute.
   */
  public LoadNodeTypeFilter(String nodeTypeIdAttribute, String docTypeAttribute, String nodeTypeAttribute, Redirector redirector)
  {
    this.nodeTypeIdAttribute = nodeTypeIdAttribute;
    this.docTypeAttribute = docTypeAttribute;
    this.nodeTypeAttribute = nodeTypeAttribute;
    this.redirector = redirector;
  }

  @Override
protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    DocumentType docType = (DocumentType) request.getAttribute(this.docTypeAttribute);

    // Final so the anonymous traverser below can read it.
    final String nodeTypeId = (String) request.getAttribute(this.nodeTypeIdAttribute);

    // Walk the document type and return the first attribute or element whose id matches
    NodeType nodeType = (NodeType) new DocumentTypeTraversor2<NodeType>()
    {
      // On a mismatch, the base traversal's result is returned unchanged.
      @Override
	protected NodeType traverseAT(AttributeType nt, int childIndex)
      {
        if (nodeTypeId.equals(nt.getId())) {
          return nt;
        }
        return (NodeType) super.traverseAT(nt, childIndex);
      }

      // Element types are matched the same way as attribute types.
      @Override
	protected NodeType traverseET(ElementType nt, int childIndex)
      {
        if (nodeTypeId.equals(nt.getId())) {
          return nt;
        }
        return (NodeType) super.traverseET(nt, childIndex);
      }
    }
    .traverse(docType);

    // The message attribute carries the missing id for the error response; the chain is not
    // continued.
    if (nodeType == null) {
      request.setAttribute("message", new StringBuilder().append("The Node Type '").append(nodeTypeId).append("' was not found").toString());
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    request.setAttribute(this.nodeTypeAttribute, nodeType);

    super.handle(path, request, response);
  }
}
