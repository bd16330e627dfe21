/*
 * Records drawing calls as SVG element text appended to the inherited body, and wraps that body in
 * an XML header and a root svg element only when toString or writeTo is called. Each element takes
 * its transform attribute from the current state, whose transform list is built in SVG format by
 * newState, and its fill or stroke attributes from the state's colour, width, dash and cap
 * settings. setLayer opens one g group per layer, closing the previous one first, and toString
 * closes the last.
 */
package com.ml.planik.platform;

import android.graphics.Bitmap;

import com.ml.planik.GeometryUtils;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.view.EdgeSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

/**
 * {@link Canvas2} that records the drawing as an SVG document. Each element carries the current
 * transform as a {@link TransformList} in SVG form; bitmaps are made by {@link Platform#canvas}
 * and embedded as PNG.
 */
public class SvgCanvas extends DocumentCanvas {

  /** Path data in SVG syntax. */
  private static final class SvgPath implements Path2 {
    /**
     * Each command ends with a space, so fillPath and drawPath trim the trailing one when writing
     * the d attribute.
     */
    final StringBuilder d = new StringBuilder();

    @Override
    public void moveTo(double x, double y) {
      // Appends "M", then x and y formatted by num, each followed by a space.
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
      // Empties the data so the same path object can be reused for another shape.
      d.setLength(0);
    }
  }

  /**
   * Used both as the size attributes and as the viewBox, so one user unit equals one SVG pixel.
   */
  private final int width, height;
  /**
   * Set once setLayer has written a g start tag whose end tag is still missing; toString adds that
   * end tag without clearing this flag, so repeated calls give the same document.
   */
  private boolean groupOpen;

  /**
   * @param fontSize the "fontsize" setting: "m", "l" and "xl" enlarge text by a quarter, a half and twice
   */
  public SvgCanvas(int width, int height, String fontSize) {
    // An SVG pixel is 1/96 inch.
    super(fontSize, 0.6f, 96, "svg");
    this.width = width;
    this.height = height;
  }

  @Override
  protected State newState() {
    return new State(TransformList.Format.SVG);
  }

  static String num(double v) {
    return GeometryUtils.formatNumber(v, false);
  }

  private static String escape(String text) {
    // The ampersand is replaced first; doing it later would escape the ampersands of the entities
    // already inserted.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String rgb(int color) {
    // Drops the alpha byte, so 0x80ff0000 gives "#ff0000"; alpha is written separately as
    // fill-opacity or stroke-opacity.
    return String.format("#%06x", color & 0xffffff);
  }

  /** Opens an element with the current transform. */
  private StringBuilder open(String element) {
    body.append('<').append(element);
    final String t = state.transform.toString();
    // An empty transform string leaves the attribute out.
    if (t.length() > 0) {
      body.append(" transform=\"").append(t).append('"');
    }
    return body;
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
    // Dash arrays with fewer than two entries are ignored and the line is drawn solid.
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
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  /** Later elements go into a group named after the layer. */
  @Override
  public void setLayer(int layer) {
    if (groupOpen) {
      body.append("</g>\n");
    }
    // The layer number indexes DrawLayer.values(), so a number outside that range throws.
    body.append("<g id=\"").append(DrawLayer.values()[layer].layerName).append("\">\n");
    groupOpen = true;
  }

  @Override
  public Paint newPaint() {
    // The attributes come from the paint's own colour and width, not from the canvas state, and
    // the width is not adjusted for screen units.
    return new DocumentPaint() {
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
    // Appending the paint object inserts its toString, the stroke attributes above.
    open("line").append(" x1=\"").append(num(x1)).append("\" y1=\"").append(num(y1)).append("\" x2=\"").append(num(x2))
        .append("\" y2=\"").append(num(y2)).append('"').append(paint).append("/>\n");
  }

  @Override
  public void drawRect(double x, double y, double width, double height, boolean filled) {
    // Negative sizes are normalised, since SVG does not draw rects with a negative width: x 10
    // with width -4 gives x 6 and width 4.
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
    // A sweep over 180 degrees sets the large-arc flag; for example a 270 degree sweep writes "A r
    // r 0 1 1" and then the end point. The sweep flag is always 1.
    final double sweep = sweep(segment);
    final SvgPath path = new SvgPath();
    path.moveTo(segment.pointX(segment.startAngle, radius), segment.pointY(segment.startAngle, radius));
    path.d.append("A").append(num(radius)).append(' ').append(num(radius)).append(" 0 ").append(sweep > 180 ? 1 : 0)
        .append(" 1 ").append(num(segment.pointX(segment.endAngle, radius))).append(' ')
        .append(num(segment.pointY(segment.endAngle, radius)));
    // Drawn as a stroked path, so the arc takes the current stroke style.
    drawPath(path);
  }

  @Override
  public Path2 newPath() {
    return new SvgPath();
  }

  @Override
  public void fillPath(Path2 path) {
    // Only paths from newPath can be passed; any other Path2 fails the cast.
    open("path").append(" d=\"").append(((SvgPath) path).d.toString().trim()).append('"');
    if (clip) {
      // With clip set, even-odd filling makes enclosed subpaths holes.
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
    // Text is filled with the current colour; its characters are escaped so markup characters in
    // it cannot break the document.
    body.append('>').append(escape(text)).append("</text>\n");
  }

  @Override
  void drawCenteredLine(String line, float y, float size, int color, float factor) {
    // x 0 centres the line on the origin of the current transform; the colour's opacity is
    // multiplied by factor, so opacity 1 and factor 0.5 give 0.5.
    open("text").append(" x=\"0\" y=\"").append(num(y)).append("\" font-family=\"helvetica\" font-size=\"")
        .append(num(size)).append("\" text-anchor=\"middle\" fill=\"").append(rgb(color))
        .append("\" fill-opacity=\"").append(num(opacity(color) * factor)).append("\">")
        .append(escape(line)).append("</text>\n");
  }

  @Override
  public void drawBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean smooth) {
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect on the result.
    BitmapCanvas.toBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Opacity comes from the state's alpha rather than from a colour.
    open("image").append(" x=\"").append(num(x)).append("\" y=\"").append(num(y)).append("\" width=\"").append(num(width))
        .append("\" height=\"").append(num(height)).append("\" opacity=\"").append(num(state.alpha))
        .append("\" href=\"data:image/png;base64,").append(Platform.byteCodec.encode(png.toByteArray())).append("\"/>\n");
  }
}
