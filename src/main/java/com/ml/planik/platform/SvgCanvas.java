package com.ml.planik.platform;

import android.graphics.Bitmap;

import com.ml.planik.GeometryUtils;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.view.EdgeSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

/**
 * {@link Canvas2} that records the drawing as an SVG document. Each element carries the current
 * transform as a {@link TransformList} in SVG form; bitmaps are made by {@link Platform#canvas}
 * and embedded as PNG.
 */
public class SvgCanvas implements Canvas2 {

  /** Paint state that save and restore keep. */
  private static final class State {
    TransformList transform = new TransformList(TransformList.Format.SVG);
    int color = 0xff000000;
    float alpha = 1f;
    float width = 1f;
    boolean screen = true;
    boolean round;
    float[] dash;
    String family = "helvetica";
    boolean bold;
    float fontSize = 12;

    State copy() {
      final State s = new State();
      s.transform = new TransformList(transform);
      s.color = color;
      s.alpha = alpha;
      s.width = width;
      s.screen = screen;
      s.round = round;
      s.dash = dash;
      s.family = family;
      s.bold = bold;
      s.fontSize = fontSize;
      return s;
    }
  }

  /** Path data in SVG syntax. */
  private static final class SvgPath implements Path2 {
    final StringBuilder d = new StringBuilder();

    @Override
    public void moveTo(double x, double y) {
      d.append('M').append(num(x)).append(' ').append(num(y)).append(' ');
    }

    @Override
    public void lineTo(double x, double y) {
      d.append('L').append(num(x)).append(' ').append(num(y)).append(' ');
    }

    @Override
    public void close() {
      d.append("Z ");
    }

    @Override
    public void reset() {
      d.setLength(0);
    }
  }

  /** Text laid out with estimated sizes: 0.6 of the size per character, lines 1.3 sizes apart. */
  private static final class Layout implements TextMetrics {
    final String[] lines;
    final float size;

    Layout(String[] lines, float size) {
      this.lines = lines;
      this.size = size;
    }

    @Override
    public float getWidth() {
      int longest = 0;
      for (String line : lines) {
        longest = Math.max(longest, line.length());
      }
      return longest * size * 0.6f;
    }

    @Override
    public float getHeight() {
      return lines.length == 0 ? 0 : lines.length * size + (lines.length - 1) * size * 0.3f;
    }
  }

  private final int width, height;
  private final float textScale;
  private final StringBuilder body = new StringBuilder();
  private final ArrayDeque<State> stack = new ArrayDeque<>();
  private State state = new State();
  private boolean clip;
  private boolean groupOpen;

  /**
   * @param fontSize the "fontsize" setting: "m" and "l" enlarge text by a quarter and a half
   */
  public SvgCanvas(int width, int height, String fontSize) {
    this.width = width;
    this.height = height;
    this.textScale = "l".equals(fontSize) ? 1.5f : "m".equals(fontSize) ? 1.25f : 1f;
  }

  static String num(double v) {
    return GeometryUtils.formatNumber(v, false);
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String rgb(int color) {
    return String.format("#%06x", color & 0xffffff);
  }

  /** Opens an element with the current transform. */
  private StringBuilder open(String element) {
    body.append('<').append(element);
    final String t = state.transform.toString();
    if (t.length() > 0) {
      body.append(" transform=\"").append(t).append('"');
    }
    return body;
  }

  private float opacity(int color) {
    final int a = (color & 0xff000000) == 0 ? 255 : color >>> 24;
    return a / 255f * state.alpha;
  }

  private void fillStyle() {
    body.append(" fill=\"").append(rgb(state.color)).append("\" fill-opacity=\"").append(num(opacity(state.color)))
        .append("\" stroke=\"none\"");
  }

  private void strokeStyle() {
    // Screen widths stay the same whatever the scale of the transform.
    final double unit = state.screen ? 1 / state.transform.getScale() : 1;
    body.append(" fill=\"none\" stroke=\"").append(rgb(state.color)).append("\" stroke-opacity=\"")
        .append(num(opacity(state.color))).append("\" stroke-width=\"").append(num(state.width * unit)).append('"');
    if (state.round) {
      body.append(" stroke-linecap=\"round\" stroke-linejoin=\"round\"");
    }
    if (state.dash != null && state.dash.length >= 2) {
      body.append(" stroke-dasharray=\"");
      for (int i = 0; i < state.dash.length; i++) {
        body.append(i > 0 ? "," : "").append(num(state.dash[i] * unit));
      }
      body.append('"');
    }
  }

  /** The whole document. */
  public void writeTo(Writer out) throws IOException {
    out.write(toString());
    out.flush();
  }

  @Override
  public String toString() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width
        + "\" height=\"" + height + "\" viewBox=\"0 0 " + width + " " + height + "\">\n" + body
        + (groupOpen ? "</g>\n" : "") + "</svg>\n";
  }

