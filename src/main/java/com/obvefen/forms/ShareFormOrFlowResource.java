/*
 * Adds a GET handler that sets share flags as request attributes and then forwards to the given
 * redirector. The option names come from a static list that every instance shares and that
 * initialize fills, so initialize has to run before requests arrive for its options to apply. When
 * the list is empty, each request instead gets share-all set to true and the gadget flag set to
 * false.
 */
package com.obvefen.forms;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareFormOrFlowResource extends Resource {
    private static List<String> shareOptions = new ArrayList<String>();

    public ShareFormOrFlowResource(final Redirector share) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                if(!shareOptions.isEmpty()) {
                    for(String s : shareOptions) {
                        request.setAttribute(s, true);
                    }
                } else {
                    request.setAttribute("share-all",true);
                    request.setAttribute("obvefen.enable.google.gadget", false);
                }
                share.handle(path, request, response);
            }
        });
    }

    /**
     * Only the whole string is trimmed before splitting on commas, so "a, b" yields "a" and " b".
     * Null or empty input leaves the list unchanged, and each call appends to the existing
     * entries.
     */
    public static void initialize(String shareOpts) {
        if(shareOpts != null && shareOpts.length() > 0) {
            String[] opts = shareOpts.trim().split(",");
            for(String option : opts) {
                shareOptions.add(option);
            }
        }
    }
}
