/*
 * Decrypts an RSA-encrypted licence into a property set and exposes its terms through typed
 * getters. parse builds the cipher, using the provider set by setRSAProviderName if there is one.
 * It decrypts the bytes block by block, loads the UTF-8 text as properties and hands them to the
 * private constructor. The constructor parses the two dates once; the other getters read the
 * properties on every call. DATE_FORMAT is shared with other classes, and every use of it here
 * locks it, because SimpleDateFormat is not thread-safe.
 */
package com.obvefen.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The terms of a licence. A licence is the vendor's RSA encryption of its terms, written as
 * properties (customerName, licenseId, licenseVersion, edition, startDate, endDate, maxUsers,
 * maxNamedUsers, maxForms, maxSubmissions, maxPings, pingInterval, trial, customData); parse
 * decrypts it with the vendor's key, so without that key no licence can be read.
 */
public class LicenseHolder {
    /**
     * Callers in other classes must also synchronize on this instance before they parse or format
     * with it.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Static, so it applies to every later parse in the JVM; null selects the JCE default
     * provider.
     */
    private static String rsaProviderName = null;

    private final Properties p;
    private Date startDate;
    private Date endDate;

    public static void setRSAProviderName(String name) {
        rsaProviderName = name;
    }

    private LicenseHolder(Properties p) throws ParseException {
        this.p = p;
        synchronized (DATE_FORMAT) {
            String s = p.getProperty("startDate");
            // An absent or empty date becomes null, which isValid treats as no limit; a malformed
            // date throws ParseException out of parse.
            startDate = s != null && s.length() > 0 ? DATE_FORMAT.parse(s) : null;
            s = p.getProperty("endDate");
            endDate = s != null && s.length() > 0 ? DATE_FORMAT.parse(s) : null;
        }
    }

    /**
     * Decrypts and reads a licence.
     *
     * @throws InvalidKeyException when there is no key
     */
    public static LicenseHolder parse(Key key, byte[] license) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException,
            ParseException {
        if (key == null)
            throw new InvalidKeyException("No licence key");
        Cipher c = rsaProviderName != null ? Cipher.getInstance("RSA/ECB/PKCS1Padding", rsaProviderName)
                : Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        // The block size is the modulus length in bytes. With a 2048-bit key, (2048+7)/8 = 256, so
        // a 512-byte licence is decrypted as two 256-byte chunks and the plaintexts are
        // concatenated. A key that is not an RSAKey decrypts the whole array in one call.
        int block = key instanceof RSAKey ? (((RSAKey) key).getModulus().bitLength() + 7) / 8 : license.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Math.min keeps the last chunk inside the array. An empty array writes nothing and yields
        // an empty property set.
        for (int i = 0; i < license.length; i += block)
            out.write(c.doFinal(license, i, Math.min(block, license.length - i)));
        Properties p = new Properties();
        // The text is read through a Reader decoded as UTF-8, so non-ASCII values survive;
        // Properties.load on a stream would use ISO-8859-1.
        p.load(new StringReader(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        return new LicenseHolder(p);
    }

    private int getInt(String name) {
        String s = p.getProperty(name);
        // Absent or blank gives 0; non-numeric text throws NumberFormatException to the caller.
        return s == null || s.trim().length() == 0 ? 0 : Integer.parseInt(s.trim());
    }

    public String getCustomerName() { return p.getProperty("customerName"); }
    public String getLicenseId() { return p.getProperty("licenseId"); }
    public String getLicenseVersion() { return p.getProperty("licenseVersion"); }
    public String getEdition() { return p.getProperty("edition"); }
    public String getCustomData() { return p.getProperty("customData"); }
    public boolean isTrial() { return Boolean.parseBoolean(p.getProperty("trial")); }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public int getMaxUsers() { return getInt("maxUsers"); }
    public int getMaxNamedUsers() { return getInt("maxNamedUsers"); }
    public int getMaxForms() { return getInt("maxForms"); }
    public int getMaxSubmissions() { return getInt("maxSubmissions"); }
    public int getMaxPings() { return getInt("maxPings"); }
    /** @return milliseconds between licence server checks; 0 or less for none */
    public long getPingInterval() {
        String s = p.getProperty("pingInterval");
        return s == null || s.trim().length() == 0 ? 0 : Long.parseLong(s.trim());
    }

    /** Valid from its start date up to the end of its end date (either may be absent). */
    public boolean isValid() {
        Date now = new Date();
        if (startDate != null && now.before(startDate))
            return false;
        // The end date has no time part, so it is midnight at the start of that day in the default
        // time zone. Adding one day (86,400,000 ms) keeps a licence ending 12/31 valid until
        // midnight at the start of 01/01. A start date counts from its own midnight.
        return endDate == null || now.getTime() < endDate.getTime() + 24L * 60 * 60 * 1000;
    }

    public String toHumanReadableString() {
        String end;
        synchronized (DATE_FORMAT) {
            end = endDate != null ? DATE_FORMAT.format(endDate) : "none";
        }
        // The start date and the ping settings are not part of this text.
        return "Customer: " + getCustomerName() + "\nLicense id: " + getLicenseId()
            + "\nLicense version: " + getLicenseVersion()
            + "\nEdition: " + LicenseConstants.getEditionString(getEdition()) + " " + LicenseConstants.getVersion(getEdition())
            + "\nEnd date: " + end + "\nMax users: " + getMaxUsers() + "\nMax named users: " + getMaxNamedUsers()
            + "\nMax forms: " + getMaxForms() + "\nMax submissions: " + getMaxSubmissions()
            + "\nTrial: " + isTrial();
    }
}
