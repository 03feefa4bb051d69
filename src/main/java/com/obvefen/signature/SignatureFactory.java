package com.obvefen.signature;

/**
 * Holds the application's {@link Signature}: an instance of the class set with
 * {@link #setSignatureClassName(String)} (obvefen.signature.class), by default
 * {@link DefaultSignature}, created on the first {@link #getSignature()}.
 */
public class SignatureFactory {

    private static String signatureClassName = DefaultSignature.class.getName();

    private static Signature signature;

    /**
     * Sets the implementation class; the next getSignature creates an instance of it.
     */
    public static synchronized void setSignatureClassName(String className) {
        if (className == null || className.trim().isEmpty()) {
            className = DefaultSignature.class.getName();
        }
        if (!className.equals(signatureClassName)) {
            signatureClassName = className.trim();
            signature = null;
        }
    }

    public static synchronized Signature getSignature() {
        if (signature == null) {
            try {
                Class<?> c = Class.forName(signatureClassName, true, SignatureFactory.class.getClassLoader());
                signature = (Signature) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create signature class " + signatureClassName, e);
            }
        }
        return signature;
    }
}
