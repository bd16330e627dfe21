/*
 * Turns a named symbol's text definition from SymbolLibrary into a cached program of steps, then
 * runs those steps to size, draw and render a furniture shape. load parses each command string
 * once and sorts it into three lists: commands, which are applied on every load to set sizes,
 * limits, palette and flags; visual steps, which rebuild replays to draw the plan outline through
 * nine anchor slots; and draw steps, which applyLayout replays to shape 3D meshes through a matrix
 * stack. Parsed data is shared between instances through a static cache keyed by symbol name,
 * while per-instance settings are reset in applyParsed. IF, ELSE and ENDIF lines gate the later
 * steps in both step lists through a running boolean flag.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Position;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.render.CuboidMesh;
import com.ml.planik.view.render.Fixture;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A shape whose geometry, limits and 3D body all come from a symbol definition loaded by name;
 * load must run before rebuild or applyLayout, both of which read data.
 */
public final class ParsedShape extends Shape {

  /** Anchors of the nine slots; see {@link #slots}. The corners are the shape's own (y grows downwards). */
  final Anchor topLeft = corner00, topRight = corner10, bottomLeft = corner01, bottomRight = corner11,
      point1 = new Anchor(), point2 = new Anchor(), point3 = new Anchor(), point4 = new Anchor(), point5 = new Anchor();

