/*
 * Builds and sends MIME mail through a Spring JavaMailSenderImpl, with optional FreeMarker
 * rendering of message bodies. The constructor records which environment properties sit under the
 * header prefix, and sets UTF-8 as the sender's default encoding when it has none. Callers either
 * fill a MessageBuilder from createMessageBuilder and pass it to send, or call sendEmail with
 * delimited address strings, which builds, fills and sends in one step. send supplies a missing
 * From address and stamps the configured headers before delivery. MessageBuilder validates
 * addresses and turns address failures into ParseException naming the rejected value.
 */
package com.obvefen.service;

import com.obvefen.config.ConfigUtil;
import com.obvefen.util.MimeUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

public class MailService  {

	/** Prefix for configuring mail headers */
	public static final String MAIL_HEADER_PREFIX = "obvefen.mail.header.";
	/** Property for from email */
	public static final String MAIL_FROM_EMAIL   = "obvefen.mail.from.email";
	/** Property for debug */
	public static final String MAIL_DEBUG        = "obvefen.mail.debug";
	/** Property for the bounce email address */
	public static final String MAIL_BOUNCE       = "obvefen.mail.bounce.email";

	/**
	 * The logger is looked up by an explicit name string rather than by class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.service.MailService");

	@Autowired
	private ConfigurableEnvironment environment;

	/**
	 * The email address from which to send emails.
	 */
	@Value("${obvefen.mail.from.email:noreply@localhost}")
	private String fromAddress;

	private String defaultFromAddress = "noreply@localhost";

	// Configurable mail headers
	private Set<String> headerNames;

	/**
	 * Both creates every MimeMessage handed to a MessageBuilder and delivers it in send, so
	 * builders from this service always match this sender's session and encoding.
	 */
	JavaMailSenderImpl mailSender;

	@Autowired
	Configuration freemarker;

	/**
	 * mailSender must be non-null because its encoding is read here. With a null env, headerNames
	 * stays null and getHeaders returns an empty map. Only header names are captured now; their
	 * values are read from the environment on each send.
	 */
	public MailService (ConfigurableEnvironment env, JavaMailSenderImpl mailSender){
		this.environment = env;
		this.mailSender = mailSender;
		if(env != null){
			Properties props = ConfigUtil.environmentPropertiesStartingWith(env, MAIL_HEADER_PREFIX);
			headerNames = props.stringPropertyNames();
		}
		// An encoding already set on the sender is kept; UTF-8 is applied only when it has none.
		if (mailSender.getDefaultEncoding() == null) {
			mailSender.setDefaultEncoding(StandardCharsets.UTF_8.name());
		}
	}

	public String getFromAddress() {
		return ((fromAddress == null) || (fromAddress.length() == 0)) ? defaultFromAddress : fromAddress;
	}

	/**
	 * Builds a non-multipart message, which cannot take attachments; use the boolean overload with
	 * true for those.
	 */
	public MessageBuilder createMessageBuilder() {
		return new MessageBuilder(mailSender.createMimeMessage());
	}

	public MessageBuilder createMessageBuilder(boolean multipart) throws MessagingException {
		return new MessageBuilder(mailSender.createMimeMessage(), multipart);
	}

	/**
	 * Add the default from address if missing and the configured headers, then send
	 */
	public void send(MessageBuilder helper)  throws MessagingException {
		// The default sender is filled in only when the builder has no From, so an address the
		// caller set is kept.
		MimeMessage msg = helper.getMimeMessage();
		if ((msg.getFrom() == null) || (msg.getFrom().length == 0)) {
			// set the from address
			helper.setFrom(getFromAddress());
		}
		// Configured headers are applied last with setHeader, so they replace any header of the
		// same name already on the message.
		for (Map.Entry<String, String> header : getHeaders().entrySet()) {
			msg.setHeader(header.getKey(), header.getValue());
		}
		mailSender.send(msg);
	}

    /**
     * Convenience form with no Reply-To; it delegates with a null replyTo.
     */
    public void sendEmail(String from, // may be null
                          String to,
                          String cc,  // may be null
                          String bcc, // may be null
                          String subject,
                          String message,
                          DataSource... attachments)  {
        sendEmail(from, null, to, cc, bcc, subject, message, attachments);
    }

