/*
 * Checks the editor's print path from start to finish. A plan with one square room is stored in
 * the plan database, the editor activity opens on that plan's id, and the toolbar's print command
 * is clicked. The Spooler shadow replaces PrintManager.print and only captures the adapter, so the
 * test itself calls onStart, onLayout and onWrite in the order a spooler does. The written file is
 * then read back and checked for its PDF header and trailer, exactly one page object and the
 * room's filled floor path.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintCallbacks;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.baas.tg302.R;
import com.ml.planik.TestPlans;
import com.ml.planik.android.AndroidPreferences;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.model.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's toolbar print: the adapter that the editor hands to the print manager is driven as the print
 * spooler drives it, and writes the plan as one PDF page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1000dp", shadows = PrintTest.Spooler.class)
public class PrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The print spooler: keeps the adapter that it is handed. */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Static and set only by print, so it holds the adapter from the latest print call, shared
         * across tests in this class.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No print job is created; keeping the adapter is all this shadow does.
            return null;
        }
    }

    @Test
    public void printIsOnePageOfThePlan() throws Exception {
        TestApp.prepareEditor();
        Model plan = new Model(new AndroidPreferences(RuntimeEnvironment.getApplication()));
        TestPlans.addSquare(plan.getCurrentLevel(), 0, 0, 20);
        PlanDatabase store = PlanDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The id returned by addPlan is what the editor is opened with, as its projectId extra.
        long id = store.open().addPlan(plan);
        store.endSession();
        PlanMieszkaniaActivity editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class,
                new Intent().putExtra("projectId", id)).setup().get();
        // Runs the work that was posted to the main looper during setup, before the toolbar is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        TestApp.clickToolbar(editor, R.string.command_print);

        PrintDocumentAdapter adapter = Spooler.adapter;
        adapter.onStart();
        PrintCallbacks.Layout layout = new PrintCallbacks.Layout();
        // The layout asks for an ISO A4 page with no margins; the old attributes and the extras
        // bundle are both passed as null.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(), layout, null);
        assertEquals(1, layout.info.getPageCount());
        File file = folder.newFile("print.pdf");
        PrintCallbacks.Write write = new PrintCallbacks.Write();
        adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(), write);
        assertNull(write.error);
        assertEquals(1, write.pages.length);

        // ISO-8859-1 maps each byte to exactly one char, so the binary streams in the PDF do not
        // disturb the string checks below.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4\n"));
        assertTrue(pdf.endsWith("%%EOF\n"));
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one is the
        // number of matches; for example, one match gives two pieces and a count of 1. The \b
        // keeps "/Type /Pages" from being counted.
        assertEquals(1, pdf.split("/Type /Page\\b", -1).length - 1);
        // the room's floor is filled in the page's content
        assertTrue(pdf, pdf.contains("0 0 m 0 400 l 400 400 l 400 0 l h f"));
    }
}
