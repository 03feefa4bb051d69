package com.galranex.forms.ui.mvc;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.health.DefaultTenantHealthIndicator;
import com.obvefen.health.HealthService;
import com.obvefen.health.Utf8SchemaHealthIndicator;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ConfigurationResource.Status;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.DataSourceHealthIndicator;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.MailHealthIndicator;
import org.springframework.boot.bind.PropertySourcesBinder;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Checks configuration information required for the application to run.
 */

@Controller
@RequestMapping(value = {"/checkconfig" })
public class CheckConfigController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger("com.galranex.forms.ui.mvc.CheckConfigController");

	// Turns off all checks. Defaults to false, i.e. the database schema is checked.
    @Value("${obvefen.config.skipcheck:false}")
    private boolean skipCheck = false;

    // When false, the UTF-8 check of the user database is skipped, but the basic database check
    // still runs.
    @Value("${obvefen.db.check.encoding:true}")
    private boolean checkEncoding = true;

    // Only read when checkEncoding is true. A failed UTF-8 check is reported as Error when this is
    // true and as Warning otherwise.
    @Value("${obvefen.db.encoding.error:true}")
    private boolean wrongEncodingError = true;
    
    @Autowired
    HealthService healthService;

    private final PropertySourcesBinder propertiesBinder;

	/**
	 * Creates the check configuration resource.
	 */
	@Autowired
	public CheckConfigController(ConfigurableEnvironment env) {
		propertiesBinder = new PropertySourcesBinder(env);
	}
    
    // Runs the database checks for the data source indicator and always forwards to the same
    // stylesheet view, which gets the rows of the failed checks. Any exception thrown by an
    // indicator ends the loop early, and the view is still returned.
    @RequestMapping(method = { RequestMethod.GET })
    public String check(HttpServletRequest request) {
        List<StringValue> titles = new ArrayList<StringValue>();
        List<StringValue> descrs = new ArrayList<StringValue>();
        List<StringValue> status = new ArrayList<StringValue>();
        List<StringValue> help = new ArrayList<StringValue>();

        try {
            for (HealthIndicator hi : healthService.getIndicators()) {
                hi.health();
                if (hi instanceof DataSourceHealthIndicator) {

                    String TITLE = "Database schema";
                    String HELP = ApplicationContainer.DBSETUP_DOCS_URL;

                    // When skipping, one Skipped row is recorded and neither database check runs.
                    if (skipCheck) {
                        add(titles, descrs, status, help, TITLE, null, Status.Skipped, HELP);
                        continue;
                    }

                    Exception ex = null;
                    // A failed encoding check does not stop the basic check below, so the database
                    // title can be recorded twice, once per failed check.
                    if (checkEncoding) {
                        ex = UserDBUtil.checkUserDBUtf8();
                        if (ex != null) {
                            String descr = ex.getMessage();
                            add(titles, descrs, status, help, TITLE, descr, wrongEncodingError ? Status.Error : Status.Warning, HELP);
                        }
                    }
                    ex = UserDBUtil.checkUserDB();
                    if (ex != null) {
                        String descr = ex.getMessage();
                        add(titles, descrs, status, help, TITLE, descr, Status.Error, HELP);
                    }

                    continue;
                }
                
                if (hi instanceof MailHealthIndicator) {
                } else if (hi instanceof Utf8SchemaHealthIndicator) {
                } else if (hi instanceof DefaultTenantHealthIndicator) {
                } else {
                }
            }
        } catch (Exception e) {
            add(titles, descrs, status, help, "Configuration check", e.getMessage(), Status.Error, null, e);
        }

        request.setAttribute("titles", new ListIterator(titles));
        request.setAttribute("descrs", new ListIterator(descrs));
        request.setAttribute("status", new ListIterator(status));
        request.setAttribute("help", new ListIterator(help));
        return "forward:/WEB-INF/xsl/app/checkConfig.xsl";
    }
    // Same as the full overload, with no throwable to log.
    private static final Status add (List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help,
            String t, String d, Status s, String h) {
        return add(titles, descrs, status, help, t, d, s, h, null);
    }
    // Logs at error level for Status.Error and at warn level for every other status, with a
    // missing description shown as "<no details>". It then appends one entry to each of the four
    // lists so that they stay index-aligned, and returns s unchanged.
    private static final Status add (List<StringValue> titles, List<StringValue> descrs, List<StringValue> status, List<StringValue> help,
            String t, String d, Status s, String h, Throwable e) {
        String message = "Configuration warning: " + t + " - " + (d != null ? d : "<no details>");
        if (s == Status.Error) {
            if (e != null) {
                LOGGER.error(message, e);
            } else {
                LOGGER.error(message);
            }
        } else {
            if (e != null) {
                LOGGER.warn(message, e);
            } else {
                LOGGER.warn(message);
            }
        }
        add(titles, t);
        add(descrs, d);
        add(status, s.toString());
        add(help, h);
        return s;
    }
    // A null list is ignored. A null value is stored as an empty string so the entry still takes
    // its slot.
    private static final void add(List<StringValue> values, String value) {
        if (values != null) {
            values.add(StringValue.makeStringValue(value != null ? value : ""));
        }
    }
}
