package com.obvefen.billing.database;

/** A space's logo as stored. */
public class SpaceLogo {
    public String name;
    public byte[] logo;
}
