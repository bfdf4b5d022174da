/*
 * Shared integer constants under user, company, contact and phone-number names.
 */
package com.veldatia.forcemanager.callerid.services;

public class ForceManagerEntityManager {
    public static final int ID_USERS = 12;
    public static final int PHONE_NUMBER = 42;
    public static final int ID_COMPANY = 1;
    public static final int ID_CONTACTS = 2;

}
