package com.obvefen.connectors.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletRegistrationBean;

/**
 * Stand-in for the connector services of the document actions, written for this project: the real
 * Box, Google, PaperVision, file-system and SharePoint connectors and the OAuth servers of Box and
 * SharePoint cannot be had here. Served by the program itself at /obvefen/connectors/*, where the
 * settings obvefen.{box,google,pve,filesystem,sharepoint}.connector.url and
 * obvefen.{box,sharepoint}.oauth.{authorize,token}.url point by default (registered through
 * META-INF/spring.factories). It keeps what the program sends, as files below
 * obvefen.connectors.dir (default work/connectors), and its lists answer with what it keeps:
 * <ul>
 * <li>oauth/authorize sends the browser back to redirect_uri with a new code (and the state);
 * oauth/token gives an access token for a code it gave (or a refresh token), else 400;</li>
 * <li>every other POST stores its multipart parts (files as they are, the other fields in
 * fields.json) in a new directory below the place the request names: box/{user}/{parent}/{child},
 * google/documents/{user}/{folder}/{subfolder}, google/spreadsheets/{user}/{key}/{worksheet},
 * pve/{entity}/{project}, filesystem/{submission.dir}, sharepoint/{site}/{destination}/{folder};
 * Box and SharePoint need an access token it gave (401 otherwise);</li>
 * <li>the lists (box/folders, google/documents/upload/list, google/spreadsheets/names and
 * .../key/{k}/w/names, pve/list, sharepoint/libraries|lists|folders|contenttypes|fields) name
 * the places that have received something.</li>
 * </ul>
 */
public class ConnectorsStandIn extends ServletRegistrationBean {

    private static File root = new File("work/connectors");

    /** Codes and tokens given, and the grant each belongs to. */
    private static final Map<String, Boolean> CODES = new ConcurrentHashMap<String, Boolean>();

    @Value("${obvefen.connectors.dir:work/connectors}")
    public void setDir(String dir) {
        root = new File(dir);
    }

