package com.galranex.forms.submission.util;

import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.user.Application;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all exporters of submissions.
 */
public abstract class SubmissionExporter {

    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.submission.util.SubmissionExporter");

    /**
     * @param req The request this method is called from
     * @param app The application the submissions belong to
     * @param submissions Submissions to export
     * @param params Various parameters from the request
     * @param total Total number of submissions, null if not required---upto the implementations to handle this
     * @param os Output stream to write the data
     * @throws Exception on errors
     */
    public abstract void export(HttpServletRequest req, Application app, List<FormSubmission> submissions, QueryParameters params, Long total, OutputStream os) throws Exception;


    /**
     * Groups submissions by form type id, then by form type version in descending order.
     *
     * @param submissions submissions to group
     * @return the submissions keyed by form type id and version
     */
    public static Map<String, Map<Integer, List<FormSubmission>>> groupByTypeByVersion(List<FormSubmission> submissions) {

        // The outer HashMap leaves form type order unspecified. Each submission must have a form
        // type, and its version must be non-null because the TreeMap compares keys.
        Map<String, Map<Integer, List<FormSubmission>>> byTypeByVersion = new HashMap<String, Map<Integer, List<FormSubmission>>>();
        Iterator<FormSubmission> iter = submissions.iterator();
        while (iter.hasNext()) {
            FormSubmission fs = iter.next();
            Map<Integer, List<FormSubmission>> byVersion = byTypeByVersion.get(fs.getFormType().getFormTypeId());
            if (byVersion == null) {
                // Reverse order makes versions iterate newest first, e.g. versions 1, 3, 2 are
                // visited as 3, 2, 1.
                byVersion = new TreeMap<Integer, List<FormSubmission>>(Collections.reverseOrder());
                byTypeByVersion.put(fs.getFormType().getFormTypeId(), byVersion);
            }

            List<FormSubmission> fss = byVersion.get(fs.getFormType().getFormTypeVersion());
            if (fss == null) {
                fss = new ArrayList<FormSubmission>();
                byVersion.put(fs.getFormType().getFormTypeVersion(), fss);
            }
            // Within one type and version, submissions keep their input order.
            fss.add(fs);
        }
        return byTypeByVersion;
    }
}
