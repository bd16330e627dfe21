/*
 * Sends a problem report on a background thread and shows a toast saying whether it worked.
 * params[0] is the message, params[1] the report body and params[2] a prefix; the call counts as
 * successful only when the reply is exactly "1".
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.android.PlanikApplication;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class ReportProblemTask extends AsyncTask<String, Integer, Boolean> {

    private final WeakReference<Context> contextRef;

    ReportProblemTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // If the context has already been collected, the request still runs, just without
            // provider install or error toasts.
            ApiRequest request = new ApiRequest("report", contextRef.get());
            // With params {"text","log","abc"} and versionCode 5, the message becomes "abc,V5:
            // text".
            request.write(new JSONObject()
                    .put("message", params[2] + ",V" + PlanikApplication.versionCode + ": " + params[0])
                    .put("report", params[1])
                    .toString());
            return "1".equals(request.readResponse());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Context ctx = contextRef.get();
        if(ctx != null) {
            Toast.makeText(ctx,
                    success ? R.string.list_report_ok : R.string.list_report_error,
                    Toast.LENGTH_LONG).show();
        }
    }
}
