/*
 * Holds the number being looked up and connects the floating view to IntentManager. getInfo takes
 * the number from the intent, requests its info and reports whether a request went out. The detail
 * openers pass ids through unchanged.
 */
package com.veldatia.forcemanager.callerid.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.veldatia.forcemanager.callerid.utils.IntentManager;

public class PresenterFloatingView {

    /**
     * Set by getInfo and reset to "" by clear, so a cleared presenter matches no incoming number.
     */
    private String number;

    private FloatingCallViewServiceView view;

    public PresenterFloatingView(FloatingCallViewServiceView view) {
        this.view = view;
    }

    public void openContactDetail(Context baseContext, long id) {
        IntentManager.openContactDetail(baseContext, id);
    }

    public void openCompanyDetail(Context baseContext, long id) {
        IntentManager.openCompanyDetail(baseContext, id);
    }

    public enum Type {
        CONTACT, USER, COMPANY
    }

    public void clear() {
        number = "";
    }

    /**
     * A null intent keeps the previous number, so it is looked up again. A missing or empty number
     * hides the view and returns false.
     */
    public boolean getInfo(@Nullable Intent intent, Context baseContext) {
        if (intent != null) {
            number = intent.getStringExtra("incoming_number");
        }
        if (TextUtils.isEmpty(number)) {
            view.hide();
            return false;
        } else {
            IntentManager.getInfo(baseContext, number);
            return true;
        }
    }

    public String getNumber() {
        return number;
    }
}
