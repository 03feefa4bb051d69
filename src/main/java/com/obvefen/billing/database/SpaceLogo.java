package com.obvefen.billing.database;

import java.io.InputStream;

/** A space's logo as stored: its file name and image. */
public class SpaceLogo {
    public String name;
    public InputStream logo;
}
