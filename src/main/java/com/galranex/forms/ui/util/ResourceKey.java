/*
 * Turns a session key and resource ID pair into an opaque, URL-safe token and back, so a GET
 * parameter can name a resource for the session it was issued to. generate encrypts
 * "sessionKey:resourceId" with AES-GCM under one process-wide key and a fresh random IV.
 * generateKey and generateAutoLoginKey wrap that result in Base64 and URL encoding, and parseKey
 * undoes both before parse decrypts and splits. The static key is either set from Base64 through
 * setSecretKey or created on first use, and tokens decode only under the key they were made with.
 */
package com.galranex.forms.ui.util;

import com.galranex.forms.web.SessionListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies a resource for GET requests by encrypting the resource ID
 * together with the session key.
 */
public class ResourceKey implements Serializable {
	public static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.ui.util.ResourceKey");

	private static final long serialVersionUID = 1L;

	public static final String ATTRIBUTE_NAME = ResourceKey.class.getName();

	/**
	 * Shared by every instance and thread; null until setSecretKey runs or getSecretKey fills it
	 * on first use.
	 */
	private static SecretKey secretKey;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String TRANSFORMATION = "AES";
	// authenticated encryption: a token changed or pieced together from others fails to decrypt
	private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * GCM takes this 12-byte IV directly, and it fills the first 12 bytes of every token.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * Tag length in bits, so 16 bytes of tag follow the encrypted text in each token.
	 */
	private static final int TAG_LENGTH = 128;
	/**
	 * Session key first, then resource ID; parse splits the decrypted text at the first colon.
	 */
	private static final String KEY_FORMAT = "{0}:{1}";

  public static final String AUTO_LOGIN_RESOURCE_ID = "auto-login-resource-id";

