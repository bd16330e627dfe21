/*
 * Builds alert dialogs whose positive button does not close the dialog by itself: the listener is
 * held back when the builder is set up and attached to the button view once the dialog is shown.
 */
package com.ml.planik.android.activity.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

class CustomAlertDialogBuilder extends AlertDialog.Builder {
    private DialogInterface.OnClickListener positiveListener;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        // Blocked because a dialog made here would lack the positive button wiring that only
        // show() adds.
        throw new UnsupportedOperationException("CustomAlertDialogBuilder.create(): use show() instead..");
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        // Passing null keeps the button visible but leaves clicks to the view listener set in
        // show().
        return super.setPositiveButton(textId, null);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.create();
        dialog.show();
        // The button is fetched after dialog.show(), so setPositiveButton must have been called
        // first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }
}
