/*
 * Drawing calls append PDF operators to the shared body, each element wrapped in "q … Q" and
 * prefixed by the current transform, so settings end with that element. While drawing, the canvas
 * collects each distinct opacity as a named graphics state and each bitmap as deflated RGB bytes.
 * writeTo must run after all drawing, because it builds the page resources from those collections.
 * It then writes catalog, page tree, page, content stream, two Helvetica fonts and the images as
 * numbered objects, with a byte-offset xref table.
 */
package com.ml.planik.platform;

import com.ml.planik.view.EdgeSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
public class PdfCanvas extends DocumentCanvas {

  /** Path data as PDF path operators. */
  private static final class PdfPath implements Path2 {
    /**
     * Every operator ends with a space, so operators can be appended one after another.
     */
    final StringBuilder d = new StringBuilder();

    @Override
    public void moveTo(double x, double y) {
      d.append(num(x)).append(' ').append(num(y)).append(" m ");
    }

    @Override
    public void lineTo(double x, double y) {
      d.append(num(x)).append(' ').append(num(y)).append(" l ");
    }

    /**
     * PDF "c" takes six operands (two control points and the end point); drawEllipse always passes
     * six.
     */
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
      // Clears the recorded operators so the path object can be reused.
      d.setLength(0);
    }
  }

  /**
   * Supplies layoutX and layoutY in points, used for the MediaBox and for the y flip in writeTo.
   */
  private final PdfPageLayout page;
  /** Opacities in use, each with the name of its graphics state. */
  private final Map<String, String> opacities = new LinkedHashMap<>();
  /** Embedded images: width, height and deflated RGB data. */
  private final List<Object[]> images = new ArrayList<>();

  /**
   * Draws on a page of the layout's size in points, y growing downwards as on screen; the display
   * mode keeps the plan inside the margins.
   *
   * @param fontSize the "fontsize" setting: "m", "l" and "xl" enlarge text by a quarter, a half and twice
   */
  public PdfCanvas(PdfPageLayout page, String fontSize) {
    // A PDF point is 1/72 inch.
    super(fontSize, 0.55f, 72, "pdf");
    this.page = page;
  }

  @Override
  protected State newState() {
    return new State(TransformList.Format.PDF);
  }

  /**
   * Three decimals in Locale.US, then trailing zeros and a bare point are stripped: 1.5 gives
   * "1.500" then "1.5", 100 gives "100"; -0.0001 gives "-0.000", then "-0", then "0".
   */
  static String num(double v) {
    final String s = String.format(Locale.US, "%.3f", v);
    final String t = s.replaceAll("\\.?0+$", "");
    return t.equals("-0") ? "0" : t;
  }

  private static String rgb(int color) {
    // Alpha is ignored here; color() adds it separately. For 0xff8000 this gives "1 0.502 0".
    return num((color >> 16 & 0xff) / 255.0) + " " + num((color >> 8 & 0xff) / 255.0) + " " + num((color & 0xff) / 255.0);
  }

  /** Starts an element with the current transform. */
  private StringBuilder open() {
    // Every caller must close the element with "Q"; otherwise the transform, colour and graphics
    // state would carry into later elements.
    return body.append("q ").append(state.transform.toString());
  }

  /** Sets the fill or stroke colour, with the opacity as a graphics state. */
  private void color(int color, float factor, boolean fill) {
    body.append(rgb(color)).append(fill ? " rg " : " RG ");
    // Rounding through num lets opacities that print the same share one graphics state. For
    // example, 0x80000000 with alpha 1 gives 128/255, written as "0.502", and the first such value
    // is named GS0. Opaque fills write no "gs", and the enclosing Q undoes any earlier one.
    final String opacity = num(opacity(color) * factor);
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
    // Round line caps (1 J) and round joins (1 j).
    if (state.round) {
      body.append("1 J 1 j ");
    }
    // Dash lengths are scaled by the same unit as the width; a one-entry dash array writes no
    // dash.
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
    // Even-odd "f*" leaves holes unfilled while clipping is on; otherwise nonzero "f" is used.
    body.append(path.d).append(clip ? "f*" : "f").append(" Q\n");
  }

  /** Writes the PDF file: one page of the layout's size. */
  public void writeTo(OutputStream out) throws IOException {
    // Object numbers are list index plus one, so F1 and F2 name objects 5 and 6 and image i is
    // object 7 + i, matching the order in which objects are added below.
    final StringBuilder resources = new StringBuilder("/Font << /F1 5 0 R /F2 6 0 R >> /ExtGState <<");
    for (Map.Entry<String, String> e : opacities.entrySet()) {
      resources.append(" /").append(e.getValue()).append(" << /ca ").append(e.getKey()).append(" /CA ").append(e.getKey()).append(" >>");
    }
    resources.append(" >> /XObject <<");
    for (int i = 0; i < images.size(); i++) {
      resources.append(" /Im").append(i).append(' ').append(7 + i).append(" 0 R");
    }
    // The "1 0 0 -1 0 height cm" matrix puts the origin at the top-left with y growing down.
    // ISO-8859-1 keeps characters up to 255, which is why text() replaces the others.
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
    // Entry 0 is the free head of the list; each object's offset is taken from pdf.size() just
    // before it is written, zero-padded to ten digits.
    final StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objects.size(); i++) {
      xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.size()));
      pdf.write(ascii((i + 1) + " 0 obj\n"));
      pdf.write(objects.get(i));
      pdf.write(ascii("\nendobj\n"));
    }
    // Byte offset of the xref table, which startxref points to.
    final int start = pdf.size();
    pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
    // The whole file is built in memory first; the stream is flushed but not closed here.
    pdf.writeTo(out);
    out.flush();
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Length counts the raw bytes as given. Image data is already deflated, hence its FlateDecode
   * filter; the content stream is uncompressed.
   */
  private static byte[] stream(String dictionary, byte[] data) throws IOException {
    final ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
    s.write(data);
    s.write(ascii("\nendstream"));
    return s.toByteArray();
  }

  @Override
  public int getWidth() {
    // Points are truncated to whole units.
    return (int) page.layoutX;
  }

  @Override
  public int getHeight() {
    return (int) page.layoutY;
  }

  /** A PDF page is drawn in one layer. */
  @Override
  public void setLayer(int layer) {
  }

  @Override
  public Paint newPaint() {
    return new DocumentPaint() {
      @Override
      public String toString() {
        // Only the stroke colour and width are written; this paint carries no opacity, dash or cap
        // style.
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
    // The paint's operators replace the state's stroke settings for this line.
    open().append(paint).append(num(x1)).append(' ').append(num(y1)).append(" m ").append(num(x2)).append(' ')
        .append(num(y2)).append(" l S Q\n");
  }

  @Override
  public void drawRect(double x, double y, double width, double height, boolean filled) {
    final PdfPath path = new PdfPath();
    // The "re" operator takes x, y, width and height; unfilled rectangles are stroked through
    // drawPath.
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
    // In pieces of at most 10 degrees.
    final double sweep = sweep(segment);
    // There are at least two steps. A 95-degree sweep gives ceil(9.5) = 10 steps of 9.5 degrees,
    // that is 11 points walked clockwise from startAngle.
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
  public Path2 newPath() {
    return new PdfPath();
  }

  @Override
  public void fillPath(Path2 path) {
    // The path must come from this canvas's newPath; any other Path2 fails the cast.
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
      // Parentheses and backslashes would otherwise end or break the literal string.
      if (ch == '(' || ch == ')' || ch == '\\') {
        escaped.append('\\');
      }
      escaped.append(ch < 256 ? ch : '?');
    }
    open();
    color(color, factor, true);
    // The text matrix flips y back against the page flip so glyphs stand upright; bold selects F2
    // (Helvetica-Bold).
    body.append("BT /F").append(bold ? 2 : 1).append(' ').append(num(size)).append(" Tf 1 0 0 -1 ").append(num(x)).append(' ')
        .append(num(y)).append(" Tm (").append(escaped).append(") Tj ET Q\n");
  }

  @Override
  public void drawText(String text, boolean centered, double x, double y) {
    if (text == null) {
      return;
    }
    // Centring uses the estimated width: 10 characters at size 12 give 10 × 12 × 0.55 = 66, so the
    // text starts at x − 33.
    final float width = centered ? layout(new String[] { text }, state.fontSize).getWidth() : 0;
    text(text, x - width / 2, y, state.fontSize, state.bold, state.color, 1);
  }

  @Override
  void drawCenteredLine(String line, float y, float size, int color, float factor) {
    text(line, -layout(new String[] { line }, size).getWidth() / 2, y, size, false, color, factor);
  }

  @Override
  public void drawBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean smooth) {
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    try (DeflaterOutputStream rgb = new DeflaterOutputStream(data)) {
      // Alpha is dropped. OutputStream.write keeps only the low eight bits, so shifting alone
      // picks red, green and blue.
      for (int pixel : bitmap.getPixels()) {
        rgb.write(pixel >> 16);
        rgb.write(pixel >> 8);
        rgb.write(pixel);
      }
    } catch (IOException e) {
      // When deflating fails, no image is added and nothing is drawn.
      return;
    }
    images.add(new Object[] { bitmap.getWidth(), bitmap.getHeight(), data.toByteArray() });
    open();
    // Colour 0 has no alpha byte and counts as opaque, so this only sets a graphics state with the
    // state's alpha for the image.
    if (state.alpha < 1) {
      color(0, 1, true);
    }
    // The image fills the unit square; its top row goes to y.
    body.append(num(width)).append(" 0 0 ").append(num(-height)).append(' ').append(num(x)).append(' ').append(num(y + height))
        .append(" cm /Im").append(images.size() - 1).append(" Do Q\n");
  }
}
