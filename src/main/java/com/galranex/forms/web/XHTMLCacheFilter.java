/*
 * Serves the XHTML for a form GET either by passing it to the parent Filter handling or by
 * rendering the form type's default form once into a temp cache file and streaming that file. The
 * cache file path is built from the owner, application, form type, embed flag, scheme, theme,
 * color scheme, locale, device, flow activity index and frameless flag. Print requests first wait
 * for the form's initial state to be generated. Non-GET requests and forms being edited always go
 * straight to the parent handling.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.galranex.forms.core.Filter;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.ui.util.HttpServletResponseBuffer;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.InitialStateAdapter;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class XHTMLCacheFilter extends Filter
{
  /**
   * Names of the request attributes that hold the Application and the Form; the form attribute is
   * overwritten with the type's default form while a cache file is rendered.
   */
  private String applicationAttribute;
  private String formAttribute;
  
  public XHTMLCacheFilter(String applicationAttribute, String formAttribute)
  {
    this.applicationAttribute = applicationAttribute;
    this.formAttribute = formAttribute;
  }

  @Override
  protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Only unedited forms requested by GET are cached or waited on; every other request reaches
    // the final else branch.
    Form form = (Form)Utilities.getRequestAttribute(request, formAttribute);
    if ("GET".equals(request.getMethod()) && !FormsUtil.isEditing(form))
    {
      if (!"true".equals(request.getParameter("print")))
      {
        String embed = request.getParameter("embed");
        String frameless = request.getParameter("_frameless");
        Application application = (Application)Utilities.getRequestAttribute(request, applicationAttribute);
        ConfigurationAdapter configAdapter = ConfigurationAdapter.get(form);
        // Inside a flow the flow's resolved locale is used, otherwise the request parameter, which
        // may be null or empty.
        String locale = configAdapter.getFlow() != null ? FlowLocaleResolver.get(configAdapter.getFlow()).getLocale() : request.getParameter("locale");
        // Outside a flow the index stays 0; inside a flow it is the current activity's position in
        // the flow type's list, so each step gets its own cache file (for example, the third
        // activity gives 2).
        int index = 0;
        if (configAdapter.getFlow() != null)
        {
          FlowType flowType = configAdapter.getFlow().getType();
          ActivityType activityType = configAdapter.getFlow().getCurrent().getType();
          index = flowType.getActivityTypes().indexOf(activityType);
        }
        String device = null;
        // Inside a flow the device comes from the flow's own configuration rather than the form's.
        if(configAdapter.getFlow() != null) {
          device = getDevice(request, ConfigurationAdapter.get(configAdapter.getFlow()));
        } else {
          device = getDevice(request, configAdapter);
        }
        // Missing theme or color scheme becomes the literal text "null" in the cache key.
        String themeId = configAdapter.getTheme() != null ? configAdapter.getTheme().getId() : "null";
        String styleId = configAdapter.getColorScheme() != null ? configAdapter.getColorScheme().getId() : "null";
        String cachedPath = CacheUtil.makeCachedXHTMLPath(application.getOwner(), application, form.getType(), "true".equals(embed), 
            Utilities.getScheme(request), themeId, styleId, locale, device, index, "true".equals(frameless));
        FormType formType = form.getType();
        FormTypeWrapper wrapper = formType.getWrapper();
        // Without a wrapper, or when a back URL parameter is present, the cache is bypassed
        // entirely.
        if (wrapper == null || StringUtils.isNotEmpty(request.getParameter("obvefen.back.url")))
        {
          // Allow the regular request processing to handle this request
          super.handle(path, request, response);
        }
        else
        {
          // Locking on the form type makes the exists-check, the render and the write a single
          // step per type, so two requests cannot write the same file or change the shared default
          // form's locale at once; cache hits for that type also wait on this lock.
          synchronized (formType)
          {
            File cachedFile = CacheUtil.getTempFile(cachedPath);
            if (!cachedFile.exists())
            {
              // A path without a directory part has no parent, so there is nothing to create.
              if (cachedFile.getParentFile() != null)
              {
                cachedFile.getParentFile().mkdirs();
              }
              // Mark the request with a "use" attribute and render the type's
              // default form into the cache file.
              request.setAttribute("use", "true");
              // The cached markup is rendered from the type's shared default form, not from the
              // requested instance.
              request.setAttribute(formAttribute, formType.getDefaultForm());
              
              // An empty locale is treated the same as null.
              if (locale != null && locale.length() > 0)
              {
                FormLocaleResolver.get(formType.getDefaultForm()).setLocale(locale);
              }
              else
              {
                FormLocaleResolver.get(formType.getDefaultForm()).setLocale(null);
              }
              
              // An existing localeInfo is reused; otherwise one is built from the request's locale
              // and the chosen locale and stored for later use, and its preference string then
              // replaces the locale set just above.
              LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
              if(localeInfo == null) {
                localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(),locale);
                request.setAttribute("localeInfo", localeInfo);
              }
            
              FormLocaleResolver.get(formType.getDefaultForm()).setLocale(localeInfo.getLocalePrefString());
              FormLocaleResolver.get(formType.getDefaultForm()).setBrowserLocale(localeInfo.getResolvedLocale());
              
              
              // The flow is attached to the default form's adapter only for this render and reset
              // in the finally block.
              ConfigurationAdapter defaultConfigAdapter = null;
              if (configAdapter.getFlow() != null)
              {
                defaultConfigAdapter = ConfigurationAdapter.get(formType.getDefaultForm());
                defaultConfigAdapter.setFlow(configAdapter.getFlow());
              }
              
              try 
              {
                OutputStream outputStream = new FileOutputStream(cachedFile);
                // The file is written gzip-compressed when HTTP compression is on, so
                // useCachedXHTMLFile can send its bytes unchanged with a gzip Content-Encoding;
                // both places read the same flag.
                if (ApplicationContainer.isHttpCompressionEnabled())
                {
                  outputStream = new GZIPOutputStream(outputStream, 8192);
                }
                else
                {
                  outputStream = new BufferedOutputStream(outputStream);
                }
                // The buffer diverts the parent's output into the cache file, so the client gets
                // nothing until the file is streamed afterwards.
                HttpServletResponseBuffer responseBuffer = new HttpServletResponseBuffer(response, outputStream);
                try
                {
                  super.handle(path, request, responseBuffer);
                }
                finally
                {
                  // Closing here flushes the buffer or gzip trailer, so the file is complete
                  // before its length is read for serving.
                  outputStream.close();
                }
                // A freshly written file is sent exactly like a cache hit.
                useCachedXHTMLFile(request, response, form, cachedFile);
              }
              catch (IOException e)
              {
                // Don't leave corrupt files around.
                FileUtils.deleteQuietly(cachedFile);
                // With the partial file deleted, the next request for this key renders again.
                throw e;
              }
              catch (ServletException e)
              {
                // Don't leave corrupt files around.
                FileUtils.deleteQuietly(cachedFile);
                throw e;
              }
              catch (RuntimeException e)
              {
                // Don't leave corrupt files around.
                FileUtils.deleteQuietly(cachedFile);
                throw e;
              }
              finally
              {
                // The shared default form's locales are cleared whether the render succeeded or
                // failed.
                FormLocaleResolver.get(formType.getDefaultForm()).setLocale(null);
                FormLocaleResolver.get(formType.getDefaultForm()).setBrowserLocale(null);
                if (defaultConfigAdapter != null)
                {
                  defaultConfigAdapter.reset();
                }
              }
            }
            else
            {
              useCachedXHTMLFile(request, response, form, cachedFile);
            }
          }
        }
      }
      else
      {
        // Make sure the initial state has been generated before printing.
        try
        {
          // A non-null future means the initial state is generated asynchronously; get() blocks
          // until it is finished or has failed.
          Future<InitialState> initialStateFuture = InitialStateAdapter.get(form).getInitialState();
          if (initialStateFuture != null)
          {
            // Wait for the initial state to be generated.
            initialStateFuture.get();
          }
          // Allow the regular request processing to handle this request
          super.handle(path, request, response);
        }
        catch (InterruptedException exception)
        {
          throw new ServletException("Form initial state generation was interrupted", exception);
        }
        catch (ExecutionException exception)
        {
          throw new ServletException("Form initial state generation failed", exception);
        }
      }
    }
    else
    {
      // Allow the regular request processing to handle this request
      super.handle(path, request, response);
    }
  }
  
  /**
   * A non-empty configured device wins; otherwise the user agent decides, with phone checked
   * before tablet, so a request matching both yields "phone".
   */
  private String getDevice(HttpServletRequest request, ConfigurationAdapter configAdapter) 
  {
    String device;
    if (configAdapter.getDevice() != null && configAdapter.getDevice().length() > 0)
    {
      device = configAdapter.getDevice();
    }
    else
    {
      boolean phone = UserAgents.isPhone(configAdapter, request);
      boolean tablet = UserAgents.isTablet(configAdapter, request);
      if (phone)
      {
        device = "phone";
      }
      else if (tablet)
      {
        device = "tablet";
      }
      else
      {
        device = "default";
      }
    }
    
    return device;
  }

  /**
   * Sets up the back URL from the flow type's id and flow configuration when the form is in a
   * flow, otherwise from the form type's id, then streams the cached file as the response body.
   */
  private void useCachedXHTMLFile(HttpServletRequest request, HttpServletResponse response, Form form, File cachedFile) throws FileNotFoundException, IOException
  {
    ConfigurationAdapter configAdapter = ConfigurationAdapter.get(form);

    if (configAdapter.getFlow() != null)
    {
      String typeId = configAdapter.getFlow().getType().getId();
      configAdapter = ConfigurationAdapter.get(configAdapter.getFlow());

      // Make sure the request includes the back url
      FormResource.setupBackUrl(request, typeId, FormLocaleResolver.get(form).getLocale(), configAdapter, UserAgents.isTablet(configAdapter, request));
    }
    else
    {
      // Make sure the request includes the back url
      FormResource.setupBackUrl(request, form.getType().getId(), FormLocaleResolver.get(form).getLocale(), configAdapter, UserAgents.isTablet(configAdapter, request));
    }
    InputStream inputStream = new FileInputStream(cachedFile);
    inputStream = new BufferedInputStream(inputStream);
    try
    {
      response.setContentType("text/html;charset=utf-8");
      if (ApplicationContainer.isHttpCompressionEnabled())
      {
        response.setHeader("Content-Encoding", "gzip");
      }
      // The length is the file's size on disk, which is the compressed size when gzip is on.
      response.setContentLength((int)cachedFile.length());
      FileUtil.copy(inputStream, response.getOutputStream());        
    }
    finally
    {
      inputStream.close();
    }
  }

}