	/**
	 * Send an email, optionally with attachments
	 */
	public void sendEmail(String from,
			//If specified, will be set as Reply To of generated email
				String replyTo,
				String tos,
				String ccs,
				String bccs,
				String subject,
				String message,
				DataSource... attachments ) {


        // A null or empty from becomes the configured or default sender.
        if(from == null || from.length() == 0) {
            from = getFromAddress();
        }

		if (from == null ) {
			throw new IllegalArgumentException("Sending email requires a from email address");
		}

		// Only null is rejected here; an empty string passes and adds no recipients.
		if (tos == null ) {
			throw new IllegalArgumentException("Sending email requires a to email address");
		}

		try {
			// Multipart is chosen whenever the attachments array has at least one element, even if
			// every element is null.
			MailService.MessageBuilder helper = createMessageBuilder(attachments != null && attachments.length > 0);

			if ((tos != null) && (tos.length() > 0)) {
				for( String to : parseEmails(tos)){
					if( to != null) {
						to = to.trim();
						if(to.length() != 0){
							helper.addTo( to );
						}
					}
				}
			}

			// From is always set here, so the default-sender step in send does not apply on this
			// path.
			if (from != null && from.length() > 0){
				helper.setFrom( from );
			}

			if ((ccs != null) && (ccs.length() > 0)) {
				for( String cc : parseEmails(ccs )){
					cc = cc.trim();
					if(cc.length() != 0){
						helper.addCc( cc );
					}
				}
			}

			if ((bccs != null) && (bccs.length() > 0)) {
				for( String bcc : parseEmails(bccs )){
					bcc = bcc.trim();
					if(bcc.length() != 0){
						helper.addBcc( bcc );
					}
				}
			}

			// Only the first non-blank entry becomes Reply-To: for "  ;a@x;b@y" the blank piece is
			// skipped, a@x is set, and the loop stops.
			if ((replyTo != null) && (replyTo.length() > 0)) {
            	for(String emailAddr : parseEmails(replyTo)) {
					emailAddr = emailAddr.trim();
					if(emailAddr.length() != 0){
						helper.setReplyTo(emailAddr);
						break;
					}
                }
        	}

			if (subject != null ) {
				helper.setSubject( subject );
			}

			// Null attachments are skipped. The attachment name is taken from the content type's
			// filename parameter through MimeUtil, with the data source's own name also passed in.
			if (attachments != null ) {
				for( DataSource attachment : attachments ) {
					if( attachment != null ) {
						String name = attachment.getName();
						String filename = MimeUtil.getContentTypeParameter(attachment.getContentType(), "filename", name);
						helper.addAttachment( filename, attachment );
					}
				}
			}

			// The body is always marked as HTML; a null or empty message leaves no text part set.
			if( (message != null) && (message.length() > 0) ) {
				helper.setText(message, true);
			}
			send(helper);
		    LOGGER.info("Email sent to " + tos +
                    ", cc'ed to " +   ccs +
                    " bcc'ed to " + bccs +
                    ": "  + subject   );
		} catch (MessagingException  e) {
			// The checked MessagingException is logged and rethrown unchecked. Its text is the
			// exception's message, or else the cause's message, or else a fixed note that there
			// was no root cause.
			LOGGER.error("Could not send email, exception.", e);
			throw new IllegalArgumentException("Could not send email: " + (e.getMessage() != null ? e.getMessage(): 
					": " + (e.getCause() != null ? e.getCause().getMessage(): "No root cause exception." )), e);
		}
	}

	/**
	 * Generate email content using freemarker template
	 */
	public String generateContent(Template template, Map<String, Object> model) throws IOException, TemplateException {
		// Returns the rendered template as one string; template or I/O failures propagate to the
		// caller.
		StringBuffer content = new StringBuffer();
		content.append(FreeMarkerTemplateUtils.processTemplateIntoString(template, model));
		return content.toString();
	}


	/**
	 * Each header name is the property name with the prefix removed; for example
	 * "obvefen.mail.header.X-Priority" becomes "X-Priority". Properties with empty values are
	 * skipped.
	 */
	protected Map<String,String> getHeaders() {
		// An empty map is returned when env was null at construction or no prefixed properties
		// existed.
		if( (headerNames == null) || (headerNames.size() == 0)){
			return Collections.emptyMap();
		}
		Map<String, String> headers = new HashMap<String, String>();
		for(String name : headerNames) {
			// Values are read at call time, so changed values are picked up, but names added after
			// construction are not. Empty values are dropped.
			String value = environment.getProperty(name);
			if((value != null) && (value.length() > 0)){
				// replace removes every occurrence of the prefix text, not only a leading one.
				name = name.replace(MAIL_HEADER_PREFIX, "");
				headers.put(name, value);
			}
		}
		return headers;
	}

