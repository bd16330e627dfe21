/*
 * Checks that a positive click on a CustomAlertDialogBuilder dialog reaches the listener with
 * BUTTON_POSITIVE but leaves the dialog showing, so only the listener decides when it closes.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.baas.tg302.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomAlertDialogBuilderTest {
    @Test
    public void positiveClickLeavesClosingToTheListener() {
        // A one-element array lets the lambda record the click, since a captured local must be
        // effectively final.
        final boolean[] clicked = {false};
        AlertDialog dialog = new CustomAlertDialogBuilder(RuntimeEnvironment.getApplication())
                .setPositiveButton(R.string.app_name, (d, which) -> clicked[0] = which == DialogInterface.BUTTON_POSITIVE)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(clicked[0]);
        assertTrue(dialog.isShowing());
    }
}
