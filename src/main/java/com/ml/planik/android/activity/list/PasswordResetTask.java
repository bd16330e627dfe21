/*
 * Sends a new password through an ApiRequest in the background and shows the outcome as a toast. A
 * reply of exactly "1" maps to the success message; any other reply or any exception maps to the
 * error message. showResult formats the message with the password and shows nothing if the context
 * is gone.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.baas.tg302.R;

import java.lang.ref.WeakReference;

class PasswordResetTask extends AsyncTask<String, Void, Integer> {

        private String newPassword;
        /**
         * Weak, so a pending task does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;

        PasswordResetTask(final Context context) {
            contextRef = new WeakReference<>(context);
        }

        protected Integer resetPassword(String... params) {
            // Kept so showResult can put it into the message.
            newPassword = params[0];
            try {
                ApiRequest request = new ApiRequest("email", contextRef.get());
                request.write(newPassword);
                if ("1".equals(request.readResponse())) {
                    return R.string.sync_error_auth_newpass_done;
                }
            } catch (Exception ex) {
                // ignore
            }
            return R.string.sync_error_auth_newpass_error;
        }

        protected void showResult(final Integer result) {
            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, context.getString(result, newPassword), Toast.LENGTH_LONG).show();
            }
        }

        protected Integer doInBackground(final String... params) {
            return resetPassword(params);
        }

        protected void onPostExecute(final Integer success) {
            showResult(success);
        }
    }
