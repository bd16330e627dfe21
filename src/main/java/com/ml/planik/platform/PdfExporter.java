package com.ml.planik.platform;

import android.content.Context;

import com.ml.planik.command.PlanController;
import com.ml.planik.model.Model;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the current level of a plan as a one page PDF ({@link PdfCanvas}), drawn by a plan view
 * that is not shown on screen.
 */
public class PdfExporter {

  /** Told when the PDF can't be written. */
  public interface ExportErrorListener {
    void onError(IOException e);
  }

  private final OutputStream out;
  private final Context context;
  private final String fontSize;
  private final PdfPageLayout layout;
  private final OffscreenPlanContext surface;
  private ExportErrorListener errorListener;
  private boolean closeStream;

  /** Draws the plan view onto the PDF page when the offscreen context captures. */
  private final class PageCamera extends Camera {
    PageCamera(Model model, DisplayMode mode) {
      super(model, mode);
    }

    @Override
    public void capture() {
      final PdfCanvas canvas = new PdfCanvas(layout, fontSize);
      surface.getCanvas().resetViewport();
      surface.getCanvas().paint(canvas);
      try {
        try {
          canvas.writeTo(out);
        } finally {
          if (closeStream) {
            out.close();
          }
        }
      } catch (IOException e) {
        if (errorListener != null) {
          errorListener.onError(e);
        }
      }
    }
  }

  public PdfExporter(OutputStream out, Context context, DisplayMode displayMode, Model model, String fontSize,
      PdfPageLayout layout) {
    this.out = out;
    this.context = context;
    this.fontSize = fontSize;
    this.layout = layout;
    surface = new OffscreenPlanContext(new PageCamera(model, displayMode), layout.getWidth(), layout.getHeight(), model,
        displayMode);
    surface.getCanvas().setModel(new PlanController(null, model, surface, null, null));
  }

  /** The plan view that draws the page; set its options before export. */
  public PlanView getCanvas() {
    return surface.getCanvas();
  }

  public void setErrorListener(ExportErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  /** Writes the page; the stream is closed afterwards when close is set. */
  public void export(boolean close) {
    closeStream = close;
    surface.refreshCanvas(true);
  }
}