  @Override
  public void save() {
    stack.push(state.copy());
  }

  @Override
  public void restore() {
    if (!stack.isEmpty()) {
      state = stack.pop();
    }
  }

  @Override
  public void translate(double dx, double dy) {
    state.transform.translateBy(dx, dy);
  }

  @Override
  public void rotate(double angle) {
    state.transform.rotateBy(angle);
  }

  @Override
  public void scale(double factor) {
    state.transform.scaleBy(factor);
  }

  @Override
  public double getScale() {
    return state.transform.getScale();
  }

  @Override
  public void setScale(double scale) {
    state.transform.scaleBy(scale / state.transform.getScale());
  }

  @Override
  public double getPixelScale() {
    return 1;
  }

  @Override
  public int toPixels(double mm) {
    // An SVG pixel is 1/96 inch.
    return Math.max(1, (int) Math.round(mm / 25.4 * 96));
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public String getKey() {
    return "svg" + System.identityHashCode(this);
  }

  @Override
  public int getFrame() {
    return 0;
  }

  /** With clipping on, holes inside a filled path are left out (even-odd filling). */
  @Override
  public void setClip(boolean clip) {
    this.clip = clip;
  }

  /** Later elements go into a group named after the layer. */
  @Override
  public void setLayer(int layer) {
    if (groupOpen) {
      body.append("</g>\n");
    }
    body.append("<g id=\"").append(DrawLayer.values()[layer].layerName).append("\">\n");
    groupOpen = true;
  }

  @Override
  public void clear() {
    stack.clear();
    state = new State();
  }

  @Override
  public void setColor(int color) {
    state.color = color;
  }

  @Override
  public void setAlpha(float alpha) {
    state.alpha = alpha;
  }

  @Override
  public void setAntiAlias(boolean antiAlias) {
    // SVG viewers always smooth.
  }

  @Override
  public void setStroke(float width, boolean screen, float... dash) {
    setStroke(width, screen, false, dash);
  }

  @Override
  public void setStroke(float width, boolean screen, boolean round, float... dash) {
    state.width = width;
    state.screen = screen;
    state.round = round;
    state.dash = dash == null || dash.length == 0 ? null : dash;
  }

  @Override
  public void setFont(String family, boolean bold, float size) {
    state.family = family;
    state.bold = bold;
    state.fontSize = size * textScale;
  }

  /** Hatches are written as plain fills. */
  @Override
  public Brush createBrush(String imageFile, int color) {
    return null;
  }

  @Override
  public void setFill(Brush brush, double scale) {
  }

  @Override
  public Paint newPaint() {
    return new Paint() {
      int color;
      float width = 1;

      @Override
      public void setColor(int color) {
        this.color = color;
      }

      @Override
      public void setLineWidth(float width) {
        this.width = width;
      }

      @Override
      public String toString() {
        return " fill=\"none\" stroke=\"" + rgb(color) + "\" stroke-width=\"" + num(width) + "\"";
      }
    };
  }

  @Override
  public void drawLine(double x1, double y1, double x2, double y2) {
    open("line").append(" x1=\"").append(num(x1)).append("\" y1=\"").append(num(y1)).append("\" x2=\"").append(num(x2))
        .append("\" y2=\"").append(num(y2)).append('"');
    strokeStyle();
    body.append("/>\n");
  }

  @Override
  public void drawLine(double x1, double y1, double x2, double y2, Paint paint) {
    open("line").append(" x1=\"").append(num(x1)).append("\" y1=\"").append(num(y1)).append("\" x2=\"").append(num(x2))
        .append("\" y2=\"").append(num(y2)).append('"').append(paint).append("/>\n");
  }

  @Override
  public void drawRect(double x, double y, double width, double height, boolean filled) {
    open("rect").append(" x=\"").append(num(Math.min(x, x + width))).append("\" y=\"").append(num(Math.min(y, y + height)))
        .append("\" width=\"").append(num(Math.abs(width))).append("\" height=\"").append(num(Math.abs(height))).append('"');
    if (filled) {
      fillStyle();
    } else {
      strokeStyle();
    }
    body.append("/>\n");
  }

  @Override
  public void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean filled) {
    open("ellipse").append(" cx=\"").append(num(centerX)).append("\" cy=\"").append(num(centerY)).append("\" rx=\"")
        .append(num(Math.abs(radiusX))).append("\" ry=\"").append(num(Math.abs(radiusY))).append('"');
    if (filled) {
      fillStyle();
    } else {
      strokeStyle();
    }
    body.append("/>\n");
  }

