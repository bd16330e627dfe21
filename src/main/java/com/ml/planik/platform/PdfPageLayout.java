package com.ml.planik.platform;

/**
 * A printed page in points: its size and the margins around the area the plan is drawn in.
 */
public final class PdfPageLayout {
  /** Page size. */
  public final double layoutX, layoutY;
  /** Left and top margin. */
  public final double marginX, marginY;
  /** Right and bottom margin. */
  public final double extraX, extraY;

  /**
   * @param top    smallest top margin of the printer, in mils; likewise bottom, left and right
   * @param margin the margin the user asked for, in points; a larger printer margin wins
   */
  public PdfPageLayout(int pageWidth, int pageHeight, int top, int bottom, int left, int right, int margin) {
    layoutX = pageWidth;
    layoutY = pageHeight;
    marginX = Math.max(margin, left * 0.072);
    marginY = Math.max(margin, top * 0.072);
    extraX = Math.max(margin, right * 0.072);
    extraY = Math.max(margin, bottom * 0.072);
  }

  /** Width of the area the plan is drawn in. */
  public int getWidth() {
    return (int) Math.max(1, layoutX - marginX - extraX);
  }

  /** Height of the area the plan is drawn in. */
  public int getHeight() {
    return (int) Math.max(1, layoutY - marginY - extraY);
  }
}
