package com.ml.planik.platform;

import com.ml.planik.view.EdgeSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * {@link Canvas2} that records the drawing as the content stream of a one-page PDF. Each element
 * carries the current transform as a {@link TransformList} in PDF form; text is set in the
 * standard Helvetica fonts and bitmaps are embedded as deflated RGB images.
 */
public class PdfCanvas implements Canvas2 {

  /** Paint state that save and restore keep. */
  private static final class State {
    TransformList transform = new TransformList(TransformList.Format.PDF);
    int color = 0xff000000;
    float alpha = 1f;
    float width = 1f;
    boolean screen = true;
    boolean round;
    float[] dash;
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
      s.bold = bold;
      s.fontSize = fontSize;
      return s;
    }
  }

  /** Path data as PDF path operators. */
  private static final class PdfPath implements Path2 {
    final StringBuilder d = new StringBuilder();

    @Override
    public void moveTo(double x, double y) {
      d.append(num(x)).append(' ').append(num(y)).append(" m ");
    }

    @Override
    public void lineTo(double x, double y) {
      d.append(num(x)).append(' ').append(num(y)).append(" l ");
    }

    void curveTo(double... xy) {
      for (double v : xy) {
        d.append(num(v)).append(' ');
      }
      d.append("c ");
    }

    @Override
    public void close() {
      d.append("h ");
    }

    @Override
    public void reset() {
      d.setLength(0);
    }
  }

  /** Text laid out with estimated sizes: 0.55 of the size per character, lines 1.3 sizes apart. */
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
      return longest * size * 0.55f;
    }

    @Override
    public float getHeight() {
      return lines.length == 0 ? 0 : lines.length * size + (lines.length - 1) * size * 0.3f;
    }
  }

  private final PdfPageLayout page;
  private final float textScale;
  private final StringBuilder body = new StringBuilder();
  private final ArrayDeque<State> stack = new ArrayDeque<>();
  /** Opacities in use, each with the name of its graphics state. */
  private final Map<String, String> opacities = new LinkedHashMap<>();
  /** Embedded images: width, height and deflated RGB data. */
  private final List<Object[]> images = new ArrayList<>();
  private State state = new State();
  private boolean clip;

  /**
   * Draws on a page of the layout's size in points, y growing downwards as on screen; the display
   * mode keeps the plan inside the margins.
   *
   * @param fontSize the "fontsize" setting: "m" and "l" enlarge text by a quarter and a half
   */
  public PdfCanvas(PdfPageLayout page, String fontSize) {
    this.page = page;
    this.textScale = "l".equals(fontSize) ? 1.5f : "m".equals(fontSize) ? 1.25f : 1f;
  }

  static String num(double v) {
    final String s = String.format(Locale.US, "%.3f", v);
    final String t = s.replaceAll("\\.?0+$", "");
    return t.equals("-0") ? "0" : t;
  }

  private static String rgb(int color) {
    return num((color >> 16 & 0xff) / 255.0) + " " + num((color >> 8 & 0xff) / 255.0) + " " + num((color & 0xff) / 255.0);
  }

  /** Starts an element with the current transform. */
  private StringBuilder open() {
    return body.append("q ").append(state.transform.toString());
  }

  /** Sets the fill or stroke colour, with the opacity as a graphics state. */
  private void color(int color, float factor, boolean fill) {
    body.append(rgb(color)).append(fill ? " rg " : " RG ");
    final int a = (color & 0xff000000) == 0 ? 255 : color >>> 24;
    final String opacity = num(a / 255f * state.alpha * factor);
    if (!"1".equals(opacity)) {
      if (!opacities.containsKey(opacity)) {
        opacities.put(opacity, "GS" + opacities.size());
      }
      body.append('/').append(opacities.get(opacity)).append(" gs ");
    }
  }

  private void strokeStyle() {
    color(state.color, 1, false);
    // Screen widths stay the same whatever the scale of the transform.
    final double unit = state.screen ? 1 / state.transform.getScale() : 1;
    body.append(num(state.width * unit)).append(" w ");
    if (state.round) {
      body.append("1 J 1 j ");
    }
    if (state.dash != null && state.dash.length >= 2) {
      body.append('[');
      for (float d : state.dash) {
        body.append(num(d * unit)).append(' ');
      }
      body.append("] 0 d ");
    }
  }

  private void fill(PdfPath path) {
    open();
    color(state.color, 1, true);
    body.append(path.d).append(clip ? "f*" : "f").append(" Q\n");
  }

  /** Writes the PDF file: one page of the layout's size. */
  public void writeTo(OutputStream out) throws IOException {
    final StringBuilder resources = new StringBuilder("/Font << /F1 5 0 R /F2 6 0 R >> /ExtGState <<");
    for (Map.Entry<String, String> e : opacities.entrySet()) {
      resources.append(" /").append(e.getValue()).append(" << /ca ").append(e.getKey()).append(" /CA ").append(e.getKey()).append(" >>");
    }
    resources.append(" >> /XObject <<");
    for (int i = 0; i < images.size(); i++) {
      resources.append(" /Im").append(i).append(' ').append(7 + i).append(" 0 R");
    }
    final byte[] content = ("1 0 0 -1 0 " + num(page.layoutY) + " cm\n" + body)
        .getBytes(StandardCharsets.ISO_8859_1);
    final List<byte[]> objects = new ArrayList<>();
    objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
    objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
    objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(page.layoutX) + " " + num(page.layoutY)
        + "] /Resources << " + resources + " >> >> /Contents 4 0 R >>"));
    objects.add(stream("", content));
    objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
    objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
    for (Object[] image : images) {
      objects.add(stream("/Type /XObject /Subtype /Image /Width " + image[0] + " /Height " + image[1]
          + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", (byte[]) image[2]));
    }
    final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    pdf.write(ascii("%PDF-1.4\n"));
    final StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objects.size(); i++) {
      xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.size()));
      pdf.write(ascii((i + 1) + " 0 obj\n"));
      pdf.write(objects.get(i));
      pdf.write(ascii("\nendobj\n"));
    }
    final int start = pdf.size();
    pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
    pdf.writeTo(out);
    out.flush();
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static byte[] stream(String dictionary, byte[] data) throws IOException {
    final ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
    s.write(data);
    s.write(ascii("\nendstream"));
    return s.toByteArray();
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
    // A PDF point is 1/72 inch.
    return Math.max(1, (int) Math.round(mm / 25.4 * 72));
  }

  @Override
  public int getWidth() {
    return (int) page.layoutX;
  }

  @Override
  public int getHeight() {
    return (int) page.layoutY;
  }

  @Override
  public String getKey() {
    return "pdf" + System.identityHashCode(this);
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

  /** A PDF page is drawn in one layer. */
  @Override
  public void setLayer(int layer) {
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
    // PDF viewers smooth by themselves.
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
        return rgb(color) + " RG " + num(width) + " w ";
      }
    };
  }

  @Override
  public void drawLine(double x1, double y1, double x2, double y2) {
    open();
    strokeStyle();
    body.append(num(x1)).append(' ').append(num(y1)).append(" m ").append(num(x2)).append(' ').append(num(y2)).append(" l S Q\n");
  }

  @Override
  public void drawLine(double x1, double y1, double x2, double y2, Paint paint) {
    open().append(paint).append(num(x1)).append(' ').append(num(y1)).append(" m ").append(num(x2)).append(' ')
        .append(num(y2)).append(" l S Q\n");
  }

  @Override
  public void drawRect(double x, double y, double width, double height, boolean filled) {
    final PdfPath path = new PdfPath();
    path.d.append(num(x)).append(' ').append(num(y)).append(' ').append(num(width)).append(' ').append(num(height)).append(" re ");
    if (filled) {
      fill(path);
    } else {
      drawPath(path);
    }
  }

  @Override
  public void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean filled) {
    // Four Bezier quarters; 0.5523 places the control points of a circle.
    final double kx = radiusX * 0.5523, ky = radiusY * 0.5523;
    final PdfPath path = new PdfPath();
    path.moveTo(centerX + radiusX, centerY);
    path.curveTo(centerX + radiusX, centerY + ky, centerX + kx, centerY + radiusY, centerX, centerY + radiusY);
    path.curveTo(centerX - kx, centerY + radiusY, centerX - radiusX, centerY + ky, centerX - radiusX, centerY);
    path.curveTo(centerX - radiusX, centerY - ky, centerX - kx, centerY - radiusY, centerX, centerY - radiusY);
    path.curveTo(centerX + kx, centerY - radiusY, centerX + radiusX, centerY - ky, centerX + radiusX, centerY);
    path.close();
    if (filled) {
      fill(path);
    } else {
      drawPath(path);
    }
  }

  @Override
  public void drawArc(EdgeSegment segment, double radius) {
    // EdgeSegment angles grow counterclockwise on screen; the arc runs clockwise from start to end,
    // in pieces of at most 10 degrees.
    double sweep = segment.startAngle - segment.endAngle;
    if (sweep < 0) {
      sweep += 360;
    }
    final int steps = Math.max(2, (int) Math.ceil(sweep / 10));
    final PdfPath path = new PdfPath();
    for (int i = 0; i <= steps; i++) {
      final double angle = segment.startAngle - sweep * i / steps;
      if (i == 0) {
        path.moveTo(segment.pointX(angle, radius), segment.pointY(angle, radius));
      } else {
        path.lineTo(segment.pointX(angle, radius), segment.pointY(angle, radius));
      }
    }
    drawPath(path);
  }

  @Override
  public void drawGrid(int width, int height, double x, double y, double step, double originX, double originY) {
    if (step <= 0) {
      return;
    }
    final PdfPath path = new PdfPath();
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
    return new PdfPath();
  }

  @Override
  public void fillPath(Path2 path) {
    fill((PdfPath) path);
  }

  @Override
  public void drawPath(Path2 path) {
    open();
    strokeStyle();
    body.append(((PdfPath) path).d).append("S Q\n");
  }

  /** One line of text with its baseline at y; the text matrix turns the glyphs upright again. */
  private void text(String text, double x, double y, float size, boolean bold, int color, float factor) {
    final StringBuilder escaped = new StringBuilder();
    for (char ch : text.toCharArray()) {
      if (ch == '(' || ch == ')' || ch == '\\') {
        escaped.append('\\');
      }
      escaped.append(ch < 256 ? ch : '?');
    }
    open();
    color(color, factor, true);
    body.append("BT /F").append(bold ? 2 : 1).append(' ').append(num(size)).append(" Tf 1 0 0 -1 ").append(num(x)).append(' ')
        .append(num(y)).append(" Tm (").append(escaped).append(") Tj ET Q\n");
  }

  @Override
  public void drawText(String text, boolean centered, double x, double y) {
    if (text == null) {
      return;
    }
    final float width = centered ? new Layout(new String[] { text }, state.fontSize).getWidth() : 0;
    text(text, x - width / 2, y, state.fontSize, state.bold, state.color, 1);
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
      text(line, -new Layout(new String[] { line }, layout.size).getWidth() / 2, y, layout.size, false, color, preview ? 0.5f : 1f);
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
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    try (DeflaterOutputStream rgb = new DeflaterOutputStream(data)) {
      for (int pixel : bitmap.getPixels()) {
        rgb.write(pixel >> 16);
        rgb.write(pixel >> 8);
        rgb.write(pixel);
      }
    } catch (IOException e) {
      return;
    }
    images.add(new Object[] { bitmap.getWidth(), bitmap.getHeight(), data.toByteArray() });
    open();
    if (state.alpha < 1) {
      color(0, 1, true);
    }
    // The image fills the unit square; its top row goes to y.
    body.append(num(width)).append(" 0 0 ").append(num(-height)).append(' ').append(num(x)).append(' ').append(num(y + height))
        .append(" cm /Im").append(images.size() - 1).append(" Do Q\n");
  }
}
