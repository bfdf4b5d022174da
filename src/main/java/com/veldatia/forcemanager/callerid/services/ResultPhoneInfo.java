/*
 * Lookup result type; isEmpty always returns false.
 */
package com.veldatia.forcemanager.callerid.services;

public class ResultPhoneInfo {
    public boolean isEmpty() {
        return false;
    }
}