  @Override
  public void drawArc(EdgeSegment segment, double radius) {
    // EdgeSegment angles grow counterclockwise on screen; the arc runs clockwise from start to end.
    double sweep = segment.startAngle - segment.endAngle;
    if (sweep < 0) {
      sweep += 360;
    }
    final SvgPath path = new SvgPath();
    path.moveTo(segment.pointX(segment.startAngle, radius), segment.pointY(segment.startAngle, radius));
    path.d.append("A").append(num(radius)).append(' ').append(num(radius)).append(" 0 ").append(sweep > 180 ? 1 : 0)
        .append(" 1 ").append(num(segment.pointX(segment.endAngle, radius))).append(' ')
        .append(num(segment.pointY(segment.endAngle, radius)));
    drawPath(path);
  }

  @Override
  public void drawGrid(int width, int height, double x, double y, double step, double originX, double originY) {
    if (step <= 0) {
      return;
    }
    final SvgPath path = new SvgPath();
    for (double gx = x; gx < width; gx += step) {
      if (gx >= originX) {
        path.moveTo(gx, originY);
        path.lineTo(gx, height);
      }
    }
    for (double gy = y; gy < height; gy += step) {
      if (gy >= originY) {
        path.moveTo(originX, gy);
        path.lineTo(width, gy);
      }
    }
    drawPath(path);
  }

  @Override
  public Path2 newPath() {
    return new SvgPath();
  }

  @Override
  public void fillPath(Path2 path) {
    open("path").append(" d=\"").append(((SvgPath) path).d.toString().trim()).append('"');
    if (clip) {
      body.append(" fill-rule=\"evenodd\"");
    }
    fillStyle();
    body.append("/>\n");
  }

  @Override
  public void drawPath(Path2 path) {
    open("path").append(" d=\"").append(((SvgPath) path).d.toString().trim()).append('"');
    strokeStyle();
    body.append("/>\n");
  }

  @Override
  public void drawText(String text, boolean centered, double x, double y) {
    if (text == null) {
      return;
    }
    open("text").append(" x=\"").append(num(x)).append("\" y=\"").append(num(y)).append("\" font-family=\"")
        .append(escape(state.family)).append("\" font-size=\"").append(num(state.fontSize)).append('"');
    if (state.bold) {
      body.append(" font-weight=\"bold\"");
    }
    if (centered) {
      body.append(" text-anchor=\"middle\"");
    }
    fillStyle();
    body.append('>').append(escape(text)).append("</text>\n");
  }

  @Override
  public TextMetrics layoutText(String text, int size) {
    return new Layout(text == null ? new String[0] : text.trim().split("\\r?\\n"), size * textScale);
  }

  @Override
  public void drawText(TextMetrics text, int color, boolean preview) {
    final Layout layout = (Layout) text;
    if (layout == null) {
      return;
    }
    // Centred on the origin; each baseline sits at the bottom of its line.
    float y = -layout.getHeight() / 2 + layout.size;
    for (String line : layout.lines) {
      open("text").append(" x=\"0\" y=\"").append(num(y)).append("\" font-family=\"helvetica\" font-size=\"")
          .append(num(layout.size)).append("\" text-anchor=\"middle\" fill=\"").append(rgb(color))
          .append("\" fill-opacity=\"").append(num(opacity(color) * (preview ? 0.5f : 1f))).append("\">")
          .append(escape(line)).append("</text>\n");
      y += layout.size * 1.3f;
    }
  }

  @Override
  public Bitmap2 createBitmap(int width, int height) {
    return Platform.canvas.createBitmap(width, height);
  }

  @Override
  public Bitmap2 loadBitmap(String uri) {
    return Platform.canvas.loadBitmap(uri);
  }

  @Override
  public Bitmap2 loadIcon(int resourceId, int size) {
    return Platform.canvas.loadIcon(resourceId, size);
  }

  @Override
  public void drawBitmap(Bitmap2 bitmap, double x, double y) {
    drawBitmap(bitmap, x, y, bitmap.getWidth(), bitmap.getHeight(), true);
  }

  @Override
  public void drawBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean smooth) {
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    BitmapCanvas.toBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, png);
    open("image").append(" x=\"").append(num(x)).append("\" y=\"").append(num(y)).append("\" width=\"").append(num(width))
        .append("\" height=\"").append(num(height)).append("\" opacity=\"").append(num(state.alpha))
        .append("\" href=\"data:image/png;base64,").append(Platform.byteCodec.encode(png.toByteArray())).append("\"/>\n");
  }
}
