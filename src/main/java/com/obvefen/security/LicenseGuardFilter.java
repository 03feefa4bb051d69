/*
 * Guards a request behind licensed features chosen by a bit mask. When the flows bit is set and
 * the installation is not the flows edition, the client is redirected to a message page; otherwise
 * the request goes on down the filter chain.
 */
package com.obvefen.security;

import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.ui.util.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseGuardFilter extends Filter {
    public static final int LIC_XML = 1;
    public static final int LIC_FLOWS = 2;

    private int checkForLicense;

    public LicenseGuardFilter(int featuresToCheck) {
        this.checkForLicense = featuresToCheck;
    }

    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the LIC_FLOWS bit is tested: a mask of 3 gives 3 & 2 = 2 and triggers the check,
        // while a mask of 1 gives 0 and the request passes straight through.
        if ((checkForLicense & LIC_FLOWS) > 0)
            if (!Utilities.isFlowsEdition()) {
                String messageError = ObvefenStrings.get(8264);
                handleNotAllowed(path, request, response, messageError);
                return;
            }
        super.handle(path, request, response);
    }

    /**
     * The message is appended to the query string as given, and a non-empty embed parameter is
     * carried over to the message page.
     */
    public static void handleNotAllowed(String path, HttpServletRequest request, HttpServletResponse response, String messageError) throws ServletException, IOException {
        String url = "/web/message?message=" + messageError;
        String embed = request.getParameter("embed");
        if (embed != null && embed.length() > 0) {
            url = url + "&embed=" + embed;
        }
        new Redirector(url).redirect().handle(path, request, response);
    }
}
