package com.ml.planik.platform;

/**
 * Base of the canvases that record a document ({@link PdfCanvas}, {@link SvgCanvas}): each element
 * carries the current transform as a {@link TransformList}; text sizes are estimated, hatches are
 * written as plain fills and bitmaps are made by {@link Platform#canvas}.
 */
abstract class DocumentCanvas extends PaintStateCanvas<DocumentCanvas.State> {

  /** Paint state that save and restore keep. */
  static final class State extends PaintStateCanvas.State {
    TransformList transform;
    String family = "helvetica";
    boolean bold;
    float fontSize = 12;

    State(TransformList.Format format) {
      transform = new TransformList(format);
    }

    @Override
    protected State copy() {
      final State s = (State) super.copy();
      s.transform = new TransformList(transform);
      return s;
    }
  }

  /** A paint that writes its colour and width in the document's syntax. */
  abstract static class DocumentPaint implements Paint {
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
  }

  final StringBuilder body = new StringBuilder();
  private final float characterWidth;
  private final int dotsPerInch;
  private final String keyPrefix;

  /**
   * @param characterWidth the estimated width of a character, in font sizes
   * @param dotsPerInch the document units in an inch
   * @param keyPrefix the start of {@link #getKey()}
   */
  DocumentCanvas(String fontSize, float characterWidth, int dotsPerInch, String keyPrefix) {
    super(fontSize);
    this.characterWidth = characterWidth;
    this.dotsPerInch = dotsPerInch;
    this.keyPrefix = keyPrefix;
  }

  /** Text laid out with estimated sizes: characterWidth of the size per character. */
  Layout layout(String[] lines, float size) {
    int longest = 0;
    for (String line : lines) {
      longest = Math.max(longest, line.length());
    }
    return new Layout(lines, size, longest * size * characterWidth);
  }

  /** Draws one line of a laid out text, centred on x = 0 with its baseline at y; factor scales its opacity. */
  abstract void drawCenteredLine(String line, float y, float size, int color, float factor);

  /** The opacity of a colour; one without alpha is opaque. */
  float opacity(int color) {
    final int a = (color & 0xff000000) == 0 ? 255 : color >>> 24;
    return a / 255f * state.alpha;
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
  public double getDotsPerInch() {
    return dotsPerInch;
  }

  @Override
  public void setScale(double scale) {
    state.transform.scaleBy(scale / state.transform.getScale());
  }

  @Override
  public double getPixelScale() {
    // a screen stroke's unit is one document unit
    return getDotsPerInch() / state.transform.getScale();
  }

  @Override
  public int toPixels(double mm) {
    return Math.max(1, (int) Math.round(mm / 25.4 * dotsPerInch));
  }

  @Override
  public String getKey() {
    return keyPrefix + System.identityHashCode(this);
  }

  @Override
  public int getFrame() {
    return 0;
  }

  @Override
  public void setAntiAlias(boolean antiAlias) {
    // Document viewers smooth by themselves.
  }

  @Override
  public void setFont(String family, boolean bold, float size) {
    state.family = family;
    state.bold = bold;
    state.fontSize = size * textScale;
  }

  @Override
  public Brush createBrush(String imageFile, int color) {
    return null;
  }

  @Override
  public void setFill(Brush brush, double scale) {
  }

  @Override
  public void drawGrid(int width, int height, double x, double y, double step, double originX, double originY) {
    if (step <= 0) {
      return;
    }
    final Path2 path = newPath();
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
  public TextMetrics layoutText(String text, int size) {
    return layout(lines(text), size * textScale);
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
      drawCenteredLine(line, y, layout.size, color, preview ? 0.5f : 1f);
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
}
