/*
 * Runs configuration checks for the user database, the mail sender and the Insight server, and
 * shows their results on GET through the checkConfig.xsl template. Each check returns a Status
 * and, through add, logs its outcome and appends one row to four parallel lists. checkConfig folds
 * the three results into one with status, keeping the worst. isConfigOk runs the same checks with
 * null lists, so nothing is collected. Both paths overwrite the shared configStatus field that
 * getStatus reports.
 */
package com.galranex.forms.web;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.forms.insight.client.SubmissionDAO;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class ConfigurationResource extends Resource
{
   private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ConfigurationResource");

   /**
    * Outcome of one check or of a whole run; when results are combined, Error outranks Warning,
    * Warning outranks Ok, and Skipped leaves an existing result unchanged.
    */
   public enum Status
   {
      Error,
      Warning,
      Ok,
      Skipped
   };

   public Status getStatus()
   {
      return configStatus;
   }

   /**
    * When true, the database and mail checks report Skipped without testing anything, and
    * isConfigOk returns true before any check runs.
    */
   @Value("${obvefen.config.skipcheck:false}")
   private boolean skipCheck = false;
   @Value("${obvefen.db.check.encoding:true}")
   private boolean checkEncoding = true;
   @Value("${obvefen.db.encoding.error:true}")
   private boolean wrongEncodingError = true;

   /**
    * Result of the most recent checkConfig run, written by both the GET handler and isConfigOk; it
    * is Ok until a check has run.
    */
   private Status configStatus = Status.Ok;

   private Redirector template = new Redirector("/WEB-INF/xsl/app/checkConfig.xsl").forward();

   @Autowired
   SubmissionDAO solrSubmissionDAO;
   @Autowired
   JavaMailSenderImpl mailSender;

   public ConfigurationResource()
   {
      handle("GET", new Handler()
      {
         public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
         {
            // Parallel lists: each check appends one entry to every list, so index i in all four
            // describes the same row for the template.
            List<StringValue> titles = new ArrayList<StringValue>();
            List<StringValue> descrs = new ArrayList<StringValue>();
            List<StringValue> status = new ArrayList<StringValue>();
            List<StringValue> help = new ArrayList<StringValue>();
            try
            {
               configStatus = checkConfig(titles, descrs, status, help);
               request.setAttribute("configStatus", configStatus.toString());
            }
            catch (Exception e)
            {
               // If a check throws, the lists keep the rows added before the failure and
               // configStatus keeps its previous value.
               request.setAttribute("configStatus", Status.Error);
            }
            request.setAttribute("titles", new ListIterator(titles));
            request.setAttribute("descrs", new ListIterator(descrs));
            request.setAttribute("status", new ListIterator(status));
            request.setAttribute("help", new ListIterator(help));

            template.handle(path, request, response);
         }
      });
   }

   public boolean isConfigOk()
   {
      if (skipCheck)
         return true;
      // Null lists make add skip collection, so this call only logs and computes the status.
      configStatus = checkConfig(null, null, null, null);
      return (configStatus != Status.Error);
   }

   /**
    * Runs the database, mail and Insight checks in that order and folds each result into the
    * running status, so one Error anywhere makes the whole result Error.
    */
   private Status checkConfig(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help)
   {
      Status result = Status.Ok;

      result = status(result, isObvefenDbOk(titles, descrs, status, help));

      result = status(result, isMailSessionOk(titles, descrs, status, help));

      result = status(result, isInsightServerOk(titles, descrs, status, help));

      return result;
   }

   /**
    * Merges a new status s into the running result; a null s counts as Ok and a null result takes
    * s. Traces: Ok with Warning gives Warning, Warning with Error gives Error, Warning with Ok
    * stays Warning, and Ok with Skipped stays Ok because Skipped matches neither rule.
    */
   private Status status(Status result, Status s)
   {
      if (s == null)
         s = Status.Ok;
      if (result == null)
         result = s;
      if (s == Status.Error)
         result = Status.Error;
      if (s == Status.Warning && result == Status.Ok)
         result = s;
      return result;
   }

   private Status isObvefenDbOk(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help)
   {
      String TITLE = "Database schema";
      String HELP = ApplicationContainer.DBSETUP_DOCS_URL;

      if (skipCheck)
      {
         return add(titles, descrs, status, help, TITLE, null, Status.Skipped, HELP);
      }


      Exception ex = null;

      // The UTF-8 check runs first and returns early on failure, so an encoding problem hides any
      // schema problem; it counts as Error or Warning depending on
      // ApplicationContainer.isWrongEncodingError.
      if (ApplicationContainer.isCheckEncoding())
      {
         ex = UserDBUtil.checkUserDBUtf8();
         if (ex != null)
         {
            String descr = ex.getMessage();
            return add(titles, descrs, status, help, TITLE, descr, ApplicationContainer.isWrongEncodingError() ? Status.Error : Status.Warning, HELP);
         }
      }

      ex = UserDBUtil.checkUserDB();
      if (ex != null)
      {
         String descr = ex.getMessage();
         return add(titles, descrs, status, help, TITLE, descr, Status.Error, HELP);
      }

      return add(titles, descrs, status, help, TITLE, null, Status.Ok, HELP);

   }

   private Status isMailSessionOk(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help)
   {
      String TITLE = "Email Configuration";
      String HELP = ApplicationContainer.INSTALLTASKS_DOCS_URL + "#InstallationTasks-Emailconfiguration";

      if (skipCheck)
      {
         return add(titles, descrs, status, help, TITLE, null, Status.Skipped, HELP);
      }

      try
      {
         // Any Throwable from the connection test becomes a Warning, so mail problems alone never
         // make the overall status Error.
         mailSender.testConnection();
      }
      catch (Throwable e)
      {
         String descr = "The mail resource was not configured and email functionality will not function correctly. Was the obvefen Mail Data Source (mail/sharedfrevvoDS) properly configured?";
         return add(titles, descrs, status, help, TITLE, descr, Status.Warning, HELP, e);
      }
      return add(titles, descrs, status, help, "SMTP Configuration", null, Status.Ok, HELP);
   }

   private Status isInsightServerOk(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help)
   {
      String TITLE = "Insight Server Configuration";
      String HELP = ApplicationContainer.INSTALLTASKS_DOCS_URL + "#InstallationTasks-ConfiguretheInsightServer";

      // This check has no skipCheck branch, so the ping runs even when the other checks report
      // Skipped; a failed ping is an Error.
      try
      {
         solrSubmissionDAO.ping();
      }
      catch (Throwable t)
      {
         String descr = "The insight server was not properly configured and the dashboard will not function correctly. Make sure the server is running and the url is correctly set.";
         return add(titles, descrs, status, help, TITLE, descr, Status.Error, HELP, t);
      }

      return add(titles, descrs, status, help, TITLE, null, Status.Ok, HELP);
   }

   private static final Status add(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help, String t, String d, Status s, String h)
   {
      return add(titles, descrs, status, help, t, d, s, h, null);
   }

   /**
    * Logs and records one row, returning s so callers can pass it straight to status. An Error is
    * always logged at error level, with the throwable when given; any other status is logged as a
    * warning only when a throwable is given, so an Ok or Skipped row without one logs nothing.
    */
   private static final Status add(List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help, String t, String d, Status s, String h, Throwable e)
   {
      String message = "Configuration warning: " + t + " - " + (d != null ? d : "<no details>");
      if (s == Status.Error)
      {
         if (e != null)
         {
            LOGGER.error(message, e);
         }
         else
         {
            LOGGER.error(message);
         }
      }
      else
      {
         if (e != null)
         {
            LOGGER.warn(message, e);
         }
      }
      add(titles, t);
      add(descrs, d);
      add(status, s.toString());
      add(help, h);

      return s;
   }

   private static final void add(List<StringValue> values, String value)
   {
      // A null list means collection is off; a null value is stored as an empty string so all four
      // lists stay aligned by index.
      if (values != null)
         values.add(StringValue.makeStringValue(value != null ? value : ""));
   }
}