  /** Colours of the parts, white until set. */
  private int[] partColors;
  /**
   * Parsed data per symbol name. It is filled on the first load of a name and reused by every
   * later load of that name on any instance, so any values a parser branch evaluated at parse time
   * are fixed into the cache.
   */
  private static final Map<String, ShapeData> parsedCache = new HashMap<>();
  /**
   * Matches a depth reference, optionally scaled by one digit with an optional leading dot: "$H"
   * gives scale 1, "$.5H" gives 0.5 and "$2H" gives 2.
   */
  private static final Pattern heightPattern = Pattern.compile("[$]([.]?\\d)?H");
  /**
   * A variable definition such as "w=12.5"; the right side must be a plain number, not another
   * variable.
   */
  private static final Pattern variablePattern = Pattern.compile("(\\w+)=(\\d+([.]\\d+)?)");
  private static final Pattern ratioPattern = Pattern.compile("#ratio=(\\d+([.]\\d+)?)");
  /**
   * Group 1 is the width and group 4 the optional height; when the height is omitted, group 4 is
   * null and parses to a zero Value.
   */
  private static final Pattern sizePattern = Pattern.compile("#size=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
  private static final Pattern minPattern = Pattern.compile("#min=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
  private static final Pattern maxPattern = Pattern.compile("#max=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
  private static final Pattern topPattern = Pattern.compile("#top=(\\d+([.]\\d+)?)");
  private static final Pattern bottomPattern = Pattern.compile("#bottom=(\\d+([.]\\d+)?)");
  /**
   * Accepts 2, 4 or 6 comma-separated values made of digits, dots and minus signs; see the extend
   * branch in load for how they are laid out.
   */
  private static final Pattern extendPattern = Pattern.compile("#extend=([0-9,.-]+)");
  /**
   * A comma-separated list of allowed sizes, such as "#widths=60,80,90", that becomes a snapping
   * table.
   */
  private static final Pattern widthsPattern = Pattern.compile("#widths=((\\d+([.]\\d+)?,?)+)");
  private static final Pattern heightsPattern = Pattern.compile("#heights=((\\d+([.]\\d+)?,?)+)");
  /**
   * With matches(), the lazy group still has to consume the whole rest of the line, so group 1 is
   * everything after "#sizeKey=".
   */
  private static final Pattern sizeKeyPattern = Pattern.compile("#sizeKey=(.*?)");
  private static final Pattern minYSizePattern = Pattern.compile("#minYSize=(\\d+([.]\\d+)?)");
  /**
   * A slot name (tl, tr, bl, br or 1 to 5) followed by 2, 4 or 6 comma-separated values; the
   * values may name variables or use a "$H" depth reference.
   */
  private static final Pattern vertexPattern = Pattern.compile("V(tl|tr|bl|br|[1-5]):([$0-9a-zA-Z,.-]+)");
  /**
   * M plus a slot, then an optional colon and a fill spec that SpecBase parses.
   */
  private static final Pattern marginPattern = Pattern.compile("M(tl|tr|bl|br|[1-5]):?(f?.*?)?");
  private static final Pattern labelPattern = Pattern.compile("L(tl|tr|bl|br|[1-5])");
  /**
   * Groups: 1 and 2 are the start and end slots, 4 is an optional integer dash length, 5 is the
   * line kind name, 6 is the line width, and 9 is an optional lower-case hex colour.
   */
  private static final Pattern sideLabelPattern = Pattern.compile("SL(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]),((\\d+),)?([a-z]+),(-?\\d+([.]\\d+)?)(,([0-9a-f]{6}))?");
  private static final Pattern sideMarkPattern = Pattern.compile("SM(tl|tr|bl|br|[1-5])");
  private static final Pattern arrowPattern = Pattern.compile("A(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5])");
  private static final Pattern cornerPattern = Pattern.compile("C(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5])");
  /**
   * Slot, radius value, and an optional spec of an optional "f" and at most one digit.
   */
  private static final Pattern circlePattern = Pattern.compile("CI:(tl|tr|bl|br|[1-5]):([$0-9a-zA-Z,.-]+):?(f?\\d?)?");
  private static final Pattern circle2Pattern = Pattern.compile("CI2:(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]):?(f?\\d?)?");
  /**
   * Groups: 1 is a digit from 0 to 2, 2 is the type text, 3, 5 and 7 are three numbers, and 10 is
   * an optional hex colour; load builds a RingStep from it.
   */
  private static final Pattern textPattern = Pattern.compile("T([0-2]):(.+?):(\\d+([.]\\d+)?):(\\d+([.]\\d+)?):(\\d+([.]\\d+)?)(:([0-9a-fA-F]{6}))?");
  private static final Pattern strPattern = Pattern.compile("STR:([sm]):(\\d+([.]\\d+)?)");
  private static final Pattern colorPattern = Pattern.compile("COL:(([0-9a-fA-F]{6},?)+)");
  private static final Pattern colorIndexPattern = Pattern.compile("CP:([0-9]):(\\d+)");
  /**
   * Four slots, each optionally followed by ";" and a value, and then an optional spec that goes
   * to SpecBase.
   */
  private static final Pattern rectPattern = Pattern.compile("R(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:?(f?.*d?)?");
  /**
   * Because the value part cannot contain "=", the regex backtracks from ">" or "<" to the
   * two-character operators, so "IFwidth>=90" matches with ">=". Only width and height may appear
   * in the second clause.
   */
  private static final Pattern conditionPattern = Pattern.compile("IF(width|height|top|bottom)(>|<|=|>=|<=)([0-9a-zA-Z,.-]+)((and|or)(width|height)(>|<|=|>=|<=)([0-9a-zA-Z,.-]+))?");
  private static final Pattern modelPattern = Pattern.compile("MOD3D:(.+?)");
  /**
   * Exact stack codes such as "ST.po"; load checks this before stepDirPattern, so a bare "ST.r"
   * becomes a stack reset and not a direction step.
   */
  private static final Pattern stepPattern = Pattern.compile("ST[.](r|po|pu|puB|puC|scB|scBC|scC)");
  /**
   * A direction letter immediately followed by a value, such as "ST.u12". Colons are not allowed
   * in the value, so rotate lines such as "ST.rX:..." do not match here.
   */
  private static final Pattern stepDirPattern = Pattern.compile("ST[.](u|d|l|r|f|b)([0-9a-zA-Z,.-]+)");
  /**
   * Axis, a first value, and two "offset,factor" pairs; each pair must contain at least two
   * comma-separated parts, because load reads indexes 0 and 1.
   */
  private static final Pattern rotatePattern = Pattern.compile("ST[.]r(X|Y|Z):([0-9a-zA-Z.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
  /**
   * Three "offset,factor" pairs, one each for x, y and z.
   */
  private static final Pattern translatePattern = Pattern.compile("ST[.]t:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
  private static final Pattern boxSizePattern = Pattern.compile("BS:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
  private static final Pattern boxCenterPattern = Pattern.compile("BCS:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
  private static final Pattern bodyPattern = Pattern.compile("B[.](b|po|pu)");
  private static final Pattern bodyColorPattern = Pattern.compile("BC[.](b|po|pu)");
  private static final Pattern boxOutlinePattern = Pattern.compile("BO:(flb|frb|flt|frt|blb|brb|blt|brt):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
  /**
   * A part index, three "offset,factor" pairs, and an optional triple of axis letters that chooses
   * which dimension each factor multiplies.
   */
  private static final Pattern cuboidPattern = Pattern.compile("CS:([0-9]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)(:([wdh]),([wdh]),([wdh]))?");
  private static final Pattern centerPattern = Pattern.compile("C[.](b)");
  /**
   * Either a single palette digit or a longer hex colour; see IndexStep.
   */
  private static final Pattern ringPattern = Pattern.compile("C3:([0-9a-f]+)");
  private static final Pattern visibilityPattern = Pattern.compile("V3:(ba|ca|bu|bd|bl|br|bf|bb|ct|cb|cs):([01])");
  private static final Pattern illuminationPattern = Pattern.compile("I3:([bc]):([01])");
  private String name;
  private ShapeData data;
  /**
   * Width-to-depth ratio from #ratio; -1 means the two sizes are not tied together.
   */
  private double ratio = -1;
  /**
   * Holds the top value: TopStep writes it, initWidth passes it to setTop, and computeTop returns
   * it. It is 250 unless #top is given.
   */
  private double width = 250;
  /**
   * Holds the bottom value: BottomStep writes it, initHeight passes it to setBottom, and
   * computeBottom returns it. It is 245 unless #bottom is given.
   */
  private double height = 245;
  /**
   * -1 means no limit of its own, so the getter defers to the superclass; the same rule holds for
   * the next three fields.
   */
  private double minWidth = -1;
  private double minHeight = -1;
  private double maxWidth = -1;
  private double maxHeight = -1;
  /**
   * Set by #minYSize through MinYSizeStep and returned by computeHeight; it is 0 by default.
   */
  private double offset = 0;
  /**
   * The largest part count among the visual steps. It sets the length of partColors and is the
   * value getType returns.
   */
  private int partCount;

  /**
   * Palette from the last COL line; returned as the default colours, and null when the symbol has
   * none.
   */
  private int[] colors;
  /**
   * Maps a handle index to a ColorPalette code taken from CP lines; it is created only when the
   * first CP line is applied.
   */
  private Map<Integer, Integer> colorMap;

  /**
   * Set by SizeStep. load clears it before applying commands, so only symbols with a #size line
   * report a fixed size.
   */
  private boolean sizeFixed;
  private boolean mirrorableX;
  private boolean mirrorableY;
  private boolean hatched;
  private boolean notRotatable = false;
  private boolean symVertical = false;

  /**
   * The last #extend command. applyParsed stores it without applying it, so it affects drawing
   * only through drawOverlay.
   */
  private ExtendStep frameStep;
  /**
   * Tables from #widths and #heights. The setters snap requested sizes to them, and they stay null
   * when the definition has no such line.
   */
  private ScaleTableStep widthScale;
  private ScaleTableStep heightScale;

  /**
   * Set from #sizeKey and returned by getSymbolKey.
   */
  private String modelPath;


  /**
   * The order here is the index order that cornerIndex returns: tl is 0, tr 1, bl 2, br 3, and
   * points 1 to 5 are 4 to 8. Every parsed step stores such an index rather than an Anchor.
   */
  private final Anchor[] slots =
      {topLeft, topRight, bottomLeft, bottomRight, point1, point2, point3, point4, point5};

  /**
   * Only passes the flags to Shape; data stays null until load succeeds.
   */
  public ParsedShape(int flags) {
    super(flags);
  }

  /**
   * Re-applies the cached commands to this instance, derives the part count and colours, then sets
   * top and bottom and marks the geometry dirty. It runs after every load, whether the data came
   * from the cache or a fresh parse.
   */
  private void applyParsed() {
    // Reset so that a symbol keeps no palette, sizes, limits, tables or flags from a previous load.
    colors = null;
    colorMap = null;
    modelPath = null;
    frameStep = null;
    widthScale = null;
    heightScale = null;
    ratio = -1;
    width = 250;
    height = 245;
    minWidth = -1;
    minHeight = -1;
    maxWidth = -1;
    maxHeight = -1;
    offset = 0;
    mirrorableX = false;
    mirrorableY = false;
    hatched = false;
    notRotatable = false;
    symVertical = false;
    // Commands run in list order, so a later line overrides an earlier one. A #ratio line must
    // come before #size or #min for those commands to see the ratio, and a #widths line must come
    // before #size for the size to be snapped.
    for (Command c : data.commands) {
      // ExtendStep and ScaleTableStep are kept rather than applied: the first is needed for
      // overlays and the tables for later setter calls.
      if (c instanceof ExtendStep) {
        frameStep = (ExtendStep) c;
      } else if (c instanceof ScaleTableStep) {
        ScaleTableStep sts = (ScaleTableStep) c;
        if (sts.dimension == 0) {
          widthScale = sts;
        } else if (sts.dimension == 1) {
          heightScale = sts;
        }
      } else {
        c.apply(this);
      }
    }

    // Example: visual steps with specs "f2" (3 parts) and "4" (5 parts) give a partCount of 5.
    // Steps without an indexed spec count 0.
    partCount = 0;
    for (Step step : data.visualSteps) {
      int sc = step.count();
      if (sc > partCount) {
        partCount = sc;
      }
    }
    // Colours chosen for this instance survive a reload when the part count is unchanged.
    // Otherwise a new array is made, and every part starts white.
    if (partColors == null || partColors.length != partCount) {
      partColors = new int[partCount];
      for (int i = 0; i < partColors.length; i++) {
        partColors[i] = 0xffffff;
      }
    }
    // Top and bottom are set only after all commands have run, so the final #top and #bottom
    // values win.
    initWidth(width);
    initHeight(height);
    updateShape();
  }

  /**
   * Only wraps the text; a variable is looked up now, but a depth reference is resolved later by
   * evaluate.
   */
  private static Value parseValue(String v, Map<String, Double> vars) {
    return new Value(v, vars);
  }

  /**
   * Splits on commas and evaluates each entry against this shape right away, with blank entries
   * giving 0. Example: "60,,90" gives {60, 0, 90}. String.split drops trailing empty strings, so
   * "60,90," gives two entries.
   */
  private double[] parseValues(String v, Map<String, Double> vars) {
    String[] split = v.split(",");
    double[] res = new double[split.length];
    int i = 0;
    for (String vl : split) {
      res[i++] = GeometryUtils.isBlank(vl) ? 0 : parseValue(vl, vars).evaluate(this);
    }
    return res;
  }

  /**
   * Maps a slot name to an index in slots, for example "br" to 3 and "3" to 6. Any digit other
   * than 1 to 4 falls to 8; the patterns only allow 1 to 5.
   */
  private int cornerIndex(String st) {
    if ("tl".equals(st)) {
      return 0;
    } else if ("tr".equals(st)) {
      return 1;
    } else if ("bl".equals(st)) {
      return 2;
    } else if ("br".equals(st)) {
      return 3;
    }
    switch (Integer.valueOf(st)) {
    case 1:
      return 4;
    case 2:
      return 5;
    case 3:
      return 6;
    case 4:
      return 7;
    default:
      return 8;
    }
  }

  /**
   * A blank value gives 0; otherwise commas become dots before Double.valueOf parses the text.
   */
  private static double parseNumber(String value) {
    if (value.trim().length() == 0) {
      return 0;
    }
    return Double.valueOf(value.replaceAll(",", "."));
  }

  /**
   * Returns the #top value held in the width field.
   */
  @Override
  public double computeTop() {
    return width;
  }

  /**
   * Returns the #bottom value held in the height field.
   */
  @Override
  public double computeBottom() {
    return height;
  }

  /**
   * Returns the #minYSize value, which is 0 unless set.
   */
  @Override
  public double computeHeight() {
    return offset;
  }

  @Override
  public double getMinWidth() {
    // The -1 sentinel is compared with a tolerance; #min=40,... gives 40, and otherwise the
    // superclass limit applies.
    return GeometryUtils.isNearZero(minWidth - -1)? super.getMinWidth(): minWidth;
  }

  @Override
  public boolean canMirrorX() {
    return mirrorableX;
  }

  public boolean isSizeFixed() {
    return sizeFixed;
  }

  @Override
  protected double getMaxWidth() {
    return GeometryUtils.isNearZero(maxWidth - -1)? super.getMaxWidth(): maxWidth;
  }

  /**
   * #notRotatable can only remove rotation; otherwise the superclass decides.
   */
  @Override
  public boolean canRotate() {
    return !notRotatable && super.canRotate();
  }

  @Override
  public String getShapeName() {
    return name;
  }

  @Override
  public int[] getDefaultColors() {
    return colors;
  }

  @Override
  public boolean canMirrorY() {
    return mirrorableY;
  }

  /**
   * Only an exact ratio of 1 gives one dimension. The default -1, or a ratio such as 2, gives two.
   */
  @Override
  public int getDimensionCount() {
    return ratio == 1? 1: 2;
  }

  /**
   * Without draw steps, the superclass builds the body. Otherwise each draw step runs in order
   * while the gate flag is true. DrawStep.filter passes the flag through unchanged, so only
   * condition, ELSE and ENDIF steps change it, and their apply does nothing.
   */
  @Override
  public void applyLayout(RenderContext renderer, MatrixStack matrix, double bodyChecksum) {
    if (data.drawSteps.isEmpty()) {
      super.applyLayout(renderer, matrix, bodyChecksum);
    } else {
      // The flag starts true, so steps before the first IF always run. Conditions do not nest:
      // each IF replaces the flag, and any ENDIF sets it back to true.
      boolean flag = true;
      for (Step step : data.drawSteps) {
        flag = step.filter(this, flag);
        if (flag) {
          if (step instanceof DrawStep) {
            ((DrawStep) step).draw(this, renderer, matrix, bodyChecksum);
          } else {
            step.apply(this);
          }
        }
      }
    }
  }

  @Override
  public boolean isSymmetric() {
    return symVertical;
  }

  /**
   * #hatch offers every FillPattern; without it the shape offers none.
   */
  @Override
  public FillPattern[] getHatchTypes() {
    return hatched?FillPattern.values():null;
  }

  @Override
  public String getSymbolKey() {
    return modelPath;
  }

  /**
   * Only symbols with an #extend line add to the overlay bounds.
   */
  @Override
  public void drawOverlay(BoundingBox box) {
    if (frameStep == null) {
      return;
    }
    frameStep.drawOverlay(this, box);
  }

  /**
   * A CP mapping for this index wins when ColorPalette knows its code; an unknown code or an
   * unmapped index falls back to the superclass handle.
   */
  @Override
  public ColorPalette getHandle(int index) {
    if (colorMap != null && colorMap.containsKey(index)) {
      ColorPalette p = ColorPalette.fromCode(colorMap.get(index));
      if (p != null) {
        return p;
      }
    }
    return super.getHandle(index);
  }

  /**
   * Uses the cached data for a known name; otherwise parses the library's command strings, caches
   * the result and applies it. For a name the library lacks, data is left as an empty ShapeData,
   * nothing is cached, and applyParsed is skipped, so the previous settings stay.
   */
  public void load(String symbolName) {
    if (symbolName == null) {
      return;
    }
    this.name = symbolName;
    sizeFixed = false;
    data = parsedCache.get(name);
    if (data != null) {
      applyParsed();
      return;
    }
    data = new ShapeData();
    // parse
    String[] values = SymbolLibrary.commands.get(name);
    if (values == null) {
      return;
    }
    // Variables are resolved when each Value is built, so a variable is visible only to lines that
    // come after its definition.
    Map<String, Double> vars = new HashMap<>();
    // A zero constant that stands in for coordinates a short vertex or extend list leaves out.
    Value none = new Value(null, vars);
    // The first pattern that matches decides what a line becomes. The branch order therefore
    // matters wherever patterns share a prefix, such as the ST. forms and SM against SMC.
    for (String v : values) {
      Matcher m = ratioPattern.matcher(v);
      if (m.matches()) {
        // Evaluated now against this instance, so a "$H" here uses this shape's depth at first
        // parse, and that number is what the cache keeps.
        data.commands.add(new RatioStep(parseValue(m.group(1), vars).evaluate(this)));
        continue;
      }
      m = topPattern.matcher(v);
      if (m.matches()) {
        // The int cast truncates, so "#top=12.7" stores 12.
        data.commands.add(new TopStep((int)parseValue(m.group(1), vars).evaluate(this)));
        continue;
      }
      m = bottomPattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new BottomStep((int)parseValue(m.group(1), vars).evaluate(this)));
        continue;
      }
      m = widthsPattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new ScaleTableStep(0, parseValues(m.group(1), vars)));
        continue;
      }
      m = heightsPattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new ScaleTableStep(1, parseValues(m.group(1), vars)));
        continue;
      }
      m = sizePattern.matcher(v);
      if (m.matches()) {
        // A missing height (group 4 null) evaluates to 0; SizeStep derives the height from the
        // ratio anyway when a positive ratio is set.
        data.commands.add(new SizeStep(
            parseValue(m.group(1), vars).evaluate(this),
            parseValue(m.group(4), vars).evaluate(this)));
        continue;
      }
      m = minPattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new MinSizeStep(
            parseValue(m.group(1), vars).evaluate(this),
            parseValue(m.group(4), vars).evaluate(this)));
        continue;
      }
      m = maxPattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new MaxSizeStep(
            parseValue(m.group(1), vars).evaluate(this),
            parseValue(m.group(4), vars).evaluate(this)));
        continue;
      }
      m = minYSizePattern.matcher(v);
      if (m.matches()) {
        data.commands.add(new MinYSizeStep(parseValue(m.group(1), vars).evaluate(this)));
        continue;
      } else if ("#mirrorx".equals(v)) {
        data.commands.add(new MirrorXStep(true));
      } else if ("#mirrory".equals(v)) {
        data.commands.add(new MirrorYStep(true));
      } else if ("#hatch".equals(v)) {
        data.commands.add(new HatchStep(true));
      } else if ("#notRotatable".equals(v)) {
        data.commands.add(new NotRotatableStep());
      } else if ("#symVert".equals(v)) {
        data.commands.add(new SymVertStep());
      } else {
        // The range always attaches to point 1 (slot index 4). With 2 values they become lo and hi
        // and the coordinates are 0; with 4 they are x1, lo, x2, hi; with 6 they are x1, y1, lo,
        // x2, y2, hi. Any other count adds no command.
        m = extendPattern.matcher(v);
        if (m.matches()) {
          int glueIndex = cornerIndex("1");
          String[] split = m.group(1).split(",");
          if (split.length == 2) {
            data.commands.add(new ExtendStep(glueIndex, none, none, parseValue(split[0], vars), none, none, parseValue(split[1], vars)));
          } else if (split.length == 4) {
            data.commands.add(new ExtendStep(glueIndex, parseValue(split[0], vars), none,
                parseValue(split[1], vars), parseValue(split[2], vars), none,
                parseValue(split[3], vars)));
          } else if (split.length == 6) {
            data.commands.add(new ExtendStep(glueIndex, parseValue(split[0], vars),
                parseValue(split[1], vars),
                parseValue(split[2], vars), parseValue(split[3], vars),
                parseValue(split[4], vars),
                parseValue(split[5], vars)));
          }
          continue;
        }
        m = sizeKeyPattern.matcher(v);
        if (m.matches()) {
          String key = m.group(1);
          // A blank key is ignored and leaves modelPath null.
          if (!GeometryUtils.isBlank(key)) {
            data.commands.add(new ModelPathStep(key));
          }
          continue;
        }

        m = colorIndexPattern.matcher(v);
        if (m.matches()) {
          data.commands.add(new ColorMapStep(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2))));
          continue;
        }

        // Every remaining "#" line is dropped here, so an unknown directive never reaches the
        // geometry patterns below.
        if (v.startsWith("#")) {
          continue;
        }
        m = variablePattern.matcher(v);
        if (m.matches()) {
          // Later definitions of the same name replace earlier ones for the lines that follow.
          vars.put(m.group(1), parseNumber(m.group(2)));
          continue;
        }

        // Same 2, 4 or 6 value layout as #extend, but for any slot. Any other count is consumed
        // and adds nothing.
        m = vertexPattern.matcher(v);
        if (m.matches()) {
          int corner = cornerIndex(m.group(1));
          String[] split = m.group(2).split(",");
          if (split.length == 2) {
            data.visualSteps.add(new RangeStep(corner, none, none, parseValue(split[0], vars), none, none, parseValue(split[1], vars)));
          } else if (split.length == 4) {
            data.visualSteps.add(new RangeStep(corner, parseValue(split[0], vars), none,
                parseValue(split[1], vars), parseValue(split[2], vars), none,
                parseValue(split[3], vars)));
          } else if (split.length == 6) {
            data.visualSteps.add(new RangeStep(corner, parseValue(split[0], vars),
                parseValue(split[1], vars),
                parseValue(split[2], vars), parseValue(split[3], vars),
                parseValue(split[4], vars),
                parseValue(split[5], vars)));
          }
          continue;
        }
        m = strPattern.matcher(v);
        if (m.matches()) {
          // "s" selects the second fill setting, and "m" the first.
          data.visualSteps.add(new TextStep("s".equals(m.group(1)), parseValue(m.group(2), vars)));
          continue;
        }
        m = marginPattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new MarginStep(cornerIndex(m.group(1)), m.group(2)));
          continue;
        }
        m = labelPattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new LabelStep(cornerIndex(m.group(1))));
          continue;
        }
        m = sideLabelPattern.matcher(v);
        if (m.matches()) {
          // A missing dash length gives 7; it scales the dash pattern of dashed lines.
          String widthValue = m.group(4);
          double indentSize = GeometryUtils.isBlank(widthValue)? 7 : parseValue(widthValue, vars).evaluate(this);
          data.visualSteps.add(new LineStyleStep(
              cornerIndex(m.group(1)), cornerIndex(m.group(2)), indentSize, m.group(5),
              parseValue(m.group(6), vars).evaluate(this), m.group(9)));
          continue;
        }
        m = sideMarkPattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new SideMarkStep(cornerIndex(m.group(1))));
          continue;
        } else if (v.startsWith("SMC")) {
          data.visualSteps.add(new ShapeMarkStep());
          continue;
        }
        m = arrowPattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new ArrowStep(cornerIndex(m.group(1)), cornerIndex(m.group(2))));
          continue;
        }
        m = cornerPattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new TriangleStep(cornerIndex(m.group(1)), cornerIndex(m.group(2)), cornerIndex(m.group(3))));
          continue;
        }
        if (v.equals("CLOSE")) {
          data.visualSteps.add(new CloseStep());
          continue;
        }
        m = circlePattern.matcher(v);
        if (m.matches()) {
          // The radius keeps its Value, so a "$H" radius follows the current depth.
          data.visualSteps.add(new CircleStep(
              cornerIndex(m.group(1)), parseValue(m.group(2), vars), m.group(3)));
          continue;
        }
        m = circle2Pattern.matcher(v);
        if (m.matches()) {
          data.visualSteps.add(new ArcStep(
              cornerIndex(m.group(1)), cornerIndex(m.group(2)), m.group(3)));
          continue;
        }
        m = textPattern.matcher(v);
        if (m.matches()) {
          // Argument order differs from group order: the digit in group 1 goes last, as the
          // corner. The three numbers are evaluated in the RingStep constructor.
          data.visualSteps.add(new RingStep(m.group(2), parseValue(m.group(3), vars), parseValue(m.group(5), vars), parseValue(m.group(7), vars), Integer.valueOf(m.group(1)), m.group(10)));
          continue;
        }
        m = colorPattern.matcher(v);
        if (m.matches()) {
          // Example: "COL:ff0000,00ff00" gives {0xff0000, 0x00ff00}. It is a command, so it is
          // applied again on each load.
          String[] split = m.group(1).split(",");
          int[] colors = new int[split.length];
          for (int i = 0; i < split.length; i++) {
            colors[i] = Integer.valueOf(split[i], 16);
          }
          data.commands.add(new PaletteStep(colors));
          continue;
        }
        m = rectPattern.matcher(v);
        if (m.matches()) {
          // Each slot's optional value is passed as raw text and resolved in RectStep against the
          // same variable map.
          data.visualSteps.add(new RectStep(
              cornerIndex(m.group(1)), m.group(2),
              cornerIndex(m.group(3)), m.group(4),
              cornerIndex(m.group(5)), m.group(6),
              cornerIndex(m.group(7)), m.group(8),
              m.group(9), vars));
          continue;
        }
        m = conditionPattern.matcher(v);
        if (m.matches()) {
          // Group 5 is null for a single clause, which makes ConditionStep check only the first
          // comparison.
          Step step = new ConditionStep(
              m.group(1), m.group(2), parseValue(m.group(3), vars),
              m.group(5), m.group(6), m.group(7), parseValue(m.group(8), vars));
          // The same step object goes into both lists, so one IF gates the 2D outline and the 3D
          // body alike.
          data.visualSteps.add(step);
          data.drawSteps.add(step);
          continue;
        }
        if ("ELSE".equals(v)) {
          Step step = new ElseStep();
          data.visualSteps.add(step);
          data.drawSteps.add(step);
          continue;
        }
        if ("ENDIF".equals(v)) {
          Step step = new EndIfStep();
          data.visualSteps.add(step);
          data.drawSteps.add(step);
          continue;
        }
        m = stepPattern.matcher(v);
        if (m.matches()) {
          data.drawSteps.add(new StackStep(m.group(1)));
          continue;
        }
        m = stepDirPattern.matcher(v);
        if (m.matches()) {
          // The single value goes to the matrix-stack step method for the given direction letter.
          data.drawSteps.add(new RotateStep(m.group(1), parseValue(m.group(2), vars)));
          continue;
        }
        m = rotatePattern.matcher(v);
        if (m.matches()) {
          // Each pair is written "offset,factor", so index 1 is the factor and index 0 the offset;
          // the same layout holds for the translate, box, cuboid and outline lines below.
          String[] firstParts = m.group(3).split(",");
          String[] secondParts = m.group(4).split(",");
          data.drawSteps.add(new LineStep(m.group(1), parseValue(m.group(2), vars),
                                          parseValue(firstParts[1], vars), parseValue(firstParts[0], vars),
                                          parseValue(secondParts[1], vars), parseValue(secondParts[0], vars)));
          continue;
        }
        m = translatePattern.matcher(v);
        if (m.matches()) {
          String[] xs = m.group(1).split(",");
          String[] ys = m.group(2).split(",");
          String[] zs = m.group(3).split(",");
          data.drawSteps.add(new PointStep(parseValue(xs[1], vars), parseValue(xs[0], vars),
                                          parseValue(ys[1], vars), parseValue(ys[0], vars),
                                          parseValue(zs[1], vars), parseValue(zs[0], vars)));
          continue;
        }
        m = boxSizePattern.matcher(v);
        if (m.matches()) {
          String[] xs = m.group(1).split(",");
          String[] ys = m.group(2).split(",");
          String[] zs = m.group(3).split(",");
          // BS passes false and BCS passes true; BoxStep uses that flag to choose between the two
          // body meshes.
          data.drawSteps.add(new BoxStep(false, parseValue(xs[1], vars), parseValue(xs[0], vars),
                                          parseValue(ys[1], vars), parseValue(ys[0], vars),
                                          parseValue(zs[1], vars), parseValue(zs[0], vars)));
          continue;
        }
        m = boxCenterPattern.matcher(v);
        if (m.matches()) {
          String[] xs = m.group(1).split(",");
          String[] ys = m.group(2).split(",");
          String[] zs = m.group(3).split(",");
          data.drawSteps.add(new BoxStep(true, parseValue(xs[1], vars), parseValue(xs[0], vars),
                                          parseValue(ys[1], vars), parseValue(ys[0], vars),
                                          parseValue(zs[1], vars), parseValue(zs[0], vars)));
          continue;
        }
        m = bodyPattern.matcher(v);
        if (m.matches()) {
          // B. builds or pushes or pops meshB, and BC. does the same on meshBC.
          data.drawSteps.add(new PaintStep(false, m.group(1)));
          continue;
        }
        m = bodyColorPattern.matcher(v);
        if (m.matches()) {
          data.drawSteps.add(new PaintStep(true, m.group(1)));
          continue;
        }
        m = cuboidPattern.matcher(v);
        if (m.matches()) {
          String[] xs = m.group(2).split(",");
          String[] ys = m.group(3).split(",");
          String[] zs = m.group(4).split(",");
          data.drawSteps.add(new TransformStep(Integer.parseInt(m.group(1)), parseValue(xs[1], vars), parseValue(xs[0], vars),
                                          parseValue(ys[1], vars), parseValue(ys[0], vars),
                                          parseValue(zs[1], vars), parseValue(zs[0], vars),
                                          m.group(6), m.group(7), m.group(8)));
          continue;
        }
        m = centerPattern.matcher(v);
        if (m.matches()) {
          data.drawSteps.add(new CenterStep(m.group(1)));
          continue;
        }
        m = ringPattern.matcher(v);
        if (m.matches()) {
          data.drawSteps.add(new IndexStep(m.group(1)));
          continue;
        }
        m = visibilityPattern.matcher(v);
        if (m.matches()) {
          // "1" shows and "0" hides the named mesh or face.
          data.drawSteps.add(new VisibilityStep2(m.group(1), "1".equals(m.group(2))));
          continue;
        }
        m = boxOutlinePattern.matcher(v);
        if (m.matches()) {
          String[] xs = m.group(2).split(",");
          String[] ys = m.group(3).split(",");
          String[] zs = m.group(4).split(",");
          data.drawSteps.add(new FaceFillStep(m.group(1), parseValue(xs[1], vars), parseValue(xs[0], vars),
                                              parseValue(ys[1], vars), parseValue(ys[0], vars),
                                              parseValue(zs[1], vars), parseValue(zs[0], vars)));
        }
        m = modelPattern.matcher(v);
        if (m.matches()) {
          // The name is matched against Fixture labels when the step is built.
          data.drawSteps.add(new SymbolStep(m.group(1)));
        }
        m = illuminationPattern.matcher(v);
        if (m.matches()) {
          data.drawSteps.add(new VisibilityStep(m.group(1), "1".equals(m.group(2))));
        }
      }
    }
    // Caching only after a full parse means a failed parse (an exception above) leaves no partial
    // entry for the name.
    parsedCache.put(this.name, data);
    applyParsed();
  }

  @Override
  public int getType() {
    return partCount;
  }

  /**
   * Snaps to the width table first, then derives the depth as width / ratio. Example: a table {60,
   * 80, 90} with ratio 2 sets the depth to half the snapped width. super.setHeight is used so that
   * the height table is not applied and the setters do not recurse.
   */
  @Override
  protected void setWidth(double width) {
    if (widthScale != null) {
      width = widthScale.lookup(width);
    }
    super.setWidth(width);
    if (ratio != -1) {
      super.setHeight(width / ratio);
    }
  }

  /**
   * Mirrors setWidth: snaps to the height table, then derives the width as height * ratio through
   * super.setWidth.
   */
  @Override
  protected void setHeight(double height) {
    if (heightScale != null) {
      height = heightScale.lookup(height);
    }
    super.setHeight(height);
    if (ratio != -1) {
      super.setWidth(height * ratio);
    }
  }

  /**
   * Replays the visual steps under the same IF, ELSE and ENDIF gating as applyLayout.
   */
  @Override
  protected void rebuild() {
    boolean flag = true;
    for (Step step : data.visualSteps) {
      flag = step.filter(this, flag);
      if (flag) {
        step.apply(this);
      }
    }
  }

  @Override
  protected double getMinHeight() {
    return GeometryUtils.isNearZero(minHeight - -1) ? super.getMinHeight(): minHeight;
  }

  @Override
  protected double getMaxHeight() {
    return GeometryUtils.isNearZero(maxHeight - -1) ? super.getMaxHeight(): maxHeight;
  }

  /**
   * The result of parsing one symbol: commands for the per-load settings, visualSteps for the plan
   * drawing and drawSteps for the 3D body. Condition steps appear in both step lists.
   */
  private static final class ShapeData {
    private final List<Command> commands = new ArrayList<>();
    private final List<Step> visualSteps = new ArrayList<>();
    private final List<Step> drawSteps = new ArrayList<>();
  }

  private interface Command {
    void apply(ParsedShape shape);
  }

  /**
   * By default a step passes the gate flag through unchanged and owns no numbered parts.
   */
  private abstract static class Step {
    boolean filter(ParsedShape shape, boolean newValue) {
      return newValue;
    }

    int count() {
      return 0;
    }

    abstract void apply(ParsedShape shape);
  }

  /**
   * A parsed number that is either a constant (VAL) or a signed multiple of the shape's depth (H).
   * Example: "-$.5H" evaluates to -0.5 times the depth, and "-w" with w=12 is the constant -12.
   */
  private static final class Value {
    private enum ValueKind {
      VAL, H;
    }

    private final ValueKind kind;
    private final double scale;
    private final double constant;

    /**
     * The sign is stripped first, then the text is tried as a depth reference, then as a variable,
     * and finally as a number with commas read as dots. Blank or unparsable text gives the
     * constant 0.
     */
    Value(String v, Map<String, Double> vars) {
      ValueKind kind = ValueKind.VAL;
      boolean negative = false;
      double constant = 0;
      double scale = 1;
      try {
        if (GeometryUtils.isBlank(v)) {
          return;
        }
        negative = v.startsWith("-");
        if (negative) {
          v = v.substring(1);
        }
        Matcher m = heightPattern.matcher(v);
        if (m.matches()) {
          kind = ValueKind.H;
          String sf = m.group(1);
          scale = GeometryUtils.isBlank(sf)? 1: Double.valueOf(sf);
          return;
        }

        Double number = vars.get(v);
        constant = number != null? number: Double.valueOf(v.replaceAll(",", "."));
      } catch (NumberFormatException e) {
        // unparsable values evaluate to zero
      } finally {
        this.kind = kind;
        this.scale = scale * (negative? -1 : 1);
        this.constant = constant * this.scale;
      }
    }

    /**
     * A VAL value ignores the shape, which is why constructors call evaluate(null); only VAL
     * values work that way, since H reads the shape's depth.
     */
    double evaluate(ParsedShape shape) {
      switch (this.kind) {
      case VAL:
        return this.constant;
      case H:
        return shape.heightValue() * this.scale;
      default:
        throw new IllegalStateException();
      }
    }
  }

  private static final class CloseStep extends Step {
    @Override
    public void apply(ParsedShape shape) {
      shape.closePath();
    }
  }

  /**
   * Holds a slot and two ends for drawSpan. The x and y values stay Values and follow the current
   * size, while lo and hi are fixed at construction with a null shape, so they must be numbers or
   * variables.
   */
  private static class RangeStep extends Step {
    protected final int index;
    private final Value x1;
    private final Value y1;
    private final double lo;
    private final Value x2;
    private final Value y2;
    private final double hi;

    RangeStep(int index, Value x1, Value y1, Value lo, Value x2, Value y2, Value hi) {
      this.index = index;
      this.x1 = x1;
      this.y1 = y1;
      this.lo = lo.evaluate(null);
      this.x2 = x2;
      this.y2 = y2;
      this.hi = hi.evaluate(null);
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawSpan(shape.slots[index], x1.evaluate(shape), y1.evaluate(shape), lo,
          x2.evaluate(shape), y2.evaluate(shape), hi);
    }
  }

  /**
   * Sets the gate back to true whatever came before.
   */
  private static final class EndIfStep extends Step {
    @Override
    void apply(ParsedShape shape) {}

    @Override
    boolean filter(ParsedShape shape, boolean newValue) {
      return true;
    }
  }

  /**
   * Inverts the gate, so steps between ELSE and ENDIF run exactly when the IF branch did not.
   */
  private static final class ElseStep extends Step {
    @Override
    void apply(ParsedShape shape) {}

    @Override
    boolean filter(ParsedShape shape, boolean newValue) {
      return !newValue;
    }
  }

  /**
   * Sets the gate from one or two comparisons, ignoring the incoming flag.
   */
  private static final class ConditionStep extends Step {
    private final Value firstValue;
    private final String firstProp;
    private final String secondProp;
    private final String firstOp;
    private final Value secondValue;
    private final String secondOp;
    private final String logic;

    public ConditionStep(String firstProp, String firstOp, Value firstValue, String logicOperator, String secondProp, String secondOp, Value secondValue) {
      this.firstProp = firstProp;
      this.secondProp = secondProp;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.firstOp = firstOp;
      this.secondOp = secondOp;
      this.logic = logicOperator;
    }

    /**
     * Unknown names give 0; the pattern only lets width, height, top and bottom through.
     */
    private static double property(String name, ParsedShape shape) {
      switch (name) {
      case "width":
        return shape.widthValue();
      case "height":
        return shape.heightValue();
      case "top":
        return shape.topValue();
      case "bottom":
        return shape.bottomValue();
      default:
        return 0;
      }
    }

    /**
     * "=" compares with the GeometryUtils tolerance; an unknown operator gives false.
     */
    private static boolean compare(double first, String op, double second) {
      switch (op) {
      case "=":
        return GeometryUtils.isNearZero(first - second);
      case "<":
        return first < second;
      case "<=":
        return first <= second;
      case ">":
        return first > second;
      case ">=":
        return first >= second;
      }
      return false;
    }

    @Override
    void apply(ParsedShape shape) {}

    /**
     * Example: "IFwidth>100andheight<60" with width 120 and depth 50 gives true; with "or", either
     * comparison alone is enough.
     */
    @Override
    boolean filter(ParsedShape shape, boolean newValue) {
      boolean firstMatch = compare(property(firstProp, shape), firstOp, firstValue.evaluate(shape));
      if (logic == null) {
        return firstMatch;
      }
      boolean secondMatch = compare(property(secondProp, shape), secondOp, secondValue.evaluate(shape));
      return "and".equals(logic)? firstMatch && secondMatch : firstMatch || secondMatch;
    }
  }

  /**
   * Parses a fill spec. A null or other spec means not filled and not indexed (count -1); "f"
   * means filled and not indexed; "f3" means filled with indexed part 3; "fab" means filled,
   * indexed, count 0 and name "ab"; a lone digit "3" means unfilled with indexed part 3.
   */
  private abstract static class SpecBase
      extends Step {
    protected final boolean filled;
    protected final int count;
    protected final String name;
    protected final boolean indexed;

    SpecBase(String spec) {
      this.filled = spec != null && spec.startsWith("f");
      if (this.filled) {
        if (spec.length() == 1) {
          count = -1;
          name = null;
          indexed = false;
        } else if (spec.length() == 2){
          count = spec.charAt(1) - '0';
          name = null;
          indexed = true;
        } else {
          count = 0;
          name = spec.substring(1);
          indexed = true;
        }
      } else if (spec != null && spec.length() == 1 && Character.isDigit(spec.charAt(0))) {
        count = spec.charAt(0) - '0';
        name = null;
        indexed = true;
      } else {
        count = -1;
        name = null;
        indexed = false;
      }
    }

    /**
     * Parts needed by this step: part numbers start at 0, so "f3" needs 4, a named spec needs 1,
     * and a non-indexed spec needs 0.
     */
    @Override
    final int count() {
      return indexed? count + 1: 0;
    }
  }

  /**
   * A four-corner area between slots, each with its own offset Value, drawn with this step's fill
   * spec.
   */
  private static final class RectStep
      extends SpecBase {
    private final int c1;
    private final int c2;
    private final int c3;
    private final int c4;
    private final Value v1;
    private final Value v2;
    private final Value v3;
    private final Value v4;

    public RectStep(int c1,
        String v1, int c2, String v2, int c3, String v3, int c4, String v4,
        String spec, Map<String, Double> vars) {
      super(spec);
      this.c1 = c1;
      this.c2 = c2;
      this.c3 = c3;
      this.c4 = c4;
      this.v1 = parseValue(v1, vars);
      this.v2 = parseValue(v2, vars);
      this.v3 = parseValue(v3, vars);
      this.v4 = parseValue(v4, vars);
    }

    @Override
    public void apply(ParsedShape shape) {
      // Passes the shape's current hatch style and a scale of 1.0.
      shape.drawRect(
          shape.slots[c1], v1.evaluate(shape),
          shape.slots[c2], v2.evaluate(shape),
          shape.slots[c3], v3.evaluate(shape),
          shape.slots[c4], v4.evaluate(shape),
          filled, indexed, count, name, shape.hatchStyle, 1.0);
    }
  }

  private static final class ModelPathStep
      implements Command {
    private final String path;

    ModelPathStep(String path) {
      this.path = path;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.modelPath = path;
    }
  }

  /**
   * Sets the ratio that SizeStep, MinSizeStep, MaxSizeStep and the size setters read.
   */
  private static final class RatioStep
      implements Command {
    private final double ratio;

    RatioStep(double ratio) {
      this.ratio = ratio;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.ratio = this.ratio;
    }
  }

  /**
   * Writes the top value into the width field, which initWidth later passes to setTop.
   */
  private static final class TopStep
      implements Command {
    private final int top;

    TopStep(int top) {
      this.top = top;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.width = this.top;
    }
  }

  /**
   * Writes the bottom value into the height field, which initHeight later passes to setBottom.
   */
  private static final class BottomStep
      implements Command {
    private final int bottom;

    BottomStep(int bottom) {
      this.bottom = bottom;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.height = this.bottom;
    }
  }

  private static final class MinYSizeStep
      implements Command {
    private final double minYSize;

    MinYSizeStep(double minYSize) {
      this.minYSize = minYSize;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.offset = minYSize;
    }
  }

  /**
   * A snapping table for width (dimension 0) or depth (dimension 1); applyParsed ignores any other
   * dimension. apply does nothing, because applyParsed stores the table instead of applying it.
   */
  private static final class ScaleTableStep
      implements Command {
    private final int dimension;
    private final double[] table;

    ScaleTableStep(int index, double[] table) {
      this.dimension = index;
      this.table = table;
    }

    /**
     * Returns the table entry at the index GeometryUtils.nearestIndex gives for v.
     */
    private double lookup(double v) {
      return table[GeometryUtils.nearestIndex(table, v)];
    }

    @Override
    public void apply(ParsedShape shape) {}
  }

  /**
   * Sets the initial size through the overriding setters, so snapping tables already stored apply,
   * and then marks the size as fixed.
   */
  private static final class SizeStep
      implements Command {
    private final double width;
    private final double height;

    SizeStep(double width, double height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.setWidth(width);
      // With a positive ratio the given height is ignored: "#ratio=2" then "#size=100,30" asks for
      // a depth of 50, not 30.
      shape.setHeight(shape.ratio > 0? shape.widthValue() / shape.ratio : height);
      shape.sizeFixed = true;
    }
  }

  private static final class MinSizeStep
      implements Command {
    private final double width;
    private final double height;

    MinSizeStep(double width, double height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.minWidth = width;
      // Example: "#ratio=2" then "#min=40,10" gives a minimum depth of 20; without a ratio it
      // would be 10.
      shape.minHeight = shape.ratio > 0? shape.minWidth / shape.ratio : height;
    }
  }

  private static final class MaxSizeStep
      implements Command {
    private final double width;
    private final double height;

    MaxSizeStep(double width, double height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.maxWidth = width;
      // Same ratio rule as MinSizeStep, applied to the upper limits.
      shape.maxHeight = shape.ratio > 0? shape.maxWidth / shape.ratio : height;
    }
  }

  private static final class MirrorXStep
      implements Command {
    private final boolean mirror;

    MirrorXStep(boolean mirror) {
      this.mirror = mirror;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.mirrorableX = this.mirror;
    }
  }

  private static final class MirrorYStep
      implements Command {
    private final boolean mirror;

    MirrorYStep(boolean mirror) {
      this.mirror = mirror;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.mirrorableY = this.mirror;
    }
  }

  private static final class HatchStep
      implements Command {
    private final boolean hatch;

    HatchStep(boolean hatch) {
      this.hatch = hatch;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.hatched = this.hatch;
    }
  }

  private static final class SymVertStep
      implements Command {
    @Override
    public void apply(ParsedShape shape) {
      shape.symVertical = true;
    }
  }

  private static final class NotRotatableStep
      implements Command {
    @Override
    public void apply(ParsedShape shape) {
      shape.notRotatable = true;
    }
  }

  /**
   * A range step that is also a command, so load can put it in the commands list; it always acts
   * on point 1.
   */
  private static final class ExtendStep
      extends RangeStep
      implements Command {
    ExtendStep(int index, Value x1, Value y1, Value lo, Value x2, Value y2, Value hi) {
      super(index, x1, y1, lo, x2, y2, hi);
    }

    /**
     * Moves the slot through apply, then extends the box to the slot position plus half the width
     * and half the depth. Example: a slot at (10, 20) with width 100 and depth 60 adds the point
     * (60, 50).
     */
    private void drawOverlay(ParsedShape shape, BoundingBox box) {
      apply(shape);
      Position pos = shape.slots[index].position();
      box.includePoint(pos.x + shape.widthValue() / 2, pos.y + shape.heightValue() / 2);
    }
  }

  private static final class PaletteStep
      implements Command {
    private final int[] palette;

    PaletteStep(int[] palette) {
      this.palette = palette;
    }

    @Override
    public void apply(ParsedShape shape) {
      // The shape takes the step's own array, so every instance loaded from the same cached data
      // shares it.
      shape.colors = this.palette;
    }
  }

  private static final class ColorMapStep
      implements Command {
    private final int index;
    private final int color;

    ColorMapStep(int index, int color) {
      this.index = index;
      this.color = color;
    }

    @Override
    public void apply(ParsedShape shape) {
      // Later CP lines for the same index replace earlier ones.
      if (shape.colorMap == null) {
        shape.colorMap = new HashMap<>();
      }
      shape.colorMap.put(index, color);
    }
  }

  /**
   * Sets one of two fill settings, with a factor evaluated against the current size, a null third
   * argument and an empty float array.
   */
  private static final class TextStep
      extends Step {
    private boolean second;
    private Value factor;

    public TextStep(boolean second, Value factor) {
      this.second = second;
      this.factor = factor;
    }

    @Override
    void apply(ParsedShape shape) {
      shape.setFillPattern(this.second, (float)factor.evaluate(shape), null, new float[0]);
    }
  }

  private static final class MarginStep
      extends SpecBase {
    private final int corner;

    public MarginStep(int corner, String spec) {
      super(spec);
      this.corner = corner;
    }

    /**
     * A named spec uses the name overload; any other spec passes its fill and index flags.
     */
    @Override
    public void apply(ParsedShape shape) {
      if (name != null) {
        shape.drawMargin(shape.slots[corner], name);
      } else {
        shape.drawMargin(shape.slots[corner], filled, indexed, count);
      }
    }
  }

  private static final class LabelStep
      extends Step {
    private final int corner;

    public LabelStep(int index) {
      this.corner = index;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.label(shape.slots[corner]);
    }
  }

  /**
   * A line between two slots with a width, an optional dash pattern and a colour; the colour is 0
   * when the definition gives none or parseHexOr cannot read it.
   */
  private static final class LineStyleStep
      extends Step {
    private final int start;
    private final int end;
    private final LineKind kind;
    private final float[] dashes;
    private final double width;
    private final int color;

    /**
     * Each kind pairs a name from the definition with a base dash pattern and the DXF line style
     * used for export.
     */
    private enum LineKind {
      SOLID("solid", null, DxfWriter.LineStyle.SOLID),
      DASH("dash", new float[]{1, 1}, DxfWriter.LineStyle.DASHED);

      private String name;
      private float[] dashes;
      private DxfWriter.LineStyle style;

      private LineKind(String name, float[] dashes, DxfWriter.LineStyle style) {
        this.name = name;
        this.dashes = dashes;
        this.style = style;
      }

      /**
       * Unknown names fall back to SOLID.
       */
      static LineKind fromName(String name) {
        for (LineKind kind: values()) {
          if (kind.name.equals(name)) {
            return kind;
          }
        }
        return SOLID;
      }

      /**
       * Multiplies the base dashes by the dash length: DASH with 7 gives {7, 7}, and SOLID stays
       * null.
       */
      float[] scaledDashes(float scale) {
        if (dashes == null) {
          return null;
        }
        float[] res = new float[dashes.length];
        for (int i = 0; i < res.length; i++) {
          res[i] = dashes[i] * scale;
        }
        return res;
      }
    }

    public LineStyleStep(int start, int end, double indent, String lineName, double width, String colorValue) {
      this.start = start;
      this.end = end;
      kind = LineKind.fromName(lineName);
      this.dashes = kind.scaledDashes((float)indent);
      this.width = width;
      this.color = GeometryUtils.parseHexOr(colorValue, 0);
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawLine(shape.slots[start], shape.slots[end], width, dashes, kind.style, color);
    }
  }

  private static final class SideMarkStep
      extends Step {
    private final int corner;

    public SideMarkStep(int corner) {
      this.corner = corner;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.sideMark(shape.slots[this.corner]);
    }
  }

  private static final class ShapeMarkStep
      extends Step {
    @Override
    void apply(ParsedShape shape) {
      shape.addShapeMark();
    }
  }

  private static final class ArrowStep
      extends Step {
    private final int from;
    private final int to;

    public ArrowStep(int from, int to) {
      this.from = from;
      this.to = to;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawArrow(shape.slots[from], shape.slots[to]);
    }
  }

  private static final class TriangleStep
      extends Step {
    private final int first;
    private final int second;
    private final int third;

    public TriangleStep(int first, int second, int third) {
      this.first = first;
      this.second = second;
      this.third = third;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawTriangle(shape.slots[first], shape.slots[second], shape.slots[third]);
    }
  }

  /**
   * Draws a circle at a slot. The radius follows the current size, and the hatch style is passed
   * whether or not the circle is filled.
   */
  private static final class CircleStep
      extends SpecBase {
    private final int corner;
    private final Value radius;

    public CircleStep(int corner, Value radius, String spec) {
      super(spec);
      this.corner = corner;
      this.radius = radius;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawCircle(shape.slots[corner], radius.evaluate(shape), filled, count, shape.hatchStyle);
    }
  }

  /**
   * An arc between two slots; a hatch style is passed only when the spec is filled.
   */
  private static final class ArcStep
      extends SpecBase {
    private final int from;
    private final int to;

    public ArcStep(int corner, int to, String spec) {
      super(spec);
      this.from = corner;
      this.to = to;
    }

    @Override
    public void apply(ParsedShape shape) {
      shape.drawArc(shape.slots[from], shape.slots[to], filled, indexed, count, filled? shape.hatchStyle : null);
    }
  }

  /**
   * All numbers are fixed at construction with a null shape. When drawing, the first is scaled by
   * the current depth, and the angle comes from the shape. The colour is -1 when none is given.
   */
  private static final class RingStep
      extends Step {
    private final String type;
    private final double heightScale;
    private final double inner;
    private final double outer;
    private final int corner;
    private final int color;

    public RingStep(String type, Value heightScale, Value inner, Value outer, int corner, String color) {
      this.type = type;
      this.heightScale = heightScale.evaluate(null);
      this.inner = inner.evaluate(null);
      this.outer = outer.evaluate(null);
      this.corner = corner;
      this.color = GeometryUtils.parseHexOr(color, -1);
    }

    @Override
    void apply(ParsedShape shape) {
      shape.drawRing(this.type, shape.angle(), shape.heightValue() * heightScale,
        this.inner, this.outer, this.color, corner);
    }
  }

  /**
   * Sizes one body mesh, meshBC when useB is set and meshB otherwise. Each axis is factor times a
   * dimension plus offset, with x from width, y from bodyChecksum and z from depth. Example:
   * factor 0.5, offset 2 and width 100 give an x size of 52.
   */
  private static final class BoxStep
      extends DrawStep {
    private final boolean useB;
    private final Value xScale;
    private final Value xOffset;
    private final Value yScale;
    private final Value yOffset;
    private final Value zScale;
    private final Value zOffset;

    public BoxStep(boolean useB,
        Value xScale, Value xOffset, Value yScale, Value yOffset, Value zScale, Value zOffset) {
      this.useB = useB;
      this.xScale = xScale;
      this.xOffset = xOffset;
      this.yScale = yScale;
      this.yOffset = yOffset;
      this.zScale = zScale;
      this.zOffset = zOffset;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      CuboidMesh mesh = useB? renderer.meshBC : renderer.meshB;
      mesh.setSizeX(xScale.evaluate(shape) * shape.widthValue() + xOffset.evaluate(shape));
      mesh.setSizeY(yScale.evaluate(shape) * bodyChecksum + yOffset.evaluate(shape));
      mesh.setSizeZ(zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape));
    }
  }

  /**
   * Translates the matrix stack using the same factor-times-dimension-plus-offset rule as BoxStep.
   */
  private static final class PointStep
      extends DrawStep {
    private final Value xScale;
    private final Value xOffset;
    private final Value yScale;
    private final Value yOffset;
    private final Value zScale;
    private final Value zOffset;

    private PointStep(
        Value xScale, Value xOffset, Value yScale, Value yOffset, Value zScale, Value zOffset) {
      this.xScale = xScale;
      this.xOffset = xOffset;
      this.yScale = yScale;
      this.yOffset = yOffset;
      this.zScale = zScale;
      this.zOffset = zOffset;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      ms.translate(
          xScale.evaluate(shape) * shape.widthValue() + xOffset.evaluate(shape),
          yScale.evaluate(shape) * bodyChecksum + yOffset.evaluate(shape),
          zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape));
    }
  }

  private static final class LineStep
      extends DrawStep {
    private final String axis;
    private final Value x;
    private final Value scale;
    private final Value offset;
    private final Value zScale;
    private final Value zOffset;

    private LineStep(
        String axis, Value x, Value scale, Value offset, Value zScale, Value zOffset) {
      this.axis = axis;
      this.x = x;
      this.scale = scale;
      this.offset = offset;
      this.zScale = zScale;
      this.zOffset = zOffset;
    }

    /**
     * The first value goes through as it is. For X the second argument is scaled by bodyChecksum,
     * while for Y and Z it is scaled by width; the last argument is always scaled by depth.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (axis) {
      case "X":
        ms.rotateX(x.evaluate(shape), scale.evaluate(shape) * bodyChecksum + offset.evaluate(shape),
            zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape));
        break;
      case "Y":
        ms.rotateY(x.evaluate(shape), scale.evaluate(shape) * shape.widthValue() + offset.evaluate(shape),
            zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape));
        break;
      case "Z":
        ms.rotateZ(x.evaluate(shape), scale.evaluate(shape) * shape.widthValue() + offset.evaluate(shape),
            zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape));
        break;
      }
    }
  }

  private static final class RotateStep
      extends DrawStep {
    private final String axis;
    private final Value angle;

    private RotateStep(String axis, Value angle) {
      this.axis = axis;
      this.angle = angle;
    }

    /**
     * The letter picks the matrix-stack step method that receives the single value.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (axis) {
      case "u":
        ms.stepUp(angle.evaluate(shape));
        break;
      case "d":
        ms.stepDown(angle.evaluate(shape));
        break;
      case "l":
        ms.stepLeft(angle.evaluate(shape));
        break;
      case "r":
        ms.stepRight(angle.evaluate(shape));
        break;
      case "f":
        ms.stepFront(angle.evaluate(shape));
        break;
      case "b":
        ms.stepBack(angle.evaluate(shape));
        break;
      }
    }
  }

  private static final class StackStep
      extends DrawStep {
    private final String op;

    private StackStep(String op) {
      this.op = op;
    }

    /**
     * Maps each stack code to one matrix-stack call; the push and scale forms that name a mesh
     * pass meshB, meshBC or meshC.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (op) {
      case "po":
        ms.pop();
        break;
      case "pu":
        ms.push();
        break;
      case "puB":
        ms.push(renderer.meshB);
        break;
      case "scB":
        ms.setScale(renderer.meshB);
        break;
      case "scBC":
        ms.setScale(renderer.meshBC);
        break;
      case "r":
        ms.reset();
        break;
      case "puC":
        ms.push(renderer.meshC);
        break;
      case "scC":
        ms.setScale(renderer.meshC);
        break;
      }
    }
  }

  private static final class PaintStep
      extends DrawStep {
    private final boolean useB;
    private final String mode;

    private PaintStep(boolean useB, String mode) {
      this.useB = useB;
      this.mode = mode;
    }

    /**
     * useB picks meshBC, as in BoxStep; "b" builds the mesh from the current matrix, while "pu"
     * and "po" push and pop on the mesh itself.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      CuboidMesh mesh = useB ? renderer.meshBC : renderer.meshB;
      switch (mode) {
      case "b":
        mesh.build(ms);
        break;
      case "po":
        mesh.pop();
        break;
      case "pu":
        mesh.push();
        break;
      }
    }
  }

  private static final class CenterStep
      extends DrawStep {
    private final String name;

    private CenterStep(String name) {
      this.name = name;
    }

    /**
     * Only "b" is handled, which builds meshC from the current matrix.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (name) {
      case "b":
        renderer.meshC.build(ms);
        break;
      }
    }
  }

  private static final class IndexStep
      extends DrawStep {
    private final String name;

    private IndexStep(String name) {
      this.name = name;
    }

    /**
     * Example: "3" takes the colour shape.get2 returns for 3, and "a0b0c0" is the colour 0xa0b0c0.
     * Both meshes receive the same colour.
     */
    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      // a single digit is a palette index, anything longer a hex color
      int color = name.length() == 1? shape.get2(Integer.valueOf(name)) : Integer.valueOf(name, 16);
      ((RenderContext.DrawState)renderer.meshB).setColor(color);
      ((RenderContext.DrawState)renderer.meshC).setColor(color);
    }
  }

  /**
   * Sizes one part of meshC. Each axis letter picks the dimension its factor multiplies, and the
   * letters default to w, d and h when the triple is omitted.
   */
  private static final class TransformStep
      extends DrawStep {
    private final int index;
    private final Value xScale;
    private final Value xOffset;
    private final Value yScale;
    private final Value yOffset;
    private final Value zScale;
    private final Value zOffset;
    private final String xAxis;
    private final String yAxis;
    private final String zAxis;

    private TransformStep(
        int index,
        Value xScale, Value xOffset,
        Value yScale, Value yOffset,
        Value zScale, Value zOffset,
        String xAxis, String yAxis, String zAxis) {
      this.index = index;
      this.xScale = xScale;
      this.xOffset = xOffset;
      this.yScale = yScale;
      this.yOffset = yOffset;
      this.zScale = zScale;
      this.zOffset = zOffset;
      // The defaults make x follow width, y follow depth and z follow bodyChecksum.
      this.xAxis = GeometryUtils.isBlank(xAxis)? "w" : xAxis;
      this.yAxis = GeometryUtils.isBlank(yAxis)? "d" : yAxis;
      this.zAxis = GeometryUtils.isBlank(zAxis)? "h" : zAxis;
    }

    /**
     * "h" is bodyChecksum, "w" is width and "d" is depth; any other letter also gives
     * bodyChecksum.
     */
    private static double dimension(ParsedShape shape, String axis, double bodyChecksum) {
      switch (axis) {
      case "h":
        return bodyChecksum;
      case "w":
        return shape.widthValue();
      case "d":
        return shape.heightValue();
      default:
        return bodyChecksum;
      }
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      // The part is selected before the sizes are set, so the sizes apply to that part.
      renderer.meshC.setPart(index);
      renderer.meshC.setSizeX(xScale.evaluate(shape) * dimension(shape, xAxis, bodyChecksum) + xOffset.evaluate(shape));
      renderer.meshC.setSizeZ(zScale.evaluate(shape) * dimension(shape, zAxis, bodyChecksum) + zOffset.evaluate(shape));
      renderer.meshC.setSizeY(yScale.evaluate(shape) * dimension(shape, yAxis, bodyChecksum) + yOffset.evaluate(shape));
    }
  }

  /**
   * Places one corner of meshB using the BoxStep formula. Front corners are 0 to 3 and back
   * corners 4 to 7, each in the order left-bottom, right-bottom, left-top, right-top.
   */
  private static final class FaceFillStep
      extends DrawStep {
    private final String corner;
    private final Value xScale;
    private final Value xOffset;
    private final Value yScale;
    private final Value yOffset;
    private final Value zScale;
    private final Value zOffset;

    private FaceFillStep(
        String corner,
        Value xScale, Value xOffset,
        Value yScale, Value yOffset,
        Value zScale, Value zOffset) {
      this.corner = corner;
      this.xScale = xScale;
      this.xOffset = xOffset;
      this.yScale = yScale;
      this.yOffset = yOffset;
      this.zScale = zScale;
      this.zOffset = zOffset;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      double x = xScale.evaluate(shape) * shape.widthValue() + xOffset.evaluate(shape);
      double y = yScale.evaluate(shape) * bodyChecksum + yOffset.evaluate(shape);
      double z = zScale.evaluate(shape) * shape.heightValue() + zOffset.evaluate(shape);
      switch (corner) {
      case "blb":
        renderer.meshB.setCorner(x, y, z, 4);
        break;
      case "brb":
        renderer.meshB.setCorner(x, y, z, 5);
        break;
      case "blt":
        renderer.meshB.setCorner(x, y, z, 6);
        break;
      case "brt":
        renderer.meshB.setCorner(x, y, z, 7);
        break;
      case "flb":
        renderer.meshB.setCorner(x, y, z, 0);
        break;
      case "frb":
        renderer.meshB.setCorner(x, y, z, 1);
        break;
      case "flt":
        renderer.meshB.setCorner(x, y, z, 2);
        break;
      case "frt":
        renderer.meshB.setCorner(x, y, z, 3);
        break;
      }
    }
  }

  private static final class SymbolStep
      extends DrawStep {
    private final Fixture symbol;

    /**
     * Keeps the first Fixture whose label equals the name; if none matches, symbol stays null.
     */
    private SymbolStep(String symbol) {
      for (Fixture st: Fixture.values()) {
        if (st.label.equals(symbol)) {
          this.symbol = st;
          return;
        }
      }
      this.symbol = null;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      // Builds the fixture from width, bodyChecksum and depth, in that order.
      symbol.build(renderer, ms,
        shape.widthValue(), bodyChecksum,
        shape.heightValue());
    }
  }

  /**
   * Enables or disables all of meshB ("b") or meshC ("c").
   */
  private static final class VisibilityStep
      extends DrawStep {
    private final String mode;
    private final boolean visible;

    VisibilityStep(String mode, boolean visible) {
      this.mode = mode;
      this.visible = visible;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (mode) {
      case "b":
        ((RenderContext.DrawState)renderer.meshB).setEnabled(visible);
        break;
      case "c":
        ((RenderContext.DrawState)renderer.meshC).setEnabled(visible);
        break;
      }
    }
  }

  /**
   * "ba" sets all three visibility flags of meshB, and "ca" sets faces 0 to 2 of meshC. The other
   * codes set one face: meshB faces 0 to 5 are front, back, left, right, up and down, and meshC
   * faces 0 to 2 are top, bottom and side.
   */
  private static final class VisibilityStep2
      extends DrawStep {
    private final String name;
    private final boolean visible;

    private VisibilityStep2(String name, boolean visible) {
      this.name = name;
      this.visible = visible;
    }

    @Override
    void draw(ParsedShape shape, RenderContext renderer, MatrixStack ms, double bodyChecksum) {
      switch (name) {
      case "ba":
        renderer.meshB.setVisible(visible, visible, visible);
        break;
      case "ca":
        renderer.meshC.setFaceVisible(visible, 0);
        renderer.meshC.setFaceVisible(visible, 1);
        renderer.meshC.setFaceVisible(visible, 2);
        break;
      case "bu":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 4);
        break;
      case "bd":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 5);
        break;
      case "bl":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 2);
        break;
      case "br":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 3);
        break;
      case "bf":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 0);
        break;
      case "bb":
        ((RenderContext.DrawState)renderer.meshB).setFaceVisible(visible, 1);
        break;
      case "ct":
        renderer.meshC.setFaceVisible(visible, 0);
        break;
      case "cb":
        renderer.meshC.setFaceVisible(visible, 1);
        break;
      case "cs":
        renderer.meshC.setFaceVisible(visible, 2);
        break;
      }
    }
  }

  /**
   * A step that acts only while applyLayout runs. filter and apply are final, so a draw step can
   * never change the gate, and it does nothing if it reaches rebuild.
   */
  private abstract static class DrawStep
      extends Step {
    @Override
    final boolean filter(ParsedShape shape, boolean newValue) {
      return newValue;
    }

    @Override
    final void apply(ParsedShape shape) {}

    abstract void draw(ParsedShape shape, RenderContext context, MatrixStack ms, double bodyChecksum);
  }

  /** Sets the top height the definition gives. */
  private void initWidth(double top) {
    // Passes the #top value to the superclass.
    setTop(top);
  }

  /** Sets the bottom height the definition gives. */
  private void initHeight(double bottom) {
    // Passes the #bottom value to the superclass.
    setBottom(bottom);
  }

  /** The geometry follows on the next update (the axes may not be set yet while loading). */
  private void updateShape() {
    markDirty();
  }

  /** @return the plan width */
  double widthValue() {
    return getWidth();
  }

  /** @return the plan depth */
  double heightValue() {
    return getHeight();
  }

  /**
   * Read by conditions on "top".
   */
  double topValue() {
    return getTop();
  }

  /**
   * Read by conditions on "bottom".
   */
  double bottomValue() {
    return getBottom();
  }

  /**
   * Read by RingStep when drawing.
   */
  double angle() {
    return getAngle();
  }
}
