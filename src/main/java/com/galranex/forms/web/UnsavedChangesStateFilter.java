package com.galranex.forms.web;

import com.galranex.forms.core.DeviceFilter;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingResponseWrapper;

public class UnsavedChangesStateFilter extends DeviceFilter {

    private String formAttribute;

    private static String UNSAVED_CHANGES_HEADER = "x-obvefen-has-unsaved-changes";

    public UnsavedChangesStateFilter(String formAttribute) {
        this.formAttribute = formAttribute;
    }

    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // The form is read before the rest of the chain runs. Its state is checked afterwards, so
        // the header reflects changes made downstream; the body is held back until then, so the
        // header still goes out ahead of it.
        final Form form = (Form) request.getAttribute(formAttribute);

        ContentCachingResponseWrapper held = new ContentCachingResponseWrapper(response);
        super.handle(path, request, held);

        // Without a form attribute no header is set.
        if (form != null) {
            setUnsavedChangesResponseState(response, FormsUtil.hasUnsavedChanges(form));
        }
        held.copyBodyToResponse();
    }

    public static void setUnsavedChangesResponseState(HttpServletResponse response, boolean unsavedChanges) {
        // The value is always "true" or "false".
        response.setHeader(UNSAVED_CHANGES_HEADER, Boolean.toString(unsavedChanges));
    }

}
