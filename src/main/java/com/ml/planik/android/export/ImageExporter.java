/*
 * Renders the current level into a PNG or JPEG bitmap and compresses it into the stream. The size
 * comes either as a single digit that indexes the sizes table or as a pixel width, optionally
 * followed by x and a height. For an indexed size, export tries each table entry from that index
 * toward smaller ones until a render succeeds. exportTile sets success on a finished render, and
 * failed stays set once any attempt throws, so the caller can warn about a reduced size.
 */
package com.ml.planik.android.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ml.planik.Selectable;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.android.export.ExportHelper.ExportFormat;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Component;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;

import java.io.OutputStream;

/**
 * Exporter for PNG and JPEG images.
 */
public class ImageExporter extends PlanExporter {
    private final ExportFormat format;
    private final int sizeIndex;
    private final int width;
    /**
     * Long-side pixel sizes, largest first; index 1 is 1600.
     */
    private final static int[] sizes = new int[] { 2048, 1600, 1024, 800, 640, 320 };
    private int height;
    private boolean failed;

    /**
     * Catching Throwable also covers an OutOfMemoryError from allocating a large bitmap, so the
     * caller can fall back to the next smaller size.
     */
    private boolean exportTile(int tileWidth, int tileHeight, CompressFormat compressFormat2, int quality2) {
        try {
            exportBitmap(tileWidth, tileHeight, compressFormat2, quality2, null, false);

            plan.getCurrentLevel().reset();
            success = true;
            return true;
        } catch (Throwable e) {
            failed = true;
            return false;
        }
    }
    
    public ImageExporter(Context context, OutputStream stream, Model plan, Selectable selectable, ExportFormat format, DisplayMode settings, String size) {
        super(context, stream, plan, selectable, settings);
        this.format = format;
        // A single digit such as 2 selects sizes[2], 1024. Anything else is parsed as a width,
        // optionally followed by x and a height, so 800x600 gives both values and 800 leaves the
        // height to come from the aspect ratio.
        this.sizeIndex = size.length() == 1 && Character.isDigit(size.charAt(0)) ? Integer.valueOf(size) : -1;

        if (sizeIndex >= 0) {
            width = height = 0;
        } else {
            String[] wxh = size.split("x");
            width = Integer.valueOf(wxh[0]);
            this.height = wxh.length > 1 ? Integer.valueOf(wxh[1]) : 0;
        }
    }
    
    @Override
    PlanExporter export() {
        final boolean landscape = view.getWidth() > view.getHeight();
        // Cleared here because the base class starts success as true; only a successful tile sets
        // it.
        failed = success = false;
        
        final CompressFormat compressFormat = (format == ExportFormat.IMAGE_JPEG ? CompressFormat.JPEG : CompressFormat.PNG);
        final int quality = format == ExportFormat.IMAGE_JPEG ? 85 : 100;

        if (sizeIndex >= 0) {
            double aspectRatio = view.isEmpty() ? 1 : view.inflateIfDegenerate().getAspectRatio();
            // Try the sizes from the chosen one downwards until one can be rendered
            for (int index = sizeIndex; index < sizes.length; index++) {
                // The long side gets the table size: landscape with aspect ratio 2 at index 1
                // gives 1600 by 800, and portrait with ratio 0.5 at index 2 gives 512 by 1024. An
                // index of 6 or more tries nothing and leaves success false.
                int targetWidth = landscape ? sizes[index] : (int) (sizes[index] * aspectRatio);
                int targetHeight = landscape ? (int) (sizes[index] / aspectRatio) : sizes[index];
        
                if (exportTile(targetWidth, targetHeight, compressFormat, quality)) {
                    return this;
                }
            }
        } else {
            // A custom size gets a single attempt with no fallback.
            int targetHeight = height > 0 ? height : (int) (width / (view.isEmpty() ? 1 : view.inflateIfDegenerate().getAspectRatio()));
            exportTile(width, targetHeight, compressFormat, quality);
        }
        return this;
    }
    
    public void exportBitmap(int targetWidth, int targetHeight, CompressFormat compressFormat, int quality, Bitmap[] output, boolean superSample) {
        // Each attempt builds a fresh surface at the target size, which replaces canvas.
        createSurface(targetWidth, targetHeight);
        canvas.resetViewport();

        // Create a bitmap which will hold the content of the view.
        Bitmap dst = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // Paint and Canvas used to render the view to the image.
        Paint p = superSample ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas2 c = new BitmapCanvas(p, new Canvas(dst), context, fontSize);
        // Output that is not supersampled gets a white fill first.
        if (!superSample) {
            c.setStrokeWidth(1.0F);
            c.setColor(0xffffff);
            c.fillRect(0, 0, targetWidth, targetHeight, true);
        }
        Level level = canvas.model.getCurrentLevel();
        level.reset();
        
        // Component.supersampling is a static flag, so it is set only around paint and cleared
        // right after.
        Component.supersampling = superSample;
        canvas.paint(c);
        Component.supersampling = false;
        level.reset();
        // Supersampled images are drawn at double size and scaled down
        if (superSample) {
            Bitmap scaledDst = Bitmap.createScaledBitmap(dst, targetWidth / 2, targetHeight / 2, true);
            dst.recycle();
            dst = scaledDst;
        }
        if (compressFormat != null) {
            dst.compress(compressFormat, quality, stream);
        }
        // With an output array, the bitmap is handed to the caller instead of being recycled.
        if (output == null) {
            dst.recycle();
        } else {
            output[0] = dst;
        }
    }

    boolean isFailed() {
        return failed;
    }
}