	/** Splits email addresses from a &#59; or &#44; delimited string
	 *
	 * @param emails string delimited by &#59; or &#44;
	 * @return array of strings, potentially zero length but never &#123;@code null&#125;.
	 */
	public static String[] parseEmails(String emails) {
		// Null or empty input gives an empty array, so callers can loop without a null check.
		if(emails == null || emails.length() == 0) {
			return new String[0];
		}
		// A run of delimiters counts as one split, so "a,;b" gives ["a","b"]. A leading delimiter
		// gives an empty first element (",a" gives ["","a"]), and whitespace is kept, so callers
		// trim and skip blanks.
		return emails.split("[,;]+");
	}

	/**
	 * A non-static inner class, so each builder belongs to a MailService instance. Every
	 * constructor turns on address validation, so bad addresses fail when they are set instead of
	 * at send time.
	 */
	public class MessageBuilder extends MimeMessageHelper {

		public MessageBuilder (MimeMessage mimeMessage, boolean multipart) throws MessagingException{
			super(mimeMessage, multipart);
			setValidateAddresses(true);
		}

		public MessageBuilder (MimeMessage mimeMessage, int multipartMode) throws MessagingException{
			super(mimeMessage, multipartMode);
			setValidateAddresses(true);
		}

		public MessageBuilder(MimeMessage mimeMessage){
			super(mimeMessage);
			setValidateAddresses(true);
		}

		/**
		 * Wraps the single address in an array so it goes through the same error handling as the
		 * array form.
		 */
		public void setTo(InternetAddress to) throws MessagingException {
			setTo(new InternetAddress[] {to});
		}

		/**
		 * AddressException is caught first. An AddressException wrapped as the cause of a
		 * MessagingException is also converted to ParseException; any other MessagingException is
		 * rethrown unchanged.
		 */
		public void setTo(InternetAddress[] to) throws MessagingException {
			try {
				super.setTo(to);
			} catch(javax.mail.internet.AddressException e) {
				throw new ParseException("Ignoring invalid TO email address '" + to + "': " + e.getMessage());
			} catch (MessagingException e) {
				if(e.getCause() instanceof AddressException) {
					throw new ParseException("Ignoring invalid TO email address '" + to + "': " + e.getCause().getMessage());
				}
				throw e;
			}
		}

		@Override
		public void setFrom(InternetAddress from) throws MessagingException {
			try {
				super.setFrom(from);
			} catch(javax.mail.internet.AddressException e) {
				throw new ParseException("Ignoring invalid FROM email address '" + from + "': " + e.getMessage());
			} catch (MessagingException e) {
				if(e.getCause() instanceof AddressException) {
					throw new ParseException("Ignoring invalid FROM email address '" + from + "': " + e.getCause().getMessage());
				}
				throw e;
			}
		}

        @Override
        public void setReplyTo(InternetAddress replyTo) throws MessagingException {
            try {
                super.setReplyTo(replyTo);
            } catch(javax.mail.internet.AddressException e) {
                throw new ParseException("Ignoring invalid FROM email address '" + replyTo + "': " + e.getMessage());
            } catch (MessagingException e) {
                if(e.getCause() instanceof AddressException) {
                    throw new ParseException("Ignoring invalid FROM email address '" + replyTo + "': " + e.getCause().getMessage());
                }
                throw e;
            }
        }

		public void setCc(InternetAddress cc) throws MessagingException {
			setCc(new InternetAddress[] { cc });
		}


		/**
		 * Same conversion of address failures for CC recipients.
		 */
		public void setCc(InternetAddress[] cc) throws MessagingException {
			try {
				super.setCc(cc);
			} catch(javax.mail.internet.AddressException e) {
				throw new ParseException("Ignoring invalid CC email address '" + cc + "': " + e.getMessage());
			} catch (MessagingException e) {
				if(e.getCause() instanceof AddressException) {
					throw new ParseException("Ignoring invalid CC email address '" + cc + "': " + e.getCause().getMessage());
				}
				throw e;
			}
		}

		public void setBcc(InternetAddress bcc) throws MessagingException {
			setBcc(new InternetAddress[] { bcc });
		}


		/**
		 * Takes raw strings, which the parent class parses into addresses; parse failures are
		 * converted the same way as for the other recipient fields.
		 */
		public void setBcc(String[] bcc) throws MessagingException {
			try {
				super.setBcc(bcc);
			} catch(javax.mail.internet.AddressException e) {
				throw new ParseException("Ignoring invalid BCC email address '" + bcc + "': " + e.getMessage());
			} catch (MessagingException e) {
				if(e.getCause() instanceof AddressException) {
					throw new ParseException("Ignoring invalid BCC email address '" + bcc + "': " + e.getCause().getMessage());
				}
				throw e;
			}
		}

		/**
		 * Shorthand for setting the body as HTML text.
		 */
		public void setHtml(String html) throws MessagingException {
			super.setText(html, true);
		}


	}
}
