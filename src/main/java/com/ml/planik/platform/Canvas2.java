package com.ml.planik.platform;

import com.ml.planik.command.PlanController;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.view.EdgeSegment;
import com.ml.planik.view.PlanView;

/**
 * Platform-neutral 2D canvas the plan, its symbols and icons are drawn on: the screen and bitmaps
 * through the Android implementation, exports through their own ones.
 * <p>
 * Coordinates are transformed by translate, rotate (radians) and scale; save and restore keep a
 * stack of the transform and the paint state. A color whose alpha byte is 0 is taken as opaque,
 * so 0 is black; setAlpha multiplies the alpha of every later drawing.
 */
public interface Canvas2 {

  /** Layers the drawing is split into; layerName is the layer's name in exported files. */
  enum DrawLayer {
    WALLS("WALLS"), SYMBOLS("SYMBOLS"), DIMS("DIMENSIONS"), TEXT("TEXT");

    public final String layerName;

    DrawLayer(String layerName) {
      this.layerName = layerName;
    }
  }

  /** A path made of straight segments; close ends the current sub path. */
  interface Path2 {
    void moveTo(double x, double y);

    void lineTo(double x, double y);

    void close();

    void reset();
  }

  /** An image held by the platform, with a canvas that draws into it. */
  interface Bitmap2 {
    int getWidth();

    int getHeight();

    /** Null when the platform gives no canvas for the image. */
    Canvas2 getCanvas();

    /** ARGB values, row by row. */
    int[] getPixels();

    void setPixels(int[] pixels);
  }

  /** Reusable line style for {@link Canvas2#drawLine(double, double, double, double, Paint)}. */
  interface Paint {
    void setColor(int color);

    void setLineWidth(float width);
  }

  /** Fill pattern made by {@link Canvas2#createBrush(String, int)}. */
  interface Brush {
  }

  /** Text laid out for a canvas; sizes are in pixels. */
  interface TextMetrics {
    float getWidth();

    float getHeight();
  }

  /**
   * The host a {@link PlanView} draws for: the screen view or an offscreen or export surface.
   */
  interface ActivityListener {
    void showMessage(int messageId, boolean longShow, String... args);

    /** The given tool was selected or highlighted; flag is the long press or mark flag. */
    void onToolChanged(Tool tool, boolean flag);

    /** Redraws the surface. */
    void invalidate();

    /** Refreshes the surface's drawing cache and redraws it. */
    void refreshCanvas(boolean force);

    /** Shows the colour picker with the given colours (null: all) and value, or hides it. */
    void showColorPicker(boolean show, int[] colors, int value, PlanController controller);

    void setUnit(Model.Unit unit);

    int getWidth();

    int getHeight();

    PlanView getCanvas();

    void setKeepScreenOn(boolean keepScreenOn);

    /** Drops a freehand scribble the surface shows; surfaces without one have nothing to drop. */
    default void clearScribble() {
    }
  }

  // --- state

  void save();

  void restore();

  void translate(double dx, double dy);

  /** Rotates by the given angle in radians. */
  void rotate(double angle);

  void scale(double factor);

  /**
   * Pixels of the surface's reference length, one inch of it, whatever the transform: the plan's screen measures are
   * fractions of it (the snap radius a tenth, the angle markers half).
   */
  double getDotsPerInch();

  /** Replaces the scale of the current transform. */
  void setScale(double scale);

  /**
   * {@link #getDotsPerInch()} times the length of one density-independent pixel (the unit of screen strokes) in the current
   * transform's units, so that getPixelScale() / getDotsPerInch() is that length: a label's handle knob follows the view scale.
   */
  double getPixelScale();

  /** Whole pixels of a length in millimetres on the surface (at least 1). */
  int toPixels(double mm);

  int getWidth();

  int getHeight();

  /** Identifies the surface, so paths and layouts cached for one surface are rebuilt for another. */
  String getKey();

  /** Count of frames drawn on the surface. */
  int getFrame();

  /** Whether the cutouts of walls are clipped out of their fills. */
  void setClip(boolean clip);

  /** Selects the layer (a {@link DrawLayer} ordinal) later drawings belong to. */
  void setLayer(int layer);

  /**
   * Drops every saved state and resets the transform to identity (screen coordinates) and the paint
   * state to its defaults: black, opaque, 1 pixel solid stroke, no brush.
   */
  void clear();

  // --- paint

  void setColor(int color);

  void setAlpha(float alpha);

  void setAntiAlias(boolean antiAlias);

  /**
   * Stroke width, and dash lengths if any. With screen true they are in density-independent
   * pixels whatever the transform, otherwise in the units of the transform.
   */
  void setStroke(float width, boolean screen, float... dash);

  /** As {@link #setStroke(float, boolean, float...)}, with round caps and joins when round. */
  void setStroke(float width, boolean screen, boolean round, float... dash);

  /** Same as {@link #setStroke(float, boolean, float...)}. */
  default void setDash(float width, boolean screen, float... dash) {
    setStroke(width, screen, dash);
  }

  /** Same as {@link #setStroke(float, boolean, float...)}. */
  default void setDashPattern(float width, boolean screen, float... dash) {
    setStroke(width, screen, dash);
  }

  /** Solid stroke of the given width in the units of the transform. */
  default void setStrokeWidth(float width) {
    setStroke(width, false);
  }

  /** Font of drawText(String, ...); size is in the units of the transform. */
  void setFont(String family, boolean bold, float size);

  /** Hatch brush from an image file tinted with color. */
  Brush createBrush(String imageFile, int color);

  /** Fills drawn from now on use the brush at the given scale, or plain color when null. */
  void setFill(Brush brush, double scale);

  Paint newPaint();

  // --- shapes

  void drawLine(double x1, double y1, double x2, double y2);

  void drawLine(double x1, double y1, double x2, double y2, Paint paint);

  void drawRect(double x, double y, double width, double height, boolean filled);

  /** Same as {@link #drawRect(double, double, double, double, boolean)}. */
  default void fillRect(double x, double y, double width, double height, boolean filled) {
    drawRect(x, y, width, height, filled);
  }

  void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean filled);

  /** Arc around the segment's point from its start to its end angle, at the given radius. */
  void drawArc(EdgeSegment segment, double radius);

  /**
   * Grid lines step pixels apart over a width by height surface, the first ones at x and y; the
   * grid leaves out the margin left of originX and above originY.
   */
  void drawGrid(int width, int height, double x, double y, double step, double originX, double originY);

  Path2 newPath();

  void fillPath(Path2 path);

  /** Strokes the path. */
  void drawPath(Path2 path);

  // --- text

  void drawText(String text, boolean centered, double x, double y);

  /** Lays out text (null: none) of the given size in pixels, 0 for the default size (a tool's angle label). */
  TextMetrics layoutText(String text, int size);

  /** Draws laid out text centred on the origin; preview draws it faded. */
  void drawText(TextMetrics text, int color, boolean preview);

  // --- bitmaps

  Bitmap2 createBitmap(int width, int height);

  /** Loads an imported image by the name it is stored under; null when it can't be read. */
  Bitmap2 loadBitmap(String uri);

  /** The drawable resource as a bitmap of size density-independent pixels. */
  Bitmap2 loadIcon(int resourceId, int size);

  void drawBitmap(Bitmap2 bitmap, double x, double y);

  /** Draws the bitmap scaled into the given box, filtered when smooth. */
  void drawBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean smooth);
}