    public ConnectorsStandIn() {
        super(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest rq, HttpServletResponse rs) throws IOException {
                String path = rq.getPathInfo() == null ? "" : rq.getPathInfo();
                try {
                    if (path.equals("/oauth/authorize")) {
                        authorize(rq, rs);
                    } else if (path.equals("/oauth/token")) {
                        token(rq, rs);
                    } else if ("POST".equals(rq.getMethod()) && !path.endsWith("/list")) {
                        store(path, rq, rs);
                    } else {
                        list(path, rq, rs);
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }, "/connectors/*");
        setName("connectorsStandIn");
    }

    // ---- OAuth -------------------------------------------------------------------------------

    private static void authorize(HttpServletRequest rq, HttpServletResponse rs) throws IOException {
        String redirect = rq.getParameter("redirect_uri");
        // Only response_type and redirect_uri are checked; client_id is neither required nor
        // checked, and any redirect target is accepted, unlike an RFC 6749 authorization endpoint,
        // where client_id is required and the redirect must belong to the client.
        if (redirect == null || !"code".equals(rq.getParameter("response_type"))) {
            rs.sendError(HttpServletResponse.SC_BAD_REQUEST, "response_type=code and redirect_uri are required");
            return;
        }
        String code = UUID.randomUUID().toString();
        CODES.put("code:" + code, Boolean.TRUE);
        String state = rq.getParameter("state");
        rs.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state != null ? "&state=" + java.net.URLEncoder.encode(state, "UTF-8") : ""));
    }

    private static void token(HttpServletRequest rq, HttpServletResponse rs) throws IOException, JSONException {
        String grant = rq.getParameter("grant_type");
        String key = "authorization_code".equals(grant) ? "code:" + rq.getParameter("code")
                : "refresh_token".equals(grant) ? "refresh:" + rq.getParameter("refresh_token") : null;
        // No client credentials are checked, and a code's redirect_uri is not compared; an RFC
        // 6749 token endpoint authenticates confidential clients and checks both.
        if (key == null || CODES.remove(key) == null) {
            rs.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            json(rs, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        CODES.put("refresh:" + refresh, Boolean.TRUE);
        Files.write(new File(mkdirs(new File(root, "oauth")), "tokens").toPath(),
                (token + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The announced expiry is never enforced: known accepts a token for as long as the tokens
        // file lists it, whereas OAuth access tokens from Box and SharePoint do expire.
        json(rs, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 86400)
                .put("refresh_token", refresh));
    }

    /** Whether the token (with or without "Bearer ") is one oauth/token gave. */
    private static boolean known(String token) throws IOException {
        File f = new File(root, "oauth/tokens");
        if (token == null || !f.exists()) {
            return false;
        }
        String t = token.startsWith("Bearer ") ? token.substring(7) : token;
        return !t.isEmpty() && Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).contains(t);
    }

    // ---- what the program sends ----------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static void store(String path, HttpServletRequest rq, HttpServletResponse rs)
            throws IOException, JSONException {
        List<FileItem> items;
        try {
            items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(rq);
        } catch (Exception e) {
            items = Collections.emptyList();
        }
        JSONObject fields = new JSONObject();
        for (String name : Collections.list(rq.getParameterNames())) {
            fields.put(name, rq.getParameter(name));
        }
        for (FileItem i : items) {
            if (i.isFormField()) {
                fields.put(i.getFieldName(), i.getString("UTF-8"));
            }
        }
        String[] p = path.substring(1).split("/");
        String where;
        if (path.startsWith("/box/")) {
            if (!known(fields.optString("token", null))) {
                rs.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown token");
                return;
            }
            where = "box/" + rq.getParameter("user") + "/" + fields.optString("parent", "0") + "/"
                    + fields.optString("child", "");
        } else if (path.startsWith("/google/documents/")) {
            where = "google/documents/" + rq.getHeader("user") + "/" + fields.optString("obvefen.google.folderUrl", "")
                    + "/" + fields.optString("obvefen.google.submission.folder.name", "");
        } else if (path.startsWith("/google/spreadsheets/key/")) {
            where = "google/spreadsheets/" + rq.getHeader("user") + "/" + p[3] + "/" + fields.optString("wsname", "");
        } else if (path.startsWith("/pve/pid/")) {
            where = "pve/" + fields.optString("obvefen.pve.entity", "") + "/" + p[2];
        } else if (path.startsWith("/filesystem/")) {
            where = "filesystem/" + fields.optString("submission.dir", fields.optString("obvefen.submission.id", ""));
        } else if (path.startsWith("/sharepoint/")) {
            if (!known(fields.optString("token", null))) {
                rs.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown token");
                return;
            }
            JSONArray routes = new JSONArray(fields.optString("routes", "[]"));
            JSONObject r = routes.length() > 0 ? routes.getJSONObject(0) : new JSONObject();
            JSONObject dest = r.optJSONObject("Library") != null ? r.getJSONObject("Library") : r.optJSONObject("List");
            where = "sharepoint/" + r.optString("SiteURL", "") + "/" + (dest != null ? dest.optString("name", "") : "")
                    + "/" + (dest != null ? dest.optString("Folder", "") : "");
        } else {
            rs.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        File dir = mkdirs(new File(new File(root, clean(where)), Long.toString(System.currentTimeMillis())));
        JSONArray files = new JSONArray();
        for (FileItem i : items) {
            if (!i.isFormField()) {
                String name = new File(i.getName() == null || i.getName().isEmpty() ? i.getFieldName() : i.getName())
                        .getName();
                try (InputStream in = i.getInputStream()) {
                    Files.copy(in, new File(dir, clean(name)).toPath());
                }
                files.put(name);
            }
        }
        Files.write(new File(dir, "fields.json").toPath(), fields.toString(2).getBytes(StandardCharsets.UTF_8));
        json(rs, new JSONObject().put("stored", dir.getPath()).put("files", files));
    }

    // ---- lists of what it keeps ----------------------------------------------------------------

    private static void list(String path, HttpServletRequest rq, HttpServletResponse rs)
            throws IOException, JSONException {
        JSONArray a = new JSONArray();
        String[] p = path.substring(1).split("/");
        if (path.equals("/box/folders")) {
            if (!known(rq.getParameter("token"))) {
                rs.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown token");
                return;
            }
            for (String f : names("box/" + rq.getHeader("user"))) {
                a.put(new JSONObject().put("id", f).put("name", f));
            }
        } else if (path.equals("/google/documents/upload/list")) {
            for (String f : names("google/documents/" + rq.getHeader("user"))) {
                a.put(new JSONObject().put("id", f).put("name", f));
            }
        } else if (path.equals("/google/spreadsheets/names")) {
            for (String f : names("google/spreadsheets/" + rq.getHeader("user"))) {
                a.put(new JSONObject().put("key", f).put("name", f));
            }
        } else if (path.startsWith("/google/spreadsheets/key/") && path.endsWith("/w/names")) {
            for (String f : names("google/spreadsheets/" + rq.getHeader("user") + "/" + p[3])) {
                a.put(new JSONObject().put("name", f));
            }
        } else if (path.equals("/pve/list")) {
            String entity = null;
            try {
                for (Object o : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(rq)) {
                    FileItem i = (FileItem) o;
                    if ("obvefen.pve.entity".equals(i.getFieldName())) {
                        entity = i.getString("UTF-8");
                    }
                }
            } catch (Exception e) {
                entity = rq.getParameter("obvefen.pve.entity");
            }
            for (String f : names("pve/" + entity)) {
                a.put(new JSONObject().put("id", f).put("name", f));
            }
        } else if (path.startsWith("/sharepoint/")) {
            if (!known(rq.getParameter("token"))) {
                rs.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown token");
                return;
            }
            String site = "sharepoint/" + rq.getParameter("siteUrl");
            if (path.equals("/sharepoint/libraries") || path.equals("/sharepoint/lists")) {
                for (String f : names(site)) {
                    a.put(new JSONObject().put("name", f).put("url", f).put("type", "List"));
                }
            } else if (path.equals("/sharepoint/folders")) {
                for (String f : names(site + "/" + rq.getParameter("library"))) {
                    a.put(new JSONObject().put("name", f).put("url", f));
                }
            } else if (path.equals("/sharepoint/contenttypes") || path.equals("/sharepoint/fields")) {
                // the content types and columns the submissions kept for the list named
                List<String> seen = new ArrayList<String>();
                File[] kept = new File(root, clean(site + "/" + rq.getParameter("list"))).listFiles();
                for (File folder : kept != null ? kept : new File[0]) {
                    for (File sent : folder.listFiles() != null ? folder.listFiles() : new File[0]) {
                        File f = new File(sent, "fields.json");
                        if (!f.exists()) {
                            continue;
                        }
                        JSONArray routes = new JSONArray(new JSONObject(new String(Files.readAllBytes(f.toPath()),
                                StandardCharsets.UTF_8)).optString("routes", "[]"));
                        for (int i = 0; i < routes.length(); i++) {
                            JSONObject r = routes.getJSONObject(i);
                            if (path.endsWith("contenttypes")) {
                                seen.add(r.optString("ContentType"));
                            } else {
                                JSONArray cols = r.optJSONArray("fields");
                                for (int j = 0; cols != null && j < cols.length(); j++) {
                                    seen.add(cols.getJSONObject(j).optString("Name"));
                                }
                            }
                        }
                    }
                }
                for (String n : new java.util.TreeSet<String>(seen)) {
                    a.put(new JSONObject().put("name", n).put("id", n).put("property", n));
                }
            }
        } else {
            rs.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        rs.setContentType("application/json;charset=UTF-8");
        rs.getWriter().print(a.toString());
    }

    /** The directories below root/where that hold something, by name. */
    private static List<String> names(String where) {
        List<String> l = new ArrayList<String>();
        File[] fs = new File(root, clean(where)).listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.isDirectory()) {
                    l.add(f.getName());
                }
            }
        }
        Collections.sort(l);
        return l;
    }

    /** A relative path without ".." or odd characters. */
    private static String clean(String path) {
        return path.replaceAll("[^\\w./@ -]", "_").replaceAll("\\.\\.+", "_").replaceAll("^/+", "");
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    private static void json(HttpServletResponse rs, JSONObject o) throws IOException {
        rs.setContentType("application/json;charset=UTF-8");
        rs.getWriter().print(o.toString());
    }
}
