/*
 * Decides whether to show the rating panel on the list screen and wires its two buttons. It stays
 * hidden for good once rated or closed. It also stays hidden for the first ten calls, which only
 * raise a counter in preferences, and while fewer than three active plans exist.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;

public class RatePanel {

    public static void show(final Activity activity, final SharedPreferences prefs, final PlanDatabase store) {
        // panel already rated or dismissed
        if (prefs.getBoolean("plan_rated", false)) {
            return;
        }
        int ratePanelDisplay = prefs.getInt("ratePanelDisplay", 0);
        // Calls that see 0 to 9 bump the counter and return; the eleventh sees 10 and goes on,
        // after which the counter stays at 10.
        if (ratePanelDisplay < 10) {
            SharedPreferences.Editor e = prefs.edit();
            ratePanelDisplay += 1;
            e.putInt("ratePanelDisplay", ratePanelDisplay);
            e.apply();
            return;
        }
        int numPlans = store.open().countActivePlans();
        store.endSession();
        if (numPlans < 3) {
            return;
        }
        activity.findViewById(R.id.list_rate_panel).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before launching, so the panel stays gone even if opening the store
                // fails.
                dismissRatePanel(activity, prefs);
                try {
                    // Opens this package's store page; any failure, such as no app handling market
                    // links, gives a short toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(activity, R.string.list_rate_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        activity.findViewById(R.id.list_rate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissRatePanel(activity, prefs);
            }
        });
    }

    /**
     * Hides the panel and sets plan_rated, which the first check in show() reads, so the panel
     * never returns.
     */
    private static void dismissRatePanel(final Activity activity, final SharedPreferences prefs) {
        activity.findViewById(R.id.list_rate_panel).setVisibility(View.GONE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("plan_rated", true);
        e.apply();
    }

}
