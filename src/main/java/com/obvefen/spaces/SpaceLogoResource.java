/*
 * Serves a space's logo image on GET, taking the space from a request attribute and doing nothing
 * when the space has no temporary logo path. With edit=true and that path present on disk, the
 * file at that path is streamed as is; otherwise a cached copy is produced from the database logo
 * by makeCachedLogoFile and that copy is streamed. The cache file is written once and reused, and
 * a failed write removes the partial file so a later request can retry.
 */
package com.obvefen.spaces;

import com.obvefen.billing.database.SpaceLogo;
import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.space.Space;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpaceLogoResource extends Resource {
	public SpaceLogoResource(){
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                Space s = (Space) request.getAttribute("com.galranex.forms.space.Space");
                // A null or empty temporary path leaves the response without content type or body.
                if (s.getLogoTmpUrl() != null && s.getLogoTmpUrl().length() > 0){
                    // the type of the image by its file name (the uploaded name, e.g. logo.png)
                    String type = request.getServletContext().getMimeType(s.getLogoTmpUrl());
                    // An unknown extension yields null from getMimeType, so a generic binary type
                    // is sent instead.
                    response.setContentType(type != null ? type : "application/octet-stream");
                    String edit = request.getParameter("edit");

                    // If the file named by the temporary path is missing, control falls through to
                    // the cached copy below rather than failing.
                    if ("true".equals(edit)){
                        File lft = new File(s.getLogoTmpUrl());
                        if (lft.exists()) {
                            FileInputStream lfis = new FileInputStream(lft);
                            try {
                                FileUtil.copy(lfis, response.getOutputStream());
                            } finally {
                                lfis.close();
                            }
                            return;
                        }
                    }
	                // The cached file is only filled on the first request for this path, because
	                // makeCachedLogoFile returns at once when the file exists.
	                String lfn = CacheUtil.makeCachedSpaceLogoPath(s);
	                File lf = CacheUtil.getTempFile(lfn);
                	makeCachedLogoFile(lf, s);
                	FileInputStream fis = new FileInputStream(lf);
                	BufferedInputStream bis = new BufferedInputStream(fis);
                	try {
                        FileUtil.copy(bis, response.getOutputStream());
                	} finally {
                		// Closing the buffered stream also closes fis.
                		bis.close();
                	}
                }
            }
        });
	}

	/**
	 * Copies the space's stored logo into lf only when lf is absent; written stays false if the
	 * lookup or copy throws, so the outer finally deletes the partial file instead of leaving a
	 * truncated image to be served as cached.
	 */
	public static void makeCachedLogoFile(File lf, Space s) throws IOException {
        if (!lf.exists()) {
            if (lf.getParentFile() != null){
                // Parent directories are created first because FileOutputStream fails when the
                // directory is missing.
                lf.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(lf);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            boolean written = false;
            try {
                try {
                    SpaceLogo sl = UserDBUtil.getSpaceLogo(s.getId(), s.getOwner(), s.getTenant());
                    FileUtil.copy(new BufferedInputStream(sl.logo), bos);
                } finally {
                    bos.close();
                    fos.close();
                }
                written = true;
            } finally {
                if (!written) {
                    lf.delete();
                }
            }
        }
	}
}
