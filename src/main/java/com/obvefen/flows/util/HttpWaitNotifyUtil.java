/*
 * Posts a multipart form to an external URI for an HTTP wait-notify step and sorts the reply into
 * a status object. When sendNVPairs is set, the form holds name/value pairs generated from the
 * flow or gathered from another instance's controls. Any caller-supplied pairs follow, and the
 * notify URL comes last under obvefen.notifyUrl, all sent as UTF-8 text. A 302 yields the Location
 * header as the redirect target and a 200 yields the response body. Any other status, or an
 * exception while executing or reading, yields a localized error message and code. synchronous is
 * always set to false.
 */
package com.obvefen.flows.util;

import com.obvefen.flows.service.FlowService;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.forms.core.Instance;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.ui.util.DocumentSetUtil;
import com.galranex.forms.ui.util.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

public class HttpWaitNotifyUtil {

  /**
   * httpStatus holds 302 or 200 for the two handled outcomes and the actual code for any other
   * status; it stays 0 if execute throws. errCode stays 0 on both success paths.
   */
  public static class HttpWaitNotifyStatus {
    public boolean synchronous;
    public int httpStatus;
    public String redirectLocation;
    public String errorMsg;
    public String responseBody;
    public int errCode;
  }

  public static HttpWaitNotifyStatus doWaitNotify (
      String uri, Instance instance, String ftUrl, boolean sendNVPairs, Map<String, String>nvPairs) {
    HttpPost post = HttpClientHolder.get().httpPost(uri);		
    MultipartEntityBuilder builder = MultipartEntityBuilder.create()
      .setCharset(StandardCharsets.UTF_8);

    if (sendNVPairs) {
      // A flow uses its own generator; any other instance is walked by ETraversor with the
      // control-visiting strategy, and both generators add parts to the same builder.
      if (instance instanceof Flow) {
        new DocumentSetUtil.FlowNameValuePairGenerator(builder).generateNVPairs((Flow) instance);
      } else {
        new ETraversor(new DocumentSetUtil.NameValuePairGenerator(builder), 
            ETraversorStrategy.VISIT_CONTROL_STRATEGY).
          traverse(instance, 
              null);
      }
    }
    // Caller pairs are added after the generated ones; a key that is already present becomes a
    // second part with the same name and does not replace the first.
    if (nvPairs != null) {
      for (String key : nvPairs.keySet()) {
        builder.addTextBody(key, nvPairs.get(key), ContentType.create("text/plain", StandardCharsets.UTF_8));
      }
    }
    // Because this part is added on every path, it is present even when sendNVPairs is false and
    // nvPairs is null.
    builder.addTextBody("obvefen.notifyUrl", ftUrl, ContentType.create("text/plain", StandardCharsets.UTF_8));
    post.setEntity(builder.build());

    if (Utilities.isActionDebug()) FlowService.LOGGER.info("HttpWaitNotify: POSTing to " + uri);
    HttpWaitNotifyStatus hwns = new HttpWaitNotifyStatus();
    hwns.synchronous = false;

    // try-with-resources closes the response on every path, including when reading the body
    // throws.
    try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(post);) {
      int status = response.getStatusLine().getStatusCode();

      if (status == HttpStatus.SC_MOVED_TEMPORARILY) {			
        Header locationHeader = response.getFirstHeader("Location");
        hwns.httpStatus = HttpStatus.SC_MOVED_TEMPORARILY;			
        // A 302 with no Location header leaves redirectLocation null while httpStatus still
        // reports 302.
        if (locationHeader != null) {
          hwns.redirectLocation = locationHeader.getValue();
        }	
        if (Utilities.isActionDebug()) FlowService.LOGGER.info("HttpWaitNotify: REDIRECTing to " + 
            hwns.redirectLocation);
      } else if (status == HttpStatus.SC_OK) {
        hwns.httpStatus = HttpStatus.SC_OK;
        // EntityUtils.toString uses the charset the entity declares and falls back to ISO-8859-1
        // when none is given.
        hwns.responseBody = EntityUtils.toString(response.getEntity());
        if (Utilities.isActionDebug()) FlowService.LOGGER.info("HttpWaitNotify: POST to " + 
            uri + " returned: " + hwns.responseBody);
      } else {
        // Other codes, including redirects such as 301 or 303, are treated as errors; the status
        // is appended only to the logged message.
        String errorMsg = ObvefenStrings.get(294946);
        FlowService.LOGGER.warn(errorMsg + status);
        hwns.errorMsg = errorMsg;
        hwns.httpStatus = status;
        hwns.errCode = 294946;
      }
    } catch (Exception e) {
      // httpStatus keeps any value already set, so a 200 whose body could not be read still
      // reports 200 together with this error code.
      String errorMsg = ObvefenStrings.get(294945);
      FlowService.LOGGER.warn(errorMsg + uri);
      hwns.errorMsg = errorMsg;
      hwns.errCode = 294945;
    }

    return hwns;
  }	
}
