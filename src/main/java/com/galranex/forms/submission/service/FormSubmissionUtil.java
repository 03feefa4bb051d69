/*
 * Produces SHA-1 digests of form data and uses them to sign and verify section controls and whole
 * submissions. signControl hashes a control's values together with the signer id, the sign date
 * and the attached signature image, signs that hash with the server's private key and appends a
 * SignatureSubmission to the submission. signAndLockControl rebuilds the same hash from a stored
 * SignatureSubmission, checks it with the public key and locks the control only when it matches.
 * Control values are gathered by DigestControlValuesVisitor during a tree traversal, and signature
 * images are read through getAttachedSignatureImgData and getAttachmentData, which may reload
 * content inside a transaction. Signing and verifying must feed the digest in the same order, or
 * verification fails.
 */
package com.galranex.forms.submission.service;

import com.obvefen.security.ControlSignResource;
import com.obvefen.signature.Signature;
import com.obvefen.signature.SignatureFactory;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DateTimeControl;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.instance.WhatIsBeingSigned;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class FormSubmissionUtil
{
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.submission.service.FormSubmissionUtil");
    
    /**
     * Joins the non-null elements of values, putting space between them and wrap before and after
     * each; for ["a", null, "b"] with "," and "'" it returns "'a','b'". Returns null for a null or
     * empty list, and an empty string when every element is null.
     */
    static String join(List values, String space, String wrap)
    {
        if((values == null) || (values.size() == 0))
            return null;
        
        StringBuffer sb = new StringBuffer();
        Iterator iter = values.iterator();
        // first makes the separator appear only between emitted elements, so skipped nulls never
        // leave a leading or doubled separator.
        boolean first = true;
        while(iter.hasNext())
        {
            Object o = iter.next();
            if(o != null)
            {
                if(!first)
                    sb.append(space);
                first = false;
                
                if(wrap != null)
                    sb.append(wrap);
                
                sb.append(o.toString());
                
                if(wrap != null)
                    sb.append(wrap);
            }
        }

        return sb.toString();
    }
    
    /**
     * Creates a signature (as a {@link SignatureSubmission}) and adds it to the {@link FormSubmission}.
     */
    public static void signControl(SectionControl c, FormSubmission formSubmission, boolean signatureGenerated)
    {
        //only signs an object if there is certificate data
        final Signature sig = SignatureFactory.getSignature();
        // Signing needs the private key; without it nothing is added to the submission and only a
        // warning is logged.
        if((sig != null) && (sig.getPrivateKey() != null))
        {
            SignatureSubmission ss = SubmissionFactory.eINSTANCE.createSignatureSubmission();
            // The digest is built with legacyHandling false, the same mode signAndLockControl
            // tries first. The raw signature bytes are stored Base64-encoded.
            ss.setSignature(Base64.encodeBase64String(sig.sign(sig.getPrivateKey(), 
                                                               digest(c,
                                                                      c.getSignUser(),
                                                                      c.getSignDate(),
                                                                      getAttachedSignatureImgData(c.getForm(),
                                                                                                  ControlSignResource.findSignatureAttachmentForControl(c, c.getForm())),
                                                                      false))));
            
            // The flag is only ever set to true here and is otherwise left as the factory created
            // it; signAndLockControl reads it back to pick the locking call.
            if (signatureGenerated)
                ss.setSignatureGenerated(true);
            
            ss.setSignDate(c.getSignDate());
            ss.setSignerId(c.getSignUser());
            ss.setSignerFullName(c.getSignUserFullName());
            ss.setSignatureImageUrl(c.getSignatureImageUrl());
            ss.setSignActivityId(c.getSignActivityId());
            ss.setWhatIsBeingSigned(WhatIsBeingSigned.CONTROL_LITERAL);
            ss.setWhatIsBeingSignedId(c.getType().getId());
            
            //name of signable type
            Object o = c.getBinding().getType().getNodeType();
            // A binding whose type is not a NodeType aborts with IllegalStateException after the
            // signature was computed but before it is added to the submission.
            if(!(o instanceof NodeType))
                throw new IllegalStateException("Cannot sign section: " + c.getType().getLabel() + ". Missing node type.");
            ss.setWhatIsBeingSignedName(((NodeType)o).getName());
            
            //each control is hashed separately
            formSubmission.getSignatures().add(ss);
        }
        else
        {
            LOGGER.warn("It is not possible to generate signature(s): make sure that the server has valid keys generated");
        }
    }
    
    /**
     * Verifies a stored section signature against the current state of control c and locks the
     * control when it matches. The digest is rebuilt first in the current mode and, if that does
     * not verify, in legacy mode, so signatures made in either mode are accepted. A mismatch or
     * any exception during verification marks the control as bad data and leaves it unlocked. When
     * no signature service or public key is available the method does nothing, neither flagging
     * nor locking.
     */
    public static void signAndLockControl(SignatureSubmission ss,
                                          Control c)
    {
        //only signs an object if there is certificate data
        final Signature sig = SignatureFactory.getSignature();
        if((sig != null) && (sig.getPublicKey() != null))
        {
            //each control is hashed separately
            try
            {
                if(!sig.verifySignature(sig.getPublicKey(), 
                                        Base64.decodeBase64(ss.getSignature()), 
                                        digest(c,
                                               ss.getSignerId(),
                                               ss.getSignDate(),
                                               FormSubmissionUtil.getAttachedSignatureImgData(c.getForm(),
                                                                                              ControlSignResource.findSignatureAttachmentForControl(c, c.getForm())),
                                               false)))
                {
                    // Second attempt with legacyHandling true, which hashes date-time controls by
                    // their control value and also hashes values of controls under proxy nodes.
                    if(!sig.verifySignature(sig.getPublicKey(),
                                            Base64.decodeBase64(ss.getSignature()),
                                            digest(c,
                                                   ss.getSignerId(),
                                                   ss.getSignDate(),
                                                   FormSubmissionUtil.getAttachedSignatureImgData(c.getForm(),
                                                                                                  ControlSignResource.findSignatureAttachmentForControl(c, c.getForm())),
                                                   true)))
                    {
                        LOGGER.warn("Cannot verify signature for control with type id: " + ss.getWhatIsBeingSignedId());
                        
                        //report this control as having bad data due to invalid signature
                        c.setBadData(true);
                    
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.warn("Cannot verify signature for control with type id: " + ss.getWhatIsBeingSignedId() + 
                            ". Got exception: " + e);
                
                //report this control as having bad data due to unverifiable signature
                c.setBadData(true);
                
                return;
            }
            
            // Equivalent to passing ss.isSignatureGenerated() as the last argument.
            if (!ss.isSignatureGenerated())
                FormInstanceService.signAndLockControl(c, ss, false);
            else
                FormInstanceService.signAndLockControl(c, ss, true);
        }
    }
    
    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 ("SHA" is its JCA name)
     * and returns the 20 digest bytes decoded as a String in that same default charset.
     */
    public static String digest(String value)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            return new String(md.digest(value.getBytes()));
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA is a standard JCA algorithm, so this is reached only if no installed provider
            // offers it; the checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** 
     * Outputs a 64 bit hash built from the first 8 bytes of the digest.
     */
    public static long digest(byte[] bytes)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] hashBytes = md.digest(bytes);
            long hash = 0;
            // Packs the first 8 digest bytes little-endian: the loop starts at index 7 and shifts
            // left each step, so hashBytes[0] ends in the lowest byte; bytes 01 02 03 04 05 06 07
            // 08 give 0x0807060504030201. SHA-1 yields 20 bytes, so the bound is 8.
            for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--)
            {
                // Masking with 0xFF keeps negative bytes from sign-extending and setting all
                // higher bits of the long.
                hash = hash << 8 | (hashBytes[i] & 0xFF);
            }
            return hash;
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Signs all document data and some basic metadata of the form submission.
     * 
     * @param fs the form submission to sign
     * @return the 20-byte SHA digest of the form submission
     */
    public static byte[] digest(FormSubmission fs)
    {
        if(fs == null)
            throw new IllegalArgumentException("Cannot sign NULL form submission");
        
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            
            //document data
            for(Iterator iter = fs.getDocuments().iterator(); iter.hasNext();)
            {
                // Each document blob is hashed whole and in list order, so reordering documents
                // changes the digest, and documents with no content contribute nothing. JDBC blob
                // positions start at 1.
                DocumentSubmission ds = (DocumentSubmission) iter.next();
                Blob blob = ds.getContent();
                if(blob != null)
                    md.update(blob.getBytes(1l, (int) blob.length()));
            }
            
            //submitter id
            if(fs.getSubmitterId() != null)
                md.update(fs.getSubmitterId().getBytes("utf-8"));
            
            //submission time
            md.update((fs.getSubmittedDate().getTime() + "").getBytes());
            
            // The digest covers documents, then the submitter id in UTF-8, then the submitted time
            // as decimal milliseconds in the default charset; a null submitted date throws and is
            // rethrown as RuntimeException.
            return md.digest();

        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * SimpleDateFormat holds mutable state and is not thread-safe, so each thread gets its own
     * instance. Only month, day and year are kept, in the JVM default time zone, so two sign dates
     * on the same calendar day give the same digest input.
     */
    private static final ThreadLocal<DateFormat> DIGEST_DATE = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("MM/dd/yyyy");
        }
    };
    
    /**
     * Signs the control and its submission values
     * 
     * @param c the control
     * @param signUser the id of the signer
     * @param signDate signing date
     * @param signatureImg signature image data
     * @return signature bytes
     */
    public static byte[] digest(Control c, String signUser, Date signDate, byte[] signatureImg, boolean legacyHandling)
    {
        try
        {
            // The visitor has already fed every control value into md; signer, date and image are
            // appended after them in this fixed order, which signControl and signAndLockControl
            // both rely on. A null or empty signer id adds nothing, so the two digest alike.
            MessageDigest md = DigestControlValuesVisitor.digestControl(c, legacyHandling);
            
            //signing user
            if(signUser != null && signUser.length() > 0)
                md.update(signUser.getBytes("utf-8"));
            
            //signing date
            if(signDate != null)
                md.update(DIGEST_DATE.get().format(signDate).getBytes("utf-8"));
            
            //signature image
            if(signatureImg != null)
                md.update(signatureImg);
            
            return md.digest();

        }catch(Exception e)
        {
            // Every failure, checked or not, surfaces as IllegalStateException; signAndLockControl
            // catches it and marks the control as bad data.
            throw new IllegalStateException("Cannot sign control. Got exception: " + e);
        }
    }
    
    /**
     * Visits the values of a section control
     */
    public static final class DigestControlValuesVisitor extends EVisitor<Control>
    {
        /**
         * Digest shared by the whole traversal; each visited value is appended to it in traversal
         * order.
         */
        private MessageDigest md;
        /**
         * Number of proxy-bound group controls currently entered; above zero means the visitor is
         * inside a proxy subtree.
         */
        private int proxyCounter = 0;
        private boolean legacyHandling;
        
        private DigestControlValuesVisitor(MessageDigest md, boolean legacyHandling)
        {
            this.md = md;
            this.proxyCounter = 0;
            this.legacyHandling = legacyHandling;
        }
        
        /**
         * Creates a fresh SHA-1 digest, traverses c and its nested controls with the control
         * strategy, and returns the digest unfinished so the caller can append more data before
         * completing it.
         */
        public static MessageDigest digestControl(Control c, boolean legacyDateHandling) throws NoSuchAlgorithmException
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            new ETraversor<Control>(new DigestControlValuesVisitor(md, legacyDateHandling), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(c, null);
            return md;
        }
        
        /**
         * Optimization to prohibit traversing inside proxies
         */
        public Object visitIn(GroupControl control, EVisitorContext<Control> ctx)
        {
            // Raised here and lowered in visitOut under the same condition, so entering and
            // leaving a proxy-bound group keeps the counter balanced.
            if(control.getBinding() != null)
            {
                Object n = control.getBinding().getNode();
                if((n instanceof Node) && ((Node) n).isProxy())
                    this.proxyCounter++;
            }
            return null;
        }
        
        /**
         * Optimization for proxies: do not traverse inside
         */
        public Object visitOut(GroupControl control, EVisitorContext<Control> ctx)
        {
            if(control.getBinding() != null)
            {
                Object n = control.getBinding().getNode();
                if((n instanceof Node) && ((Node) n).isProxy())
                    this.proxyCounter--;
            }
            return null;
        }
        
        /**
         * Visits the value of the control as well
         */
        public Object visitIn(Control control, EVisitorContext<Control> ctx)
        {   
            if(control.getBinding() != null)
            {
                Object n = control.getBinding().getNode();
                // && binds tighter than ||, so this holds when the control's own node is a proxy
                // or when any enclosing group is one, provided the control has a binding. In
                // current mode such values are left out of the digest; only legacy mode hashes
                // their string form.
                if((n instanceof Node) && ((Node) n).isProxy() || this.proxyCounter > 0)
                {
                	if(legacyHandling)
                	{
                		try
	                    {
	                        this.md.update(control.getValue().toString().getBytes("utf-8"));
	                    }
	                    catch (UnsupportedEncodingException e)
	                    {
	                    	this.md.update(control.getValue().toString().getBytes());
	                    }
                	}
                    return null;
                }
            }
            
            // Non-legacy date-time controls hash the raw stored strings of the bound SimpleElement
            // instead of the control's value, so the digest does not depend on how the value is
            // formatted; the bound node is cast to SimpleElement without a check.
            if(control instanceof DateTimeControl && (!legacyHandling))
            {
                if(control.getBinding() != null && control.getBinding().getNode() != null)
                {
                    List<Value> values = ((SimpleElement) control.getBinding().getNode()).getValues();
                    if(values != null)
                    {
                        try
                        {
                            for(Value value : values)
                                this.md.update(value.getValue().getBytes("utf-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            for(Value value : values)
                                this.md.update(value.getValue().getBytes());
                        }
                    }
                }   
            }else
            {
                
                try
                {
                	Object value = control.getValue();
                	
                	// Array values are joined with single spaces before hashing, so {"a","b"}
                	// hashes as "a b"; other values use toString. A null value throws
                	// NullPointerException, which is not caught here.
                	if(value.getClass().isArray())
                	{
                		Object[] values =  (Object[]) value;
                		this.md.update(StringUtil.arrayToString(values, " ").getBytes("utf-8"));
                	}
                	else
                	{
                		this.md.update(value.toString().getBytes("utf-8"));
                	}                
                }
                catch (UnsupportedEncodingException e)
                {
                    // UTF-8 support is required of every JVM, so the default-charset fallbacks in
                    // this class only satisfy the checked exception.
                    this.md.update(control.getValue().toString().getBytes());
                }
            }
            return null;
        }
    }
    
    /**
     * Get the attached signature image data (if any) of a form.
     * Use only this method when you are unsure whether the current form is a sub-form or not.
     * 
     * @param form the form to be searched
     * @param attachmentId the id of the signature attachment
     * @return signature image data (if the form has any and if such data is found). otherwise, null will be returned.
     */
    public static final byte[] getAttachedSignatureImgData(Form form, String attachmentId)
    {
        // No attachment id means no signature image, and the control digest is then built without
        // image bytes.
        if(attachmentId == null)
            return null;
        
        ConfigurationAdapter ca = ConfigurationAdapter.get(form);
        List<Attachment> attachments = null;

        // When the form belongs to a flow, attachments come from the flow's document set, so a
        // sub-form finds images stored with the flow; otherwise the form's own set is searched.
        if(ca.getFlow() != null)
            attachments = ca.getFlow().getDocumentSet().getAttachments();
        else
            attachments = form.getDocumentSet().getAttachments();
        
        Attachment attachment = null;
        // The first attachment with a matching id is used. When none matches, null is passed on,
        // and getAttachmentData logs an error and returns null.
        for(Attachment a : attachments)
        {
            if(a.getId().equals(attachmentId))
            {
                attachment = a;
                break;
            }
        }
        
        return getAttachmentData(attachment);
    }
    
    /**
     * Get the content data of an {@link Attachment}. If the attachment has not yet been persisted,
     * this will return the content data in the object.  Otherwise, the content data will be fetched
     * from the database.
     * 
     * @param attachment
     * @return the attachment's content data
     */
    public static final byte[] getAttachmentData(Attachment attachment)
    {
        // The anonymous transaction callback cannot assign to a local variable, so it writes the
        // result into this holder's field.
        class AttachmentData
        {
            byte[] data;
        }
        final AttachmentData attachmentData = new AttachmentData();
        
        try
        {
            // Transient attachments still hold their content in memory and are read directly, with
            // a fixed upper bound on the bytes requested from position 1.
            if(attachment.isTransient())
            {
                attachmentData.data = attachment.getContentData().getData().getBytes(1, 99999999);
            }
            else
            {
                final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                // Persisted content is read inside a transaction so the blob can be loaded from
                // the database.
                ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult()
                {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus status)
                    {
                        ContentData data = attachment.getContentData();
                        try
                        {
                            attachmentData.data = data.getData().getBytes(1, (int)data.getData().length());
                        }
                        catch (Exception e)
                        {
                            // If reading the current blob fails, the content is fetched again by
                            // id and installed on the attachment before reading; if the reloaded
                            // data is null the result stays null.
                            data = submissionService.getAttachmentContentById(data.getId());
                            if (data.getData() != null)
                            {
                                attachment.setContentData(data);
                                try {
                                    attachmentData.data = attachment.getContentData().getData().getBytes(1, (int)attachment.getContentData().getData().length());
                                } catch (SQLException e1) {
                                    throw new RuntimeException(e1);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e)
        {
            // Any failure is logged and the method returns whatever was read, which is null when
            // nothing was.
            LOGGER.error("Unable to get attachment data, exception thrown.", e);
        }
        return attachmentData.data;
    }
}
