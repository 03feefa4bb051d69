/*
 * Serves a GET handler that returns a script which, when loaded by another site's page, uses
 * document.write to add an iframe showing a form URL, optionally wrapped in a table with a button
 * toolbar and extra stylesheets. The type parameter picks the output: "html" returns a small page
 * whose only content is a script tag pointing back at this resource, and any other value returns
 * the script built by generateEmbed. generateEmbed reads its settings through getParameter and
 * takes the iframe target from getResourceUrl, which subclasses override. It then either sets the
 * iframe src directly or emits a loader that finds the iframe by id, sets its src with referrer
 * details appended, and is followed by resize.js.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmbedResource extends Resource {
    public static final String DEFAULT_WIDTH_ATTRIBUTE= EmbedResource.class.getName() + ".width";
    public static final String DEFAULT_HEIGHT_ATTRIBUTE= EmbedResource.class.getName() + ".height";
    /**
     * Query parameter names read from the embedding request; through the three-argument
     * getParameter, an empty value counts as absent and the default is used.
     */
    public static final String ID_PARAMETER="id";
    public static final String NAME_PARAMETER="ifname";
    public static final String RESIZE_PARAMETER="resize";
    public static final String CENTRALIZE_PARAMETER="center";
    public static final String BORDER_PARAMETER="border";
    public static final String CONTAINER_PARAMETER="container";
    public static final String SCROLLING_PARAMETER="scrolling";
    public static final String WIDTH_PARAMETER="width";
    public static final String HEIGHT_PARAMETER="height";
    public static final String ONINIT_PARAMETER="onInit";
    public static final String ONSUBMIT_PARAMETER="onSubmit";
    /**
     * When this is exactly "true", the script also declares a global submit function bound to this
     * embed's iframe id.
     */
    public static final String EXT_SUBMIT_PARAMETER="extSubmit";
    public static final String LOCALE_PARAMETER="locale";
    public static final String MESSAGE_PARAMETER="message";
    public static final String MESSAGE_ERROR_PARAMETER="message-error";
    public static final String FORM_TEST_PARAMETER="_test";
    public static final String FORM_DEVICE_PARAMETER="_device";
    public static final String LINK_ID_PARAMETER = "linkId";
    public static final String LINK_CLASS_PARAMETER = "linkClass";
    public static final String LINK_TITLE_PARAMETER = "linkTitle";
    public static final String LINK_LABEL_PARAMETER = "linkLabel";
    public static final String LINK_TARGET_PARAMETER = "linkTarget";
    public static final String LINK_SHOW_THUMBNAIL_PARAMETER = "linkThumbnail";
    public static final String THUMBNAIL_WIDTH_PARAMETER = "imgWidth";
    public static final String THUMBNAIL_HEIGHT_PARAMETER = "imgHeight";
    public static final String SHOW_LINK_PARAMETER = "showLink";
    public static final String TYPE_PARAMETER = "type"; //js or html
    public static final String EMBEDURL_PARAMETER = "url";
    /**
     * Read raw from the request and copied into the iframe URL under the shorter tasks-width name.
     */
    public static final String EMBED_TASKS_WIDTH_PARAMETER = "embed.tasks-width";
    public static final String TASKS_WIDTH_PARAMETER = "tasks-width";

    /**
     * These are read with a numeric suffix counting up from 0, e.g. btnLabel0, btnHref0,
     * btnLabel1.
     */
    public static final String BUTTONFN_PARAMETER="btnClick";
    public static final String BUTTONLBL_PARAMETER="btnLabel";
    public static final String BUTTONHREF_PARAMETER="btnHref";
    public static final String BUTTONTITLE_PARAMETER="btnTitle";
    public static final String BUTTONCLASS_PARAMETER="btnClass";

    /**
     * When present, its value is HTML-encoded and added as a min-height rule in the iframe's
     * inline style.
     */
    public static final String MIN_HEIGHT = "minheight";

	/**
	 * Turns both single and double quotes into &quot;, so a value placed inside a single-quoted
	 * attribute cannot close it; null is returned unchanged. E.g. it's "x" becomes it&quot;s
	 * &quot;x&quot;.
	 */
	public static String escapeQuotes(String value) {
		if (value == null)
			return null;
		String r = value.replace("'","&quot;");
        return r.replace("\"", "&quot;");
	}

	/**
	 * Percent-encodes curly braces, e.g. /f?a={b} becomes /f?a=%7Bb%7D; null stays null.
	 * generateEmbed applies it to the iframe URL before anything else.
	 */
	public static String escapeBraces(String value) {
		if (value == null)
			return null;
		String r = value.replace("{","%7B");
        return r.replace("}", "%7D");
	}

    public EmbedResource() {
        // GET is the only method this resource registers; the same handler serves both output
        // types.
        handle("GET",new Handler() {

            public void handle(String path,HttpServletRequest rq,HttpServletResponse rs) throws ServletException, IOException {
                try {
                    String type = getParameter(rq, TYPE_PARAMETER, "js");
                    if ("html".equals(type)) {
                        rs.setContentType("text/html");
                        // Rebuilds this request's own URL and removes the literal text type=html
                        // from the query, so the script tag asks for the default js output; e.g.
                        // ?id=f1&type=html becomes ?id=f1& .
                        String url = ApplicationContainer.getBaseUrl(rq) + rq.getRequestURI()+ "?" + rq.getQueryString().replace("type=html", "");
                        StringBuffer sb = new StringBuffer();
                        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
                        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
                        sb.append("<body>");
                        // The URL is HTML-encoded because it sits inside a single-quoted src
                        // attribute.
                        sb.append("<script language='Javascript' type='text/javascript' src='"+FormsUtil.encodeForHtml(url)+"'></script>");
                        sb.append("</body>");
                        rs.getWriter().write(sb.toString());
                    } else {
                        embedJavascriptResource(rq, rs);
                    }
                }catch (Exception e) {
                    // Any failure, including one from generateEmbed or getResourceUrl, reaches the
                    // container as a ServletException.
                    throw new ServletException(e);
                }
            }

        });
    }

    /**
     * The container this resource is mounted in must be an ApplicationContainer, or the cast
     * throws ClassCastException.
     */
    public ApplicationContainer getApplicationContainer() {
        return (ApplicationContainer)getContainer();
    }

    public String getParameter(HttpServletRequest rq,String name,String defaultValue) {
        return getParameter(rq, name, defaultValue, true);
    }

    /**
     * Returns the request value when present; with emptyIsNull true an empty string falls back to
     * defaultValue, with false it is returned as is. E.g. width= with default "600" gives "600"
     * when emptyIsNull is true and "" when it is false.
     */
    public String getParameter(HttpServletRequest rq,String name,String defaultValue, boolean emptyIsNull) {
        String value=defaultValue;
        if(rq.getParameter(name)!=null && (rq.getParameter(name).length()>0 || !emptyIsNull))
            value=rq.getParameter(name);
        return value;
    }
 
    /**
     * Returns the iframe target, or null when the url parameter is missing or, after trimming,
     * does not start with /, http:/ or https:/ (case-insensitive). generateEmbed turns null into
     * an empty URL.
     */
    protected String getResourceUrl(HttpServletRequest rq) throws Exception {
        String url = rq.getParameter(EMBEDURL_PARAMETER);
        // a web address only: a script URL would run in the embedding page
        if(url == null || !url.trim().matches("(?i)(https?:)?/.*"))
            return null;
        // Joined with &, so a URL that already has a query extends it: /f?x=1 with
        // embed.tasks-width=300 becomes /f?x=1&tasks-width=300.
        String tw = rq.getParameter(EMBED_TASKS_WIDTH_PARAMETER);
        if(tw != null){
            url += "&" + TASKS_WIDTH_PARAMETER + "=" + URLEncoder.encode(tw, "utf-8");
        }
        // The theme id is passed on URL-encoded so the iframe content uses the same theme.
        String tid = rq.getParameter("_themeId");
        if(tid != null){
            url += "&_themeId=" + URLEncoder.encode(tid, "utf-8");
        }
        return url;
    }

    protected void embedJavascriptResource(HttpServletRequest rq, HttpServletResponse rs) throws Exception {
        // The content type is set before getWriter is obtained, as the servlet API requires for
        // the encoding to take effect.
        rs.setContentType("text/javascript");
        String embed = generateEmbed(rq, rs);
        rs.getWriter().write(embed);
    }


    /**
     * Shared across all requests. Each emitted loader gets the next number, wrapping from 9999
     * back to 0, so successive embeds declare differently named functions.
     */
    static private short jsFnIdCounter = 0;
    protected String generateEmbed(HttpServletRequest rq, HttpServletResponse rs) throws Exception {
        // A random UUID is used when no id is given; the id is HTML-encoded because it goes into
        // attributes and JavaScript string literals.
        String id=FormsUtil.encodeForHtml(getParameter(rq, ID_PARAMETER,  UUIDGenerator.generateUUID()));
        // Defaults to the already encoded id, so an unnamed iframe's name equals its id.
        String name=FormsUtil.encodeForHtml(getParameter(rq,NAME_PARAMETER,id));
        // Kept as a raw string: "true" turns scrolling off on desktop, "false" sets src directly,
        // and any other value, e.g. "x", keeps scrolling but still emits the loader.
        String resize = getParameter(rq,RESIZE_PARAMETER,"true");
        String scrolling = FormsUtil.encodeForHtml(getParameter(rq, SCROLLING_PARAMETER, "auto"));
        // Only the exact string "true" enables these flags, so "True" or "1" count as false.
        boolean container = ("true".equals(getParameter(rq,CONTAINER_PARAMETER,"false")));
        boolean center = ("true".equals(getParameter(rq,CENTRALIZE_PARAMETER,"true")));
        boolean border = ("true".equals(getParameter(rq,BORDER_PARAMETER,"true")));
        boolean test = ("true".equals(getParameter(rq,FORM_TEST_PARAMETER,"false")));
        getParameter(rq,FORM_DEVICE_PARAMETER,null);
        String width = FormsUtil.encodeForHtml(getParameter(rq, WIDTH_PARAMETER, "600"));
        String height = FormsUtil.encodeForHtml(getParameter(rq, HEIGHT_PARAMETER, "600"));
        String onInitFn=getParameter(rq, ONINIT_PARAMETER, null);
        String onSubmitFn=getParameter(rq, ONSUBMIT_PARAMETER, null);
        // A null URL becomes empty; the emitted loader then skips setting src, and the iframe
        // stays blank.
        String embedUrl = escapeBraces(getResourceUrl(rq));
        if(embedUrl == null){
            embedUrl = "";
        }
        StringBuilder sb=new StringBuilder();
        // Wrapping the script in a function keeps the stylesheet link variables out of the page's
        // global scope.
        sb.append("(function(){");
        if(container){
        		String themeBaseUrl = ApplicationContainer.getBaseUrl(rq) + getApplicationContainer().getCssUrl(rq) + "/themes/base/container-base.css";
            // The theme stylesheet is added only when this request attribute is set; otherwise
            // only the base and font sheets load.
            String themeURlAttr = (String)rq.getAttribute("themeBaseUrl");
            String themeUrl = null;
            if(themeURlAttr != null){
                themeUrl = ApplicationContainer.getBaseUrl(rq) + themeURlAttr + "/container.css"; 
            }
            String fontAwesome3Url = ApplicationContainer.getBaseUrl(rq) + getApplicationContainer().getCssUrl(rq) + "/fontawesome3.css";
            String fontAwesome4Url = ApplicationContainer.getBaseUrl(rq) + getApplicationContainer().getCssUrl(rq) + "/fontawesome.css";
            // Browsers that expose document.createStyleSheet get the sheets through it; others get
            // link elements appended to head. In both branches the theme sheet is added last.
            sb.append("if(document.createStyleSheet){");
            if (fontAwesome3Url != null)
            	sb.append("document.createStyleSheet('").append(fontAwesome3Url).append("');");
            if (fontAwesome4Url != null)
            	sb.append("document.createStyleSheet('").append(fontAwesome4Url).append("');");
            if (themeBaseUrl != null)
            	sb.append("document.createStyleSheet('").append(themeBaseUrl).append("');");
            if (themeUrl != null)
            	sb.append("document.createStyleSheet('").append(themeUrl).append("');");
            sb.append("}");
            sb.append("else {");
            sb.append("var newSS = document.createElement('link');");
            sb.append("newSS.rel = 'stylesheet';");
            sb.append("newSS.href = '").append(themeBaseUrl).append("';");
            sb.append("document.getElementsByTagName(\"head\")[0].appendChild(newSS);");
            sb.append("var fontSS = document.createElement('link');");
            sb.append("fontSS.rel = 'stylesheet';");
            sb.append("fontSS.href = '").append(fontAwesome3Url).append("';");
            sb.append("document.getElementsByTagName(\"head\")[0].appendChild(fontSS);");
            sb.append("var fontSS2 = document.createElement('link');");
            sb.append("fontSS2.rel = 'stylesheet';");
            sb.append("fontSS2.href = '").append(fontAwesome4Url).append("';");
            sb.append("document.getElementsByTagName(\"head\")[0].appendChild(fontSS2);");
            if (themeUrl != null) {
            	sb.append("var newSS2 = document.createElement('link');");
            	sb.append("newSS2.rel = 'stylesheet';");
            	sb.append("newSS2.href = '").append(themeUrl).append("';");
            	sb.append("document.getElementsByTagName(\"head\")[0].appendChild(newSS2);");
        		}
            sb.append("}");
        }
        // Everything up to the closing quote is one double-quoted JavaScript string passed to
        // document.write, which is why the markup uses single-quoted attributes.
        sb.append("document.write(\"");
        String idContainer=id+"-container";
        if(container){
            // The center flag adds a center class to both the wrapper and the table.
            sb.append("<div class='obvefen-form-wrapper"+(center?" center'>":"'>"));
            sb.append("<table ");
            sb.append(" id='").append(idContainer).append("'");
            sb.append(" class='obvefen-form-container").append(center?" center":"").append(border?" border":"").append("'");
            sb.append(" cellpadding='0'");
            sb.append(" cellspacing='0'");
            sb.append(" border='0'");
            sb.append(">");
            sb.append("<tbody>");
            sb.append("<tr class='obvefen-form-header'>");//header
            sb.append("<td align='center' class='header'>");
            // Buttons are read as numbered groups from 0 upward and stop at the first index
            // without a btnLabel, so a gap ends the list: btnLabel0 and btnLabel2 give a single
            // button.
            int i=0;
            String fn=rq.getParameter(BUTTONFN_PARAMETER+i);
            String lbl=rq.getParameter(BUTTONLBL_PARAMETER+i);
            String url=rq.getParameter(BUTTONHREF_PARAMETER+i);
            String title=rq.getParameter(BUTTONTITLE_PARAMETER+i);
            String cls=rq.getParameter(BUTTONCLASS_PARAMETER+i);
            while(lbl!=null) {
                // The list is opened only with the first button, so no toolbar markup appears when
                // there are no buttons.
                if(i==0)
                    sb.append("<ul class='obvefen-toolbar'>");

                sb.append("<li class='btn").append(i);
                if (cls!=null)
                    sb.append(" ").append(FormsUtil.encodeForHtml(cls));
                if(i==0)
                    sb.append(" first");
                // A button is last when the next index has no label; a single button gets both
                // first and last, and with two buttons btn0 is first and btn1 is last.
                if(rq.getParameter(BUTTONLBL_PARAMETER+(i+1))==null)
                    sb.append(" last");
                sb.append("'");
                if (title!=null)
                    sb.append(" title='").append(FormsUtil.encodeForHtml(title)).append("'");
                sb.append(">");
                // Without an href the link points to #, and the quotes in href and onclick are
                // escaped because both attributes are single-quoted.
                sb.append("<a href='").append(escapeQuotes(url!=null?url:"#")).append("'");
                if (fn!=null)
                    sb.append(" onclick='").append(escapeQuotes(fn)).append("'");
                sb.append(">");
                sb.append("<span>").append(FormsUtil.encodeForHtml(lbl)).append("</span>").append("</a>");
                sb.append("</li>");
                i++;
                fn=rq.getParameter(BUTTONFN_PARAMETER+i);
                lbl=rq.getParameter(BUTTONLBL_PARAMETER+i);
                url=rq.getParameter(BUTTONHREF_PARAMETER+i);
                title=rq.getParameter(BUTTONTITLE_PARAMETER+i);
                cls=rq.getParameter(BUTTONCLASS_PARAMETER+i);
            }
            // Closes the list only if the loop opened it.
            if(i>0){
                sb.append("<div style='clear:both;'/>");
                sb.append("</ul>");
            }
            sb.append("</td>");
            sb.append("</tr>");
            // The iframe sits in the table's second row, below the toolbar row.
            sb.append("<tr><td>");
        }

        boolean mobile = UserAgents.isTablet(null, rq) || UserAgents.isPhone(null, rq);
        // On phones and tablets the requested scrolling value is kept even when resize is on.
        if("true".equals(resize) && !mobile)
            scrolling = "no"; // turn off free floating iframe.
        sb.append("<iframe");
        sb.append(" id='").append(id).append("'");
        sb.append(" name='").append(name).append("'");
        sb.append(" class='obvefen-form'");
        // Callback names are written as plain attributes, with quotes escaped so they stay inside
        // the attribute.
        if(onInitFn!=null)
            sb.append(" onInit='").append(escapeQuotes(onInitFn)).append("'");
        if(onSubmitFn!=null)
            sb.append(" onSubmit='").append(escapeQuotes(onSubmitFn)).append("'");
				
        sb.append(" frameborder='0'");
        sb.append(" allowtransparency='true'");
        sb.append(" scrolling='").append(scrolling).append("'");
        sb.append(" width='").append(width).append("'");
        sb.append(" height='").append(height).append("'");
        // The same width and height values appear both as attributes and in the inline style.
        sb.append(" style='height:").append(height).append("; width:").append(width).append(";");
        if(rq.getParameter(MIN_HEIGHT) != null)
            sb.append(" min-height:").append(FormsUtil.encodeForHtml(rq.getParameter(MIN_HEIGHT))).append(";");
        sb.append("'");
        // Only the exact value "false" sets src in the markup; every other value leaves src to the
        // loader below.
        if("false".equals(resize))
            sb.append(" src='").append(FormsUtil.encodeForHtml(embedUrl)).append("'");
        sb.append(">");
        sb.append("We are sorry but your browser does not support iframes or is currently configured not to display frames. This site requires iframes.");
        sb.append("</iframe>");
        String jsBaseUrl = ApplicationContainer.getBaseUrl(rq) + getApplicationContainer().getJsUrl(rq);
        // Any value other than "false", including a missing one, emits the loader and resize.js.
        if(!"false".equals(resize)){
            //resize js call
            sb.append("<script language='Javascript' type='text/javascript'>");
            // pick up the iframe reference to load the form
            String jsfname = "loadObvefenForm" + jsFnIdCounter + "()";
            // After 9999 the counter wraps back to 0.
            jsFnIdCounter = (short) (jsFnIdCounter < 9999 ? (jsFnIdCounter + 1) : 0);
            sb.append("function "+jsfname+" {");
            sb.append("var iframes = document.getElementsByTagName('iframe');");
            sb.append("for(var i = 0; i < iframes.length; i++ ){");
            // The iframe is found by its id attribute, so only the frame written by this script is
            // loaded even when the page holds others.
            sb.append("if( iframes[i].getAttributeNode('id') && iframes[i].getAttributeNode('id').nodeValue == '" + id + "' ){");

            // Load the form indirectly
            sb.append("var embedUrl = decodeURIComponent('" + URLEncoder.encode(embedUrl, "utf-8").replace("+", "%20") + "');");
            // The URL is URL-encoded in Java, with + turned into %20, so decodeURIComponent
            // restores it exactly and quotes in it cannot end the string literal. An empty URL
            // fails this test and leaves the iframe blank.
            sb.append("if( embedUrl ){");
            //add current url as param for iframe to use to set the
            //referrer correctly.
            sb.append("var url = window.location.href.split('#')[0];");
            // Adds _iframe_id with ? or & depending on whether a query exists, then _referrer_url
            // holding the page address without its fragment; e.g. /f gives
            // /f?_iframe_id=f1&_referrer_url=... .
            sb.append("var iUrl = embedUrl + (embedUrl.indexOf('?')<0?'?':'&') + '_iframe_id=' + '");
            sb.append(id);
            sb.append("' + '&_referrer_url=' + encodeURIComponent(url);");

                sb.append("iframes[i].src = iUrl;");
                // The embedUrl attribute is removed from the iframe once its src is set.
                sb.append("iframes[i].removeAttribute('embedUrl');");
            sb.append("}");

            sb.append("}");//id=
            sb.append("}");//for
            sb.append("}");//jsfname function
            // The loader runs as soon as this script executes, right after the iframe markup has
            // been written.
            sb.append(jsfname); // invoke the loader
            sb.append(";");
            // hook up extSubmit function to this form
            if("true".equals(getParameter(rq, EXT_SUBMIT_PARAMETER, "false"))) {
                // The global function has a fixed name and takes no arguments; it passes this
                // embed's iframe id on to the page's submit helper.
                sb.append("function submitObvefenForm() { doSubmitObvefenForm ('");
                sb.append(id);
                sb.append("');}");
            }
            sb.append("</script>");
            // resize.js is loaded after the inline loader has set the iframe's src.
            sb.append("<script type='text/javascript' src='").append(jsBaseUrl).append("/resize.js").append("'></script>");
        }
        if(container){
            sb.append("</td></tr>");
  			sb.append("</tbody>");
  			sb.append("</table>");
  			sb.append("</div>");
        }
        // Closes the document.write string and the wrapping function opened at the top.
        sb.append("\");");
        sb.append("})();");
        return sb.toString();
    }
}
