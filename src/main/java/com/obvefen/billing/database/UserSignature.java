package com.obvefen.billing.database;

import java.io.InputStream;

/** A user's signature image as stored. */
public class UserSignature {
    public InputStream signature;
    public String contentType;
}
