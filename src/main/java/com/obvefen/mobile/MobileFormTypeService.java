package com.obvefen.mobile;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.type.FormType;

/**
 * MobileFormTypeService contains a set of static 
 * methods relating to mobile form types.
 *
 */
public final class MobileFormTypeService {
    /**
     * Clear the phone/tablet root controls and regenerate the default
     * phone/tablet forms.
     *       
     * @param ft the form type
     */
    public static final void handleEditFinish(FormType ft) {
        // Both mobile layouts are dropped and rebuilt from the current default form, so any
        // existing phone or tablet layout is replaced.
        ft.getDefaultForm().setPhoneRootControl(null);
        ft.setPhoneRootControlType(null);
        
        ft.getDefaultForm().setTabletRootControl(null);
        ft.setTabletRootControlType(null);
        
        // The generator is an inner class and needs an enclosing MobileVisitorUtilities instance.
        // One generator can serve both calls because each entry point resets its device flag.
        MobileVisitorUtilities.DefaultMobileFormGenerator dmfg = 
            (new MobileVisitorUtilities()).new DefaultMobileFormGenerator();
           
        dmfg.generateDefaultPhoneForm(ft);
        dmfg.generateDefaultTabletForm(ft);
    }
    
    /**
     * Set all switch cases in phone and tablet root controls
     * to unselected except the first.
     * 
     * @param f the form
     */
    public static final void resetPages(Form f) {
        resetPages("Phone", f.getPhoneRootControl());
        resetPages("Tablet", f.getTabletRootControl());
    }
    
    private static final void resetPages(String device, GroupControl gc) {
        // A null or empty root is left alone. The generator always puts the page switch first, so
        // any other control in that position is an error.
        if (gc != null && !gc.getControls().isEmpty()) {
            Control c = gc.getControls().get(0);
            if (!(c instanceof SwitchControl)) {
                throw new IllegalStateException(device + " root control does not contain a switch. Found: " + c.getClass().getName());
            }
            
            SwitchControl sc = (SwitchControl) c;
            if (sc.getSwitchCases().isEmpty()) {
                return;
            }
            // Selecting only the first case matches the state generateForm leaves behind.
            sc.getSwitchCases().get(0).setSelected(true);
            for (int i = 1; i < sc.getSwitchCases().size(); i++) {
                sc.getSwitchCases().get(i).setSelected(false);
            }
        }
    }
}
