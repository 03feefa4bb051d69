/*
 * Maps numeric wizard codes to wizard names, with the codes grouped by hundreds: 0 to 6 for form
 * actions, the 100s for error actions, the 200s for document actions and the 300s for URI actions.
 * Static blocks fill one shared map at class initialisation, and get looks a code up, returning
 * null for unassigned codes such as 5 or 203. The G_A_ strings list selected codes separated by
 * spaces.
 */
package com.obvefen.wizards;

import java.util.HashMap;
import java.util.Map;

public class WizardConstants {
    /**
     * Autoboxes the code; any code not put in a static block returns null.
     */
    public static String get(int wizardCode){
        return wizards.get(wizardCode);
    }

    /**
     * Must stay above the static blocks, which read it during class initialisation in source
     * order.
     */
    private static final Map<Integer,String> wizards = new HashMap<Integer,String>();
    public static final int F_A_CLOSE_PAGE = 0;
    public static final int F_A_DISPLAY_MSG = 1;
    public static final int F_A_GO_TO_PAGE = 2;
    public static final int F_A_GO_TO_PAYPAL = 3;
    public static final int F_A_FORM_POST = 4;
    public static final int F_A_CREATE_CONF_PG = 6;
    static {
        wizards.put(F_A_CLOSE_PAGE,"closePage");
        wizards.put(F_A_DISPLAY_MSG,"displayMessage");
        wizards.put(F_A_GO_TO_PAGE,"goToPage");
        wizards.put(F_A_GO_TO_PAYPAL,"goToPaypal");
        wizards.put(F_A_FORM_POST,"formPost");
        wizards.put(F_A_CREATE_CONF_PG,"createConfluencePage");
    }
    public static final int E_A_DISPLAY_ERR_MSG = 100;
    public static final int E_A_GO_TO_ERR_PAGE = 101;
    static {
        wizards.put(E_A_DISPLAY_ERR_MSG,"displayErrorMessage");
        wizards.put(E_A_GO_TO_ERR_PAGE,"goToErrorPage");
    }

    public static final int D_A_NOTHING = 200;
    public static final int D_A_EMAIL_DOC_DEF = 201;
    public static final int D_A_DOC_POST = 202;
    public static final int D_A_SAVE_TO_PVE = 204;
    public static final int D_A_SAVE_TO_GOOG = 205;
    public static final int D_A_SAVE_TO_FILE_SYS = 206;
    public static final int D_A_SAVE_TO_BOX = 207;
    public static final int D_A_SAVE_TO_SHAREPOINT = 208;
    static {
        wizards.put(D_A_NOTHING,"doNothing");
        wizards.put(D_A_EMAIL_DOC_DEF,"emailDocumentDefault");
        wizards.put(D_A_DOC_POST,"docPost");
        wizards.put(D_A_SAVE_TO_PVE,"saveToPaperVision");
        wizards.put(D_A_SAVE_TO_GOOG,"saveToGoogleDocuments");
        wizards.put(D_A_SAVE_TO_FILE_SYS,"saveToFileSystem");
        wizards.put(D_A_SAVE_TO_BOX,"saveToBox");
        wizards.put(D_A_SAVE_TO_SHAREPOINT,"saveToSharePoint");
    }

    public static final int U_A_UNSET = 300;
    public static final int U_A_SAVE_GOOG_SS = 301;
    public static final int U_A_MANUAL = 302;
    static {
        wizards.put(U_A_UNSET,"unsetDocUris");
        wizards.put(U_A_SAVE_GOOG_SS,"saveToGoogleSpreadsheets");
        wizards.put(U_A_MANUAL,"manualDocUris");
    }

    /**
     * Evaluates to "0 1 2"; the next three evaluate to "100 101", "200 201 205" and "300 301".
     */
    public static final String G_A_F_A_WIZARDS = (F_A_CLOSE_PAGE+" "+F_A_DISPLAY_MSG+" "+F_A_GO_TO_PAGE);
    public static final String G_A_E_A_WIZARDS = ""+E_A_DISPLAY_ERR_MSG+" "+E_A_GO_TO_ERR_PAGE;
    public static final String G_A_D_A_WIZARDS = (D_A_NOTHING+" "+D_A_EMAIL_DOC_DEF+" "+D_A_SAVE_TO_GOOG);
    public static final String G_A_U_A_WIZARDS = U_A_UNSET+" "+U_A_SAVE_GOOG_SS;
}
