/*
 * Builds a transformation string for SVG or PDF output from a sequence of scale, translate and
 * rotate calls. Each call goes through addOperation, which drops all-zero steps, folds the new
 * step into the last one when both are of the same kind, or removes the last step when the two
 * cancel. The whole list is then written again in the chosen Format and returned. The running
 * product of scale factors is kept separately in scale.
 */
package com.ml.planik.platform;

import com.ml.planik.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows to optimize transformation lists.
 * The result depends on list {@link Format} given during construction.
 * 
 * 
 */
public class TransformList {
  /**
   * Keeps the values array it is given rather than a copy, and accumulate changes that array in
   * place.
   */
  static final class Operation {
    /**
     * NONE means the kinds differ and a new step is appended; MERGE folds the new values into the
     * last step; ERASING means the two cancel, so the last step is removed.
     */
    enum MergeResult {
      NONE,
      MERGE,
      ERASING
    }

    Kind type;

    double[] values;

    Operation(Kind type, double... params) {
      super();
      this.type = type;
      this.values = params;
    }

    /**
     * Same kind returns MERGE unless every new value cancels the stored one (sum near zero), which
     * gives ERASING. For SCALE this test is on the product: 2 then 0.5 erases, while 2 then -2
     * merges to -4.
     */
    MergeResult checkMerge(Kind type, double... params) {
      if (this.type != type) {
        return MergeResult.NONE;
      }
      // Through scaleBy, translateBy and rotateBy, each kind always carries the same number of
      // values (SCALE 1, TRANSLATE 2, ROTATE 1), so values and params line up index by index.
      for (int i = 0; i < params.length; i++) {
        double combined = type.combine(values[i], params[i]);
        if (!GeometryUtils.isNearZero(type == Kind.SCALE ? combined - 1 : combined)) {
          return MergeResult.MERGE;
        }
      }
      return MergeResult.ERASING;
    }

    void appendTo(StringBuilder s, Format format) {
      type.appendTo(s, format, values);
    }

    void accumulate(double... params) {
      for (int i = 0; i < params.length; i++) {
        values[i] = type.combine(values[i], params[i]);
      }
    }
  }

  /**
   * Each kind defines how two of its values combine; for example, scale 2 then 3 becomes 6, and
   * rotate 30 then 15 becomes 45.
   */
  static enum Kind {
    TRANSLATE {
      @Override
      double combine(double v1, double v2) {
        return v1 + v2;
      }
    },
    SCALE {
      @Override
      double combine(double v1, double v2) {
        return v1 * v2;
      }
    },
    ROTATE {
      @Override
      double combine(double v1, double v2) {
        return v1 + v2;
      }
    },
    MIRROR_Y {
      @Override
      double combine(double v1, double v2) {
        return v1 * v2;
      }
    };

    abstract double combine(double v1, double v2);

    /**
     * Appends the transformation value to a command string.
     * 
     * @param s string buffer to append command to
     * @param format a list format valid for current transformation list.
     * @param values values of the transformation
     */
    void appendTo(StringBuilder s, Format format, double... values) {
      format.write(s, this, values);
    }
  }

  private interface OpWriter {
    void write(StringBuilder s, Kind type, double... values);
  }

  /**
   * Output format of the transformation list.
   * 
   * 
   */
  public static enum Format {

    /**
     * Writes the kind's lower-case name followed by its values in parentheses, for example
     * translate(10,5) or rotate(90).
     */
    SVG(new OpWriter() {
      @Override
      public void write(StringBuilder s, Kind type, double... params) {
        s.append(type.name().toLowerCase());
        s.append("(");
        for (int i = 0; i < params.length; i++) {
          if (i > 0) {
            s.append(",");
          }
          s.append(GeometryUtils.formatNumber(params[i], false));
        }
        s.append(")");
      }
    }),

