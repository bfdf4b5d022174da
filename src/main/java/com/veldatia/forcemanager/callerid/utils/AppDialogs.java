/*
 * Builds and immediately shows a two-button confirmation dialog in the DialogBaseMaterial style,
 * wiring the caller's confirm and cancel listeners to the given button labels.
 */
package com.veldatia.forcemanager.callerid.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.veldatia.forcemanager.callerid.R;

public class AppDialogs {

    public static void confirmAlertDialog(Context ctx, String title, String message, boolean cancelable,
                                          DialogInterface.OnClickListener confirmClicked, DialogInterface.OnClickListener cancelClicked,
                                          String confirmText, String cancelText) {

        // TextUtils.isEmpty treats null and "" alike, so a null message becomes an empty one.
        message = TextUtils.isEmpty(message) ? "" : message;

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx, R.style.DialogBaseMaterial);

        // With no title, the builder shows no title area at all.
        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }

        alert.setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(confirmText, confirmClicked)
                .setNegativeButton(cancelText, cancelClicked)
                .show();
    }

}
