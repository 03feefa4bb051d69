/*
 * Builds a new, initialised control type model object from a numeric classifier ID. The create
 * method switches on the ID and has an EMF factory instantiate the class returned by the matching
 * package getter. The form type factory handles most IDs and the datavis factory handles 100019
 * and 100020. The result then goes through initControlType of the same-named helper in the form
 * type util package. Some cases then add per-type defaults: select item bindings, document
 * exclusion with a borderless style, or flow form enablement. IDs without a case raise
 * IllegalArgumentException instead of returning null.
 */
package com.galranex.forms.ui.util;

import com.galranex.forms.form.datavis.type.DatavisTypeFactory;
import com.galranex.forms.form.datavis.type.DatavisTypePackage;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectItemType;

public class ControlTypeCreator {

    /**
     * Shared instance for callers that don't need their own; the class keeps no fields, so one
     * instance can serve every call.
     */
    public static ControlTypeCreator DEFAULT = new ControlTypeCreator();
    
    /**
     * Each case follows the same pattern: reflective factory create with the EClass from the
     * package, a cast to ControlType, then common initialisation. The ID picks both the EClass and
     * any extra defaults that follow. For example, create(16) yields an initialised input control
     * type with no further changes, while create(14) matches no case and throws.
     */
    public ControlType create(int eClassifierID)
    {
        // Every case assigns this and the default throws, so this initial null is never what gets
        // returned.
        ControlType controlType = null;
        switch (eClassifierID)
        {
        // The layout container cases (group, section, repeat, panel, table) need nothing beyond
        // the common initialisation.
        case 6:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getGroupControlType()));
            break;
        }
        case 7:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getSectionControlType()));
            break;
        }
        case 8:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getRepeatControlType()));
            break;
        }
        case 9:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getPanelControlType()));
            break;
        }
        case 10:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getTableControlType()));
            break;
        }

        case 11:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.
                            create(FormTypePackage.eINSTANCE.getSwitchControlType()));
            break;
        }

        // The switch case class goes through the same ControlType cast as the other cases, so it
        // has to be a ControlType subtype for this case to work.
        case 12:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.
                            create(FormTypePackage.eINSTANCE.getSwitchCaseType()));
            break;
        }

        // Select types get a new SelectItemType whose bindings are filled in by initSelectItemType
        // below. The cast to SelectControlType is needed because setSelectItemType is declared on
        // that subtype.
        case 13:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getSelectControlType()));
            ((SelectControlType)controlType).setSelectItemType(initSelectItemType(FormTypeFactory.eINSTANCE.createSelectItemType())); 
            break;
        }
        // The combo box gets only the common initialisation, with no select item type attached
        // here.
        case 36:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.
                            create(FormTypePackage.eINSTANCE.getComboBoxControlType()));
            break;
        }
        
        // Same handling as the multi-select case, but through Select1ControlType, which declares
        // its own setSelectItemType.
        case 15:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getSelect1ControlType()));
            ((Select1ControlType)controlType).setSelectItemType(initSelectItemType(FormTypeFactory.eINSTANCE.createSelectItemType()));
            break;
        }
        
        case 16:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getInputControlType()));
            break;
        }
        case 19:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getTextareaControlType()));
            break;
        }
        case 17:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)
                    FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getRichTextareaControlType()));
            break;
        }

        // Display-only controls (output here, and video, image and link below) are excluded from
        // the document and drawn without a border. The style lines need getStyle() to return a
        // non-null object once initControlType has run.
        case 20:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getOutputControlType()));
            controlType.setExcludeFromDocument(true);
            controlType.getStyle().setBorderStyle("none");
            break;
        }

        // Same document exclusion and borderless style as the output case.
        case 21:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getVideoControlType()));
            controlType.setExcludeFromDocument(true);
            controlType.getStyle().setBorderStyle("none");
            break;
        }

        case 22:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getImageControlType()));
            controlType.setExcludeFromDocument(true);
            controlType.getStyle().setBorderStyle("none");
            break;
        }

        case 23:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getLinkControlType()));
            controlType.setExcludeFromDocument(true);
            controlType.getStyle().setBorderStyle("none");
            break;
        }
        
        case 25:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getUploadControlType()));
            break;
        }

        case 26:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getTriggerControlType()));
            break;
        }
        case 27:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getSubmitControlType()));
            break;
        }
 
        case 34:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getPageBreakControlType()));
            break;
        }
        
        case 29:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getLabelControlType()));
            break;
        }
        
        case 28:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getTableHeaderControlType()));
            break;
        }
        
        case 30:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getDateTimeControlType()));
            break;
        }
        
        // The form viewer is switched on for both flow forms and ordinary forms, in addition to
        // the common initialisation.
        case 31:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.
                            create(FormTypePackage.eINSTANCE.getFormViewerControlType()));
            controlType.setEnabledForFlowForms(true);
            controlType.setEnabledForForms(true);
            break;
        }

        case 32:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)FormTypeFactory.eINSTANCE.
                            create(FormTypePackage.eINSTANCE.getSignatureControlType()));
            break;
        }
        
        // The two IDs above 100000 belong to the datavis package, so DatavisTypeFactory creates
        // them, but they still go through the form type initialisation.
        case 100019:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)DatavisTypeFactory.eINSTANCE.create(DatavisTypePackage.eINSTANCE.getC3ChartControlType()));
            break;
        }
        
        case 100020:
        {
            controlType =  com.galranex.forms.form.type.util.ControlTypeCreator.
                    initControlType((ControlType)DatavisTypeFactory.eINSTANCE.create(DatavisTypePackage.eINSTANCE.getDataTableControlType()));
            break;
        }
        
        // Any ID without a case ends here, including gaps between listed values such as 14, 18,
        // 24, 33 and 35. Callers must pass a supported ID or handle the exception.
        default:
        {
            throw new IllegalArgumentException("panic: Unexpected classifier ID: " + eClassifierID);
        }
        }
        return controlType;
    }

    /**
     * Sets the context, label and value bindings from makeEmptyBindingType and returns the same
     * instance it was given, so it can be nested inside setSelectItemType as the select cases do.
     * A null itemType fails on the first setter.
     */
    public static SelectItemType initSelectItemType(SelectItemType itemType)
    {
        itemType.setContextBindingType(com.galranex.forms.form.type.util.ControlTypeCreator.makeEmptyBindingType());
        itemType.setLabelBindingType(com.galranex.forms.form.type.util.ControlTypeCreator.makeEmptyBindingType());
        itemType.setValueBindingType(com.galranex.forms.form.type.util.ControlTypeCreator.makeEmptyBindingType());
        return itemType;
    }
}
