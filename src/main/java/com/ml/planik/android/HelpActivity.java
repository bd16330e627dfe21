/*
 * Shows bundled HTML help pages in a WebView and routes link clicks itself. Bracketed markers in a
 * URL trigger actions: fetching a video id, opening settings or the shop, or playing a YouTube
 * video. mailto links open an email intent, and any other URL loads in the WebView, with its
 * #fragment stored for page scripts to read through the "Android" interface. The pricing page gets
 * feature data injected once it loads. An ad banner is created only under several conditions and
 * follows the activity's pause, resume and destroy.
 */
package com.ml.planik.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.activity.list.ApiRequest;

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
    private Context context;

    /**
     * Sends the key passed to execute, such as "tutorial", through ApiRequest and treats the
     * response text as a YouTube video id. A progress dialog covers the request, and a null result
     * shows a "no video" toast.
     */
    class HelpPageTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            try {
                return new ApiRequest(params[0], HelpActivity.this).readResponse();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismiss ProgressDialog
                progressDialog.dismiss();
            } catch (Exception x) {
            }

            if (result == null) {
                Toast.makeText(HelpActivity.this, R.string.help_novideo, Toast.LENGTH_LONG).show();
                return;
            }
            openYoutube(result);
        }

        @Override
        protected void onPreExecute() {
            // Show ProgressDialog
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.help_wait), true);
        }
    }

    private WebView webView;
    private String anchor;
    private AdBanner adBanner;

    /**
     * Returns the text after the first occurrence of pattern, or null when url is null or lacks
     * it; "a[youtube]xyz" with "[youtube]" gives "xyz".
     */
    private String substringAfter(String url, String pattern) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf(pattern);
        if (index < 0) {
            return null;
        }
        return url.substring(index + pattern.length());
    }

    /**
     * Markers are checked in this order before the mailto and YouTube cases. Every non-null URL
     * returns true, so the WebView never navigates on its own and plain pages load only through
     * the explicit loadUrl below.
     */
    private boolean handleUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.contains("[tutorial]")) {
            new HelpPageTask().execute("tutorial");
        } else if (url.contains("[capture]")) {
            new HelpPageTask().execute("capture");
        } else if (url.contains("[settings]")) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (url.contains("[shop]")) {
            ShopActivity.launch(this, FeatureManager.Feature.BASIC, -1);
        } else if (url.startsWith("mailto:")) {
            // With limit 3, "mailto:" plus an address puts the address in parts[1]; any text after
            // a second colon goes to parts[2] and is dropped.
            String[] parts = url.split(":", 3);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { parts[1] });
            try {
                startActivity(intent);
            } catch (Exception x) {
                Toast.makeText(this, R.string.help_noemail, Toast.LENGTH_LONG).show();
            }
        } else {
            String video = substringAfter(url, "[youtube]");
            if (video != null) {
                openYoutube(video);
            } else {
                // "page.html#faq" loads "page.html" with anchor "faq"; a URL with no '#' or with
                // more than one leaves anchor null.
                String[] parts = url.split("#");
                anchor = parts.length == 2 ? parts[1] : null;
                webView.loadUrl(parts[0]);
            }
        }
        return true;
    }

    /**
     * Tries the YouTube app scheme first, then the web watch URL, and shows a toast only if
     * neither can be started.
     */
    private void openYoutube(String video) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video));
            intent.putExtra("VIDEO_ID", video);
            startActivity(intent);
        } catch (Exception ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtube.com/watch?v=" + video)));
            } catch (Exception x) {
                Toast.makeText(HelpActivity.this, R.string.help_novideo, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exposed to page JavaScript as Android.getAnchor(), letting a loaded page scroll to the
     * fragment split off in handleUrl.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getAnchor() {
        return anchor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Inflating a layout that contains a WebView can throw when the WebView provider is
        // unavailable; the user is told and the activity closes.
        try {
            setContentView(R.layout.help);
        } catch (Exception ex) {
            Toast.makeText(this, "WebView component is not installed or not available. Please install it or try again later.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.help_view);

        final FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.endsWith("pricing.html")) {
                    String json = features.toJsonString();
                    if (json == null) {
                        return;
                    }

                    // The JSON is embedded in a single-quoted JavaScript string passed to the
                    // page's setPrices function, and injection is skipped when there is no JSON.
                    view.loadUrl("javascript:setPrices('" + json + "')");
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that handleUrl has dealt with the URL.
                return handleUrl(url);
            }
        });
        if(webView.getSettings() != null) {
            // JavaScript is needed for both the Android interface and the setPrices call.
            webView.getSettings().setJavaScriptEnabled(true);
        }
        webView.addJavascriptInterface(this, "Android");

        String page = getIntent().getStringExtra("page");
        if (page == null) {
            finish();
            return;
        }
        // The page extra is a path inside the help asset folder; routing it through handleUrl
        // keeps any "#anchor" in it.
        handleUrl("file:///android_asset/help/" + page);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The banner is built only when the application is enabled, no EULA is pending and the
        // stored features still show ads.
        if(((PlanikApplication)getApplication()).getEnabled() && EulaActivity.isEulaNotRequired(prefs, this) && FeatureManager.fromStore(SharedPreferencesStore.fromPreferences(prefs)).showsAds()) {
            adBanner = new AdBanner(150, this, R.id.adList, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdBanner.AdDisplayCallback() {
                @Override
                public int getDelayMs() {
                    return 1000;
                }

                @Override
                public void onAdFinished() {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adBanner != null) {
            adBanner.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adBanner != null) {
            adBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adBanner != null) {
            // Features are re-read on every resume so the banner can react to a purchase made
            // meanwhile.
            adBanner.resumeUnlessPurchased(FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)));
        }
    }
}
