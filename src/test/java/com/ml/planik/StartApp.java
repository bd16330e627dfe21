package com.ml.planik;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.baas.tg302.R;

import example.service.AppServer;

/**
 * Starts the app in its host, Robolectric, as a launcher does: the manifest's MAIN/LAUNCHER activity with the
 * manifest's application. Prints the screen's title and visible texts and writes a screenshot to
 * target/start.png. Run alone with {@code mvn -q test -Dtest=StartApp}; where the device's time zone is in or near
 * the EU, the EULA comes first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the app's server, as a stand-in on this machine
        AppServer server = AppServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        while (true) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // a screen that hands on to another and closes (the launcher to the EULA) is followed
            if (!activity.isFinishing() || next == null) {
                texts = show(activity);
                View accept = activity.findViewById(R.id.eula_button);
                if (accept == null) {
                    break;
                }
                // the user accepts the license agreement; its screen hands on to the plan list
                accept.performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        server.stop();
        assertTrue("the launcher shows no plan", texts.size() > 0);
    }

    /** Prints the screen's title and visible texts and writes its screenshot to target/start.png. */
    private static List<String> show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
