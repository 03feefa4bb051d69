/*
 * Relays a document and spreadsheet listing request to a remote service and writes the answer back
 * to the browser. listDocumentsSpreadsheets reads the email and password parameters, puts them as
 * headers on the caller's outgoing request, runs it through the shared client via getJson and
 * writes the result, prefixed with "x=", as text/json. getJson turns the remote status into either
 * the body or a fixed error object and never throws. setAttribute copies a non-empty JSON field
 * into a request attribute.
 */
package com.obvefen.wizards;

import com.obvefen.http.HttpClientHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WizardUtil {

  public static final String USER_NAME_FIELD = "user";
  public static final String PASSWORD_FIELD = "password";

  /**
   * Returns false after writing an error object when either credential is null or empty, and true
   * after writing the remote answer; httpRequest must already target the remote service.
   */
  public static boolean listDocumentsSpreadsheets(HttpServletRequest request,
      HttpServletResponse response, HttpRequestBase httpRequest)
      throws IOException, UnsupportedEncodingException {
    // get the credentials from the request (email and password)
    String email = request.getParameter("email");
    String password = request.getParameter(PASSWORD_FIELD);

    if (email == null || email.length() == 0 || password == null
        || password.length() == 0) {
      String json = "x=" + "{error: 'An email address and password are required.'}";
      response.setContentType("text/json; charset=utf-8");
      response.getOutputStream().write(json.getBytes("utf-8"));
      return false;
    } else {

      // The email value travels under the header named by USER_NAME_FIELD, which is "user".
      httpRequest.setHeader(USER_NAME_FIELD, email);
      httpRequest.setHeader(PASSWORD_FIELD, password);
      try {

        String json = "x=" + WizardUtil.getJson(HttpClientHolder.getHttpClient(), httpRequest);
        response.setContentType("text/json; charset=utf-8");
        response.getOutputStream().write(json.getBytes("utf-8"));

      } finally {
        // Runs even if writing the response throws, so the shared client's connection is always
        // given back.
        httpRequest.releaseConnection();
      }
      return true;
    }
  }

  /**
   * Status 200 with a non-empty body returns the body, 200 with an empty body returns a "no
   * documents" error, 401 returns "Invalid credentials", and any other status (for example 403)
   * returns the unknown-error object; an exception yields an error that embeds its message.
   */
  public static String getJson(CloseableHttpClient httpClient,
      HttpRequestBase httpRequest) {
    httpRequest.addHeader(new BasicHeader("Accept", "application/json"));
    try(CloseableHttpResponse response = httpClient.execute(httpRequest);) {
      int status = response.getStatusLine().getStatusCode();
      if (status == HttpStatus.SC_OK) {
        String json = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        if (json != null && json.length() != 0) {
          return json;
        } else {
          return "{error: 'No documents or spreadsheets found'}";
        }
      } else if (status == HttpStatus.SC_UNAUTHORIZED) {
        return "{error: 'Invalid credentials'}";
      } else {
        return "{error: 'An unknown error has occurred'}";
      }
    } catch (Exception ex) {
      return "{error : 'Error: Got exception " + ex.getMessage() + "'}";
    }
  }
  /**
   * org.json's optString gives "" for a missing key, so a missing or empty field leaves any
   * existing attribute unchanged.
   */
  public static void setAttribute(HttpServletRequest request, String name,
      JSONObject j) throws UnsupportedEncodingException {
    String param = j.optString(name);
    if (param != null && param.length() > 0) {
      request.setAttribute(name, param);
    }
  }
}
