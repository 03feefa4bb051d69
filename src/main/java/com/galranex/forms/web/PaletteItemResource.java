/*
 * Registers a DELETE handler that removes one custom palette control from a user and saves the
 * user through PersisterManager. The handler reads the user and the control id from request
 * attributes named by the constructor arguments and runs inside a TransactedResourceHandler. The
 * static removeCustomControl clears the id from the user's custom control ids and the matching
 * template from the custom control templates, each under a lock on its own list.
 */
package com.galranex.forms.web;

import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

public class PaletteItemResource extends Resource {

    public static final class ControlStateExtractor extends EVisitor<Control> {
    
            
            public EObject visitIn(Control c, EVisitorContext<Control> context) throws Exception {
                    return null;
            }
    }

    /**
     * The attribute names are captured by the anonymous handler and resolved on each request.
     */
    public PaletteItemResource(final String userAttribute, final String obvefenUserAttribute, final String formAttribute, final String controlAttribute, final String controlIdAttribute) {
            handle("DELETE", new TransactedResourceHandler(){
                    @Override
                    public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                            User u = (User)request.getAttribute(userAttribute);
                            String controlId  = (String)request.getAttribute(controlIdAttribute);

                            // An id the user does not have ends the request without a save and
                            // without writing anything to the response.
                            if (!u.getCustomControlIds().contains(controlId)) {
                                    return;
                            }

                            // removeCustomControl changes only memory, so the explicit save is
                            // what persists the removal.
                            removeCustomControl(u, controlId);
                            PersisterManager.getPersister().save(u);
                    }
            });
    }

    /**
     * Remove the custom control with the given id from u.
     * There is no persistence state transition here
     * @param u
     * @param controlId
     */
    public static void removeCustomControl(User u, String controlId) {
        // Each list is locked on its own monitor, so the id and the template are removed in two
        // separate critical sections.
        synchronized(u.getCustomControlIds()) {
            u.getCustomControlIds().remove(controlId);
        }
        synchronized(u.getCustomControlTemplates()) {
            // Only the first template with the id is removed; breaking right after the removal
            // keeps the for-each loop from stepping its iterator over the list it just changed.
            for (Object o : u.getCustomControlTemplates()) {
                ControlTemplate ct = (ControlTemplate)o;
                if (ct.getId().equals(controlId)) {
                    u.getCustomControlTemplates().remove(ct);
                    break;
                }
            }
        }
    }

}
