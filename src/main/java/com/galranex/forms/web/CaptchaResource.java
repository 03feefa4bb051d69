package com.galranex.forms.web;

import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.util.FormParameterResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The challenge (reCAPTCHA) of a form whose type requires one. GET gives the client the site key
 * for the widget; POST has the widget's answer verified by the reCAPTCHA service and records the
 * outcome on the form, whose submit is refused until the challenge succeeded.
 * <p>
 * The keys and the host check come from the obvefen.recaptcha.* settings. Without a secret key no
 * answer can be verified, so the challenge never succeeds.
 */
public class CaptchaResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.CaptchaResource");

    /** The verification service of reCAPTCHA. */
    public static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    /** Request parameter of the widget's answer. */
    public static final String RESPONSE_PARAMETER = "g-recaptcha-response";

    private static volatile String recaptchaSiteKey;
    private static volatile String recaptchaSecretKey;
    private static volatile boolean verifyHost = false;
    private static volatile String verifyUrl = DEFAULT_VERIFY_URL;

    public static void setRecaptchaSiteKey(String siteKey) {
        recaptchaSiteKey = siteKey;
    }

    public static String getRecaptchaSiteKey() {
        return recaptchaSiteKey;
    }

    public static void setRecaptchaSecretKey(String secretKey) {
        recaptchaSecretKey = secretKey;
    }

    /**
     * @param verify whether the host name the service reports must be this server's
     */
    public static void setVerifyHost(boolean verify) {
        verifyHost = verify;
    }

    /** Where answers are verified (the reCAPTCHA service unless set). */
    public static void setVerifyUrl(String url) {
        verifyUrl = (url == null || url.length() == 0) ? DEFAULT_VERIFY_URL : url;
    }

    public CaptchaResource(final String formAttribute) {

        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                Form form = (Form) request.getAttribute(formAttribute);
                try {
                    JSONObject j = new JSONObject();
                    j.put("siteKey", recaptchaSiteKey != null ? recaptchaSiteKey : "");
                    j.put("challenge", form.getType().isChallengeRequired());
                    j.put("succeeded", FormParameterResolver.get(form).isChallengeSucceeded());
                    response.setContentType("application/json; charset=utf-8");
                    response.getOutputStream().write(j.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new ServletException(e);
                }
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                Form form = (Form) request.getAttribute(formAttribute);
                boolean ok = verify(request.getParameter(RESPONSE_PARAMETER), request.getRemoteAddr(),
                        request.getServerName());
                FormParameterResolver.get(form).setChallengeSucceeded(ok);
                try {
                    AuthUtil.sendStatusResponse(request, response, null,
                            AuthUtil.makeAuthStatus(ok ? Constants.CAPTCHA_SUCCESS : Constants.CAPTCHA_FAILURE),
                            AuthUtil.getCurrentSubject(request));
                } catch (JSONException e) {
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Has the reCAPTCHA service verify an answer.
     *
     * @param answer the widget's answer
     * @param remoteIp the address of the user who answered, or null
     * @param expectedHost this server's host name, checked against the service's when the host check
     *            is on
     * @return true only when the service confirms the answer (and the host)
     */
    static boolean verify(String answer, String remoteIp, String expectedHost) {
        String secret = recaptchaSecretKey;
        if (secret == null || secret.length() == 0) {
            LOGGER.warn("A form challenge cannot be verified: no reCAPTCHA secret key (obvefen.recaptcha.secretkey) is configured");
            return false;
        }
        if (answer == null || answer.length() == 0) {
            return false;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("secret", secret));
        params.add(new BasicNameValuePair("response", answer));
        if (remoteIp != null && remoteIp.length() > 0) {
            params.add(new BasicNameValuePair("remoteip", remoteIp));
        }
        HttpPost post = new HttpPost(verifyUrl);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        try (CloseableHttpResponse r = HttpClientHolder.getHttpClient().execute(post)) {
            String body = r.getEntity() != null ? EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8) : "";
            if (r.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                LOGGER.warn("reCAPTCHA verification answered {}: {}", r.getStatusLine(), body);
                return false;
            }
            JSONObject j = new JSONObject(body);
            if (!j.optBoolean("success", false)) {
                LOGGER.info("reCAPTCHA answer refused: {}", j.opt("error-codes"));
                return false;
            }
            if (verifyHost && expectedHost != null && !expectedHost.equalsIgnoreCase(j.optString("hostname"))) {
                LOGGER.warn("reCAPTCHA answer for host '{}' refused on host '{}'", j.optString("hostname"), expectedHost);
                return false;
            }
            return true;
        } catch (IOException | JSONException e) {
            LOGGER.warn("reCAPTCHA verification failed: {}", e.toString());
            return false;
        }
    }
}