	/**
	 * Generate a new AES security key.
	 */
	public static final SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance(TRANSFORMATION);
		return keyGen.generateKey();
	}

	/**
	 * Generate a Base-64 encoded AES security key.
	 * 
	 * @see #generateSecretKey()
	 */
	public static final String generateSecretKeyString() throws NoSuchAlgorithmException {
		return Base64.encodeBase64String(generateSecretKey().getEncoded());
	}

	/**
	 * Set the Base-64 encoded AES key used to secure tokens.
	 */
	public static final void setSecretKey(String secretKeyBase64) {
		byte[] encoded = Base64.decodeBase64(secretKeyBase64);
		// Key length comes from the decoded bytes; init in generate and parse rejects lengths AES
		// does not accept, and that surfaces as a RuntimeException.
		secretKey = new SecretKeySpec(encoded, 0, encoded.length, TRANSFORMATION);
	}

	private static final SecretKey getSecretKey() throws NoSuchAlgorithmException {
		if (secretKey == null) {
			// With no key set, a random one is made and kept in the static field, so its tokens
			// decode only while this class still holds it.
			setSecretKey(generateSecretKeyString());
		}
		return secretKey;
	}

	/**
	 * Generate an auto-login key for the session.
	 */
  public static String generateAutoLoginKey(HttpSession session) {
		String sessionKey = SessionListener.getSessionKey(session);
		if (sessionKey == null) {
			LOG.warn("Null sessionKey for session: {}", session.getId());
		}
    // A null session key is only logged and still goes into the token; MessageFormat writes it as
    // the text "null", so parse returns the string "null", not null.
    return ResourceKey.generateAutoLoginKey(
        new ResourceKey(sessionKey, ResourceKey.AUTO_LOGIN_RESOURCE_ID));
  }

	public static String generateAutoLoginKey(ResourceKey resourceKey) {
    try {
      // Same encoding as generateKey: encrypted bytes to Base64, then URL-encoded so '+', '/' and
      // '=' survive in a query string.
      String key = URLEncoder.encode(new String(Base64.encodeBase64(ResourceKey.generate(resourceKey))), 
          "UTF8");
    	return key;
    } catch (UnsupportedEncodingException e) {
    	throw new RuntimeException(e);
    }
  }

	/**
	 * Generate a resource key from the session and resource keys.
	 */
	public static String generateKey(String sessionKey, String resourceId) {
		try {
			return URLEncoder.encode(new String(Base64.encodeBase64(generate(new ResourceKey(sessionKey,
					resourceId)))), "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // "UTF8" is always supported
		}
	}

	/**
	 * Parse a resource key string to obtain the resource object.
	 */
	public static ResourceKey parseKey(String key) {
		try {
			// Reverses generateKey: URL-decode, Base64-decode, then decrypt; a string that is not
			// a valid token surfaces as a RuntimeException from parse.
			return parse(Base64.decodeBase64(URLDecoder.decode(key, "UTF8").getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // "UTF8" is always supported
		}
	}

	/**
	 * Parse bytes of resource key.
	 */
	public static ResourceKey parse(byte[] cipherText) {
		if (cipherText == null) {
			return null;
		}
		try {
			Cipher desCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			// the random IV the token starts with
			desCipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_LENGTH, cipherText, 0, IV_LENGTH));
			// Decrypt the text
			byte[] clearText = desCipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);

			// Limit 2 splits only at the first colon, so a resource ID such as "a:b" stays whole;
			// text with no colon leaves the resource ID null.
			String[] parts = new String(clearText, Charset.forName("UTF-8")).split(":", 2);
			String document = null;
			String resource = null;
			if (parts.length > 0) {
				document = parts[0];
			}
			if (parts.length > 1) {
				resource = parts[1];
			}
			return new ResourceKey(document, resource);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generate bytes that uniquely represent a ResourceKey.
	 */
	public static byte[] generate(ResourceKey key) {
		if (key == null) {
			return null;
		}
		try {
			Cipher desCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each call makes the same pair encrypt to a different token each time,
			// and GCM must not reuse an IV under one key.
			RANDOM.nextBytes(iv);
			desCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_LENGTH, iv));
			String clearText = MessageFormat.format(KEY_FORMAT, key
					.getSessionKey(), key.getResourceId());

			byte[] encrypted = desCipher.doFinal(clearText.getBytes("UTF8"));
			// Token layout is IV then ciphertext with tag: for "abc:42" (6 bytes) the ciphertext
			// is 6+16=22 bytes and the token 12+22=34 bytes, 48 Base64 characters. copyOf keeps
			// the IV and widens the array for the arraycopy.
			byte[] token = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, token, IV_LENGTH, encrypted.length);
			return token;
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e); // should never happen
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e); // should never happen
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e); // should never happen
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e); // should never happen
		} catch (BadPaddingException e) {
			throw new RuntimeException(e); // should never happen
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // "UTF8" is always supported
		}
	}

	private String sessionKey; // the secure session key
	private String resourceId; // the application resource ID

	public ResourceKey(String sessionKey, String resourceId) {
		this.sessionKey = sessionKey;
		this.resourceId = resourceId;
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

	public String getResourceId() {
		return this.resourceId;
	}

	public int hashCode() {
		// Null fields appear as "null" in the concatenation, so two keys that equals matches,
		// nulls included, hash alike.
		return ("" + sessionKey + resourceId).hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof ResourceKey) {
			ResourceKey other = (ResourceKey) obj;
			// Catches two nulls or the same string objects at once; the next check compares by
			// value and handles a null on either side.
			if (this.resourceId == other.resourceId && this.sessionKey == other.sessionKey) {
				return true;
			}
			if ((this.resourceId == null ? other.resourceId == null : this.resourceId.equals(other.resourceId))
					&& (this.sessionKey == null ? other.sessionKey == null : this.sessionKey.equals(other.sessionKey))) {
						return true;
			}
		}
		return false;
	}

	public String toString() {
		// Writes the session key out as it is, so logging this value shows it.
		return super.toString() + " [" + getSessionKey() + ":" + getResourceId() + "]";
	}
}
