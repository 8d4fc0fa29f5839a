/*
 * The constructor sets the title, message, cancelability and both buttons, so the caller only
 * needs to call show(). Each button forwards its click to the listener, and the dialog then
 * closes, as AlertDialog buttons do by default.
 */
package com.galbeto.jalebi.model;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialog builder whose two buttons call the given interface
 */

public class MyAlertDialog extends AlertDialog.Builder {

    /**
     * When cancellable is false, the back key and taps outside the dialog do not close it, so the
     * user must press a button.
     */
    public MyAlertDialog(Context context, String title, String message, String positive, String negative,
                         boolean cancellable, final AlertDialogInterface listener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(cancellable);
        setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveClick();
            }
        });
        setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
            }
        });
    }
}
