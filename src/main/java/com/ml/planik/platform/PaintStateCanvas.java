package com.ml.planik.platform;

import com.ml.planik.view.EdgeSegment;

import java.util.ArrayDeque;

/**
 * Base of the {@link Canvas2} implementations: the paint state that save and restore keep, the
 * colour and stroke settings, and what their text layouts and arcs have in common.
 *
 * @param <S> the state of the canvas, with the fields that it adds
 */
public abstract class PaintStateCanvas<S extends PaintStateCanvas.State> implements Canvas2 {

  /** Paint state that save and restore keep. */
  public static class State implements Cloneable {
    public int color = 0xff000000;
    public float alpha = 1f;
    public float width = 1f;
    public boolean screen = true;
    public boolean round;
    public float[] dash;

    /** A copy for the save stack; subclasses copy anew what changes in place. */
    protected State copy() {
      try {
        return (State) clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lines of text at a size; lines are size high with a gap of 0.3 size between them. */
  public static class Layout implements TextMetrics {
    public final String[] lines;
    public final float size;
    private final float width;

    public Layout(String[] lines, float size, float width) {
      this.lines = lines;
      this.size = size;
      this.width = width;
    }

    @Override
    public float getWidth() {
      return width;
    }

    @Override
    public float getHeight() {
      return lines.length == 0 ? 0 : lines.length * size + (lines.length - 1) * size * 0.3f;
    }
  }

  protected final float textScale;
  private final ArrayDeque<S> stack = new ArrayDeque<>();
  protected S state = newState();
  protected boolean clip;

  /**
   * @param fontSize the "fontsize" setting: "s" (or null) keeps text sizes, "m", "l" and "xl"
   *                 enlarge them by a quarter, a half and twice, as labelfontsize's 125, 150 and 200
   */
  protected PaintStateCanvas(String fontSize) {
    this.textScale = "xl".equals(fontSize) ? 2f : "l".equals(fontSize) ? 1.5f : "m".equals(fontSize) ? 1.25f : 1f;
  }

  /** The state of a new frame; called while the canvas is being constructed. */
  protected abstract S newState();

  /** The lines of a text to lay out. */
  protected static String[] lines(String text) {
    return text == null ? new String[0] : text.trim().split("\\r?\\n");
  }

  /** The degrees that an arc runs clockwise from start to end; EdgeSegment angles grow counterclockwise on screen. */
  protected static double sweep(EdgeSegment segment) {
    final double sweep = segment.startAngle - segment.endAngle;
    return sweep < 0 ? sweep + 360 : sweep;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void save() {
    stack.push((S) state.copy());
  }

  @Override
  public void restore() {
    if (!stack.isEmpty()) {
      state = stack.pop();
    }
  }

  @Override
  public void clear() {
    stack.clear();
    state = newState();
  }

  /** With clipping on, holes inside a filled path are left out (even-odd filling). */
  @Override
  public void setClip(boolean clip) {
    this.clip = clip;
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
}