    /** Format of PDF content stream. */
    PDF(new OpWriter() {
      // Each step becomes the six numbers a b c d e f of a PDF matrix followed by the cm operator;
      // for example, translate 10, 5 gives 1 0 0 1 10 5 cm.
      @Override
      public void write(StringBuilder s, Kind type, double... params) {
        switch (type) {
        case TRANSLATE:
          // translate to params
          s.append("1 0 0 1 ");
          s.append(GeometryUtils.formatNumber(params[0], false));
          s.append(" ");
          s.append(GeometryUtils.formatNumber(params[1], false));
          break;
        case SCALE:
          // Only the first value is used, which gives a uniform scale: a factor of 2 writes 2 0 0
          // 2 0 0.
          s.append(GeometryUtils.formatNumber(params[0], false));
          s.append(" 0 0 ").append(GeometryUtils.formatNumber(params[0], false));
          s.append(" 0 0");
          break;
        case ROTATE:
          // Stored angles are in degrees and are converted back to radians here; 90 gives cos 0
          // and sin 1 up to rounding, which yields the matrix 0 1 -1 0 0 0.
          double rad = Math.toRadians(params[0]);
          double sin = Math.sin(rad);
          double cos = Math.cos(rad);
          s.append(GeometryUtils.formatNumber(cos, false)).append(" ").append(
              GeometryUtils.formatNumber(sin, false)).append(" ").append(
              GeometryUtils.formatNumber(-sin, false)).append(" ").append(
              GeometryUtils.formatNumber(cos, false));
          s.append(" 0 0");
          break;
        case MIRROR_Y:
          // Ignores the step's values and always writes a flip of the y axis.
          s.append("1 0 0 -1 0 0");
          break;
        }
        s.append(" cm ");
      }
    });

    private final OpWriter writer;

    Format(OpWriter writer) {
      this.writer = writer;
    }

    public void write(StringBuilder s, Kind type, double... params) {
      writer.write(s, type, params);
    }
  }

  /**
   * Product of every factor passed to scaleBy other than 1; it is kept even when scale steps merge
   * or cancel in the list, so 2 then 0.5 leaves 1 here and no scale step at all.
   */
  public double getScale() {
    return scale;
  }

  private final List<Operation> ops = new ArrayList<Operation>();
  private final Format format;

  private double scale = 1;

  public TransformList(Format format) {
    this.format = format;
  }

  /**
   * Copies the source's steps and scale; copyFrom does not read format, so format can be set
   * afterwards.
   */
  TransformList(TransformList src) {
    copyFrom(src);
    this.format = src.format;
  }

  /**
   * singleVal ends up true when there are no values or when at least one value is not near zero;
   * otherwise the step is dropped. For example, translate 5,0 then -5,0 erases the first step,
   * while 5,0 then 3,2 merges into 8,2. Only the last step is checked, so translate 1,0, rotate
   * 30, rotate -30, translate 2,0 ends as a single translate 3,0 once the rotations cancel.
   */
  private void addOperation(Kind type, double... values) {
    boolean singleVal = values.length == 0;
    if (!singleVal) {
      for (double d : values) {
        singleVal = !GeometryUtils.isNearZero(d);
        if (singleVal) {
          break;
        }
      }
    }
    if (!singleVal) {
      // operations whose values are all zero are not added
      return;
    }
    if (!ops.isEmpty()) {
      Operation lastOp = ops.get(ops.size() - 1);
      switch (lastOp.checkMerge(type, values)) {
      case MERGE:
        lastOp.accumulate(values);
        return;
      case NONE:
        break;
      case ERASING:
        ops.remove(ops.size() - 1);
        return;
      }
    }
    ops.add(new Operation(type, values));
  }

  String scaleBy(double f) {
    // A factor of exactly 1 changes nothing and adds no step.
    if (f != 1) {
      scale *= f;
      addOperation(Kind.SCALE, f);
    }
    // Returns the whole list as text after the step, not just the new part.
    return toString();
  }

  String translateBy(double dx, double dy) {
    addOperation(Kind.TRANSLATE, dx, dy);
    return toString();
  }

  void copyFrom(TransformList src) {
    ops.clear();
    // Values are copied because accumulate changes arrays in place, so merges in this list leave
    // src unchanged; going through addOperation also applies the zero, merge and erase rules
    // again.
    for (Operation srcOp : src.ops) {
      double[] values = new double[srcOp.values.length];
      System.arraycopy(srcOp.values, 0, values, 0, values.length);
      addOperation(srcOp.type, values);
    }
    scale = src.scale;
  }

  String rotateBy(double angle) {
    // The angle arrives in radians and is stored in degrees, the unit that SVG rotate() uses; the
    // PDF writer converts it back.
    addOperation(Kind.ROTATE, Math.toDegrees(angle));
    return toString();
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    // Steps are joined by single spaces in list order.
    for (int i = 0; i < ops.size(); i++) {
      if (i > 0) {
        s.append(" ");
      }
      ops.get(i).appendTo(s, format);
    }
    return s.toString();
  }
}
