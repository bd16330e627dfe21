/*
 * Builds a DXF file by copying the empty.dxf asset template and inserting entity text at its
 * whole-line placeholder markers. The constructor copies the template up to the #{blockrecord}
 * marker, filling in creator, extents and unit codes. writeAll then streams dimension block
 * records, blocks and DIMENSION entities, interleaved with the template pieces between markers,
 * and leaves the entities section open. Callers then add circles, lines, polylines, hatches and
 * text, and finishEntities copies the rest of the template and closes the stream. Each coordinate
 * is projected through the Viewport, its y flipped against the limits height and divided by
 * unitScale; handles come from one running counter.
 */
package com.ml.planik.view.dxf;

import android.content.res.AssetManager;

import com.ml.planik.Filter;
import com.ml.planik.GeometryUtils;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.Viewport;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A streaming DXF file generator.
 *
 */
public final class DxfWriter {

    /**
     * Adapts one per-dimension write step to the Filter interface: writeSection hands this object
     * to the listener, and the subclasses do their writing inside matches. Because matches cannot
     * throw IOException, the first failure is stored and rethrown once the listener returns.
     */
    private static abstract class SectionWriter extends Filter<Dimension> {
        protected Model.Unit context;
        /**
         * Running *D block number, reset to 1 for each section; the three sections name the same
         * pairs identically only if the listener visits the same dimensions in the same order each
         * time.
         */
        protected int phase;
        /**
         * First IOException seen in this section; once set, later matches calls skip writing.
         */
        private IOException failed;

        protected boolean failed() {
            return failed != null;
        }

        void fail(IOException e) {
            failed = e;
        }

        public void writeSection(Listener<Dimension> listener, Model.Unit context) throws IOException {
            phase = 1;
            this.context = context;
            // Cleared so a failure from an earlier section run is not rethrown.
            failed = null;
            listener.accept(this);
            if (failed()) {
                throw failed;
            }
        }

        @Override
        public void applyTo(final Listener<Dimension> listener) {
            // These writers are driven only through writeSection, never through applyTo.
            throw new IllegalStateException();
        }
    }

    private final AssetManager assets;
    private final BufferedWriter out;
    private final double unitScale;
    private final double height;
    private final Viewport projection;
    /**
     * Next handle to hand out, starting at 0x4a and written as uppercase hex; each nextHandle call
     * consumes one.
     */
    private int handleCounter = 0x4a;
    /**
     * Set by writeAll so that handleBase + i equals the handle of block record *Di, which
     * writeBlocks uses as the block's owner.
     */
    private int handleBase;

    public DxfWriter(BoundingBox limits, OutputStream out, AssetManager assets, boolean metric, Viewport projection) throws IOException {
        this.out = new BufferedWriter(new OutputStreamWriter(out, "ISO8859_2"));
        // formatNumber divides by this, so for non-metric output a value of 254 is written as 100.
        this.unitScale = metric ? 1.0 : 2.54;
        // Kept to flip y on output: every writer emits height minus the projected y.
        this.height = limits.getHeight();
        this.projection = projection;
        this.assets = assets;

        // The template is streamed line by line; each placeholder is matched as a whole line and
        // replaced by its value.
        BufferedReader r = new BufferedReader(new InputStreamReader(assets.open("empty.dxf")));
        try {
            for (; ; ) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                if ("#{creator}".equals(line)) {
                    line = "Created with Floor Plan Creator on Android";
                }
                if ("#{maxx}".equals(line)) {
                    line = formatNumber(limits.getWidth(), unitScale);
                }
                if ("#{maxy}".equals(line)) {
                    line = formatNumber(limits.getHeight(), unitScale);
                }
                if ("#{units}".equals(line)) {
                    line = metric ? "2" : "3";
                }
                if ("#{unit}".equals(line)) {
                    line = metric ? "5" : "1";
                }
                // Stops before the #{blockrecord} marker without writing it, leaving the output
                // positioned where writeAll adds the block records.
                if ("#{blockrecord}".equals(line)) {
                    break;
                }
                this.out.append(line).append("\n");
            }
        } catch (IOException e) {
            // Read errors are passed on to the caller.
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace the result of the copy.
            try {
                r.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Writes one BLOCK_RECORD per consecutive pair of the dimension's points and returns the next
     * free number; with three points and i = 1 it names *D1 and *D2 and returns 3, and with fewer
     * than two points it writes nothing. Each record consumes exactly one handle, which keeps the
     * handleBase + i owner link in writeBlocks valid.
     */
    private int writeBlockRecords(Dimension dimension, int i) throws IOException {
        for (int j = 0; j < dimension.points.size() - 1; j++, i++) {
            out.append("0\nBLOCK_RECORD\n");
            out.append("5\n").append(nextHandle()).append("\n");  // handle
            out.append("330\n1\n100\nAcDbSymbolTableRecord\n100\nAcDbBlockTableRecord\n");
            out.append("2\n*D").append(String.valueOf(i)).append("\n");  // keep in sync with writeBlocks()
            out.append("70\n0\n280\n1\n281\n0\n");
        }
        return i;
    }

    /**
     * Walks the points in key order, pairing each with its predecessor, and for each pair writes a
     * BLOCK whose content is the label that dimension.drawLabel writes back through this writer.
     * The pairs match writeBlockRecords one for one, so the returned number agrees with that pass.
     */
    private int writeBlocks(Dimension dimension, int i, final Model.Unit context) throws IOException {
        WallPiece last = null;
        for (WallPiece a : dimension.points.keySet()) {
            if (last != null) {
                out.append("0\nBLOCK\n");
                out.append("5\n").append(nextHandle()).append("\n");  // handle
                // Owner is the matching block record: with handleBase 0x49, block *D2 is owned by
                // handle 4B.
                out.append("330\n").append(toHex(handleBase + i)).append("\n");  // owner
                out.append("100\nAcDbEntity\n8\n0\n100\nAcDbBlockBegin\n");
                out.append("2\n*D").append(String.valueOf(i)).append("\n");  // keep in sync with writeBlockRecords()
                out.append("70\n1\n10\n0\n20\n0\n");
                out.append("3\n*D").append(String.valueOf(i)).append("\n");
                out.append("1\n\n");

                // label
                dimension.drawLabel(this, a, last, context);

                out.append("0\nENDBLK\n");
                out.append("5\n").append(nextHandle()).append("\n");  // handle
                out.append("330\n46\n100\nAcDbEntity\n8\n0\n100\nAcDbBlockEnd\n");

                // The number advances only for actual pairs, never for the first point.
                i++;
            }
            last = a;
        }
        return i;
    }

    /**
     * Converts to file units by dividing by unitScale before formatting.
     */
    private static String formatNumber(final double d, double unitScale) {
        return GeometryUtils.formatWithPrecision(d / unitScale, false, 1E08);
    }

    /**
     * Uppercase hex as used for handles, e.g. 74 gives "4A".
     */
    private static String toHex(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * Keeps characters below 0x80 and replaces every other UTF-16 unit with a backslash, "u+" and
     * its lowercase hex value left-padded to four digits, so 0xE9 becomes u+00e9 after the
     * backslash; a character outside the basic plane becomes two such escapes.
     */
    private static String escapeUnicode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 0x80) {
                result.append(c);
            } else {
                result.append("\\u+");
                String val = Integer.toHexString(c);
                for (int i = 0; i < 4 - val.length(); i++) {
                    result.append('0');
                }
                result.append(val);
            }
        }
        return result.toString();
    }

    /**
     * Re-reads the template from its start, skips through the line equal to fromMatch, then copies
     * until the line equal to toMatch, neither marker being written. A null fromMatch copies from
     * the first line; a null toMatch copies to the end of the template and then closes the output.
     */
    private void copyTemplateSection(String fromMatch, String toMatch) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(assets.open("empty.dxf")));
        boolean copy = fromMatch == null;
        try {
            for (; ; ) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                if (!copy) {
                    // The continue drops the marker line itself, so copying starts on the line
                    // after it.
                    copy = line.equals(fromMatch);
                    continue;
                }
                if (line.equals(toMatch)) {
                    break;
                }
                out.append(line);
                out.append("\n");
            }
            out.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                r.close();
            } catch (IOException ignore) {
            }
            // Closing happens in finally, so after an end-of-file copy the writer is closed even
            // if the copy failed.
            if (toMatch == null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Writes one DIMENSION entity per consecutive pair of points, each referring to the block *Di
     * of the same number written by writeBlocks, and returns the next number.
     */
    private int writeDimensions(Dimension dimension, int i) throws IOException {
        WallPiece last = null;
        for (WallPiece a : dimension.points.keySet()) {
            if (last == null) {
                last = a;
                continue;
            }
            out.append("0\nDIMENSION\n");
            out.append("5\n").append(nextHandle()).append("\n");  // handle
            out.append("100\nAcDbEntity\n");
            out.append("8\n").append(DrawLayer.DIMS.layerName).append("\n");
            out.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbDimension\n");
            out.append("2\n*D").append(String.valueOf(i)).append("\n");
            // The current point's anchor is the first point written.
            Position p = projection.toScreenScratch(a.anchorX, a.anchorY);
            out.append("10\n").append(formatNumber(p.x, unitScale)).append("\n");
            out.append("20\n").append(formatNumber(height - p.y, unitScale)).append("\n");
            out.append("30\n0\n");
            // center of markers
            double x1 = (last.anchorX + a.anchorX) / 2.0;
            double y1 = (last.anchorY + a.anchorY) / 2.0;
            p = projection.toScreenScratch(x1, y1);
            out.append("11\n").append(formatNumber(p.x, unitScale)).append("\n");
            out.append("21\n").append(formatNumber(height - p.y, unitScale)).append("\n");
            out.append("31\n0\n");
            out.append("70\n33\n71\n5\n3\nStandard\n53\n0\n");
            out.append("210\n0\n220\n0\n230\n1\n");

            out.append("100\nAcDbAlignedDimension\n");
            // The width and height fields of the previous point serve as the first marker point's
            // x and y.
            p = projection.toScreenScratch(last.width, last.height);  // marker point
            out.append("13\n").append(formatNumber(p.x, unitScale)).append("\n");
            out.append("23\n").append(formatNumber(height - p.y, unitScale)).append("\n");
            out.append("33\n0\n");
            p = projection.toScreenScratch(a.width, a.height);  // marker point
            out.append("14\n").append(formatNumber(p.x, unitScale)).append("\n");
            out.append("24\n").append(formatNumber(height - p.y, unitScale)).append("\n");
            out.append("34\n0\n");

            i++;
            last = a;
        }
        return i;
    }

    private String nextHandle() {
        return toHex(handleCounter++);
    }

    /**
     * Writes one TEXT entity per line of text and returns the approximate extent in model
     * coordinates. Character width is taken as 0.9 of the screen line height and line pitch as
     * 1.3. When centered, the block is shifted up by half its total pitch: three lines at height
     * 10 sit at offsets -8, 5 and 18 from the projected y.
     */
    public BoundingBox layoutText(String text, double x, double y, double rot, double modelLineHeight, boolean centered) throws IOException {
        Position p = projection.toScreenScratch(x, y);
        double lineHeight = projection.toScreenLength(modelLineHeight);
        // handle multi-line text
        final String[] lines = text.trim().split("\\r?\\n");
        final BoundingBox box = new BoundingBox();
        double fontWidth = 0.9 * lineHeight;
        double lineSpacing = 1.3 * lineHeight;
        for (int i = 0; i < lines.length; i++) {
            double len = fontWidth * lines[i].length();
            double x1 = p.x;
            double y1 = p.y + 0.5 * lineHeight - (centered ? ((lines.length - 1) * lineSpacing * 0.5) : 0.0) + i * lineSpacing;
            out.append("0\nTEXT\n");
            out.append("5\n").append(nextHandle()).append("\n");
            out.append("100\nAcDbEntity\n");
            out.append("8\n").append(DrawLayer.TEXT.layerName).append("\n");
            out.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbText\n");
            // When centered, the insertion point moves left by half the estimated line length, and
            // the alignment flag and second point at x1 are written too.
            out.append("10\n").append(formatNumber(x1 - (centered ? len * 0.5 : 0), unitScale)).append("\n");
            out.append("20\n").append(formatNumber(height - y1, unitScale)).append("\n");
            out.append("30\n0\n");
            out.append("40\n").append(formatNumber(lineHeight, unitScale)).append("\n");
            out.append("1\n").append(escapeUnicode(lines[i])).append("\n");
            // Negated because flipping y in the file reverses the sense of rotation.
            out.append("50\n").append(GeometryUtils.format(Math.toDegrees(-rot), false)).append("\n");
            out.append("41\n").append(GeometryUtils.format(0.9, false)).append("\n"); // x-scale
            out.append("7\nstandard\n");
            if (centered) {
                out.append("72\n1\n");
                out.append("11\n").append(formatNumber(x1, unitScale)).append("\n");
                out.append("21\n").append(formatNumber(height - y1, unitScale)).append("\n");
                out.append("31\n0\n");
            }
            out.append("100\nAcDbText\n");

            // The box is first collected in screen coordinates, one corner at the line start and
            // the other at the estimated end of the line one pitch above.
            box.includePoint(x1 - (centered ? len * 0.5 : 0), y1);
            // approximate extent of the text line
            box.includePoint(x1 - (centered ? len * 0.5 : 0) + len - lineHeight * 0.25, y1 - lineSpacing + lineHeight * 0.25);
        }
        // Converts the screen box back to model space from its min corner and scaled width and
        // height, then reuses the same box object.
        Position topLeft = projection.toModelScratch(box.getMinX(), box.getMinY());
        double w = projection.toModelLength(box.getWidth());
        double h = projection.toModelLength(box.getHeight());
        box.reset();
        box.includePoint(topLeft.x, topLeft.y);
        box.includePoint(topLeft.x + w, topLeft.y + h);

        // Pads the result by half the model line height.
        box.expand(modelLineHeight / 2.0);
        return box;
    }

    /**
     * Must be the last call: it writes the template's remainder after #{entities} and closes the
     * output, so no further writes can follow.
     */
    public void finishEntities() throws IOException {
        // copy remainder of empty.dxf which ends the file for DXF.
        copyTemplateSection("#{entities}", null);
    }

    public void writeCircle(final DrawLayer layer, double x, double y, double radius) throws IOException {
        Position p = projection.toScreenScratch(x, y);
        // The radius is scaled by the projection like every other length.
        radius = projection.toScreenLength(radius);
        out.append("0\nCIRCLE\n");
        out.append("5\n").append(nextHandle()).append("\n");  // handle
        out.append("100\nAcDbEntity\n");
        out.append("8\n").append(layer.layerName).append("\n");
        out.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbCircle\n");
        out.append("10\n").append(formatNumber(p.x, unitScale)).append("\n");
        out.append("20\n").append(formatNumber(height - p.y, unitScale)).append("\n");
        out.append("40\n").append(formatNumber(radius, unitScale)).append("\n");
    }

    public void writeLine(final DrawLayer layer, double x1, double y1, double x2, double y2) throws IOException {
        Position p = projection.toScreenScratch(x1, y1);
        x1 = p.x;  // store in local variable before using the scratchpad again
        y1 = p.y;
        p = projection.toScreenScratch(x2, y2);
        out.append("0\nLINE\n");
        out.append("5\n").append(nextHandle()).append("\n");  // handle
        out.append("100\nAcDbEntity\n");
        out.append("8\n").append(layer.layerName).append("\n");
        out.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbLine\n");
        out.append("10\n").append(formatNumber(x1, unitScale)).append("\n");
        out.append("20\n").append(formatNumber(height - y1, unitScale)).append("\n");
        out.append("11\n").append(formatNumber(p.x, unitScale)).append("\n");
        out.append("21\n").append(formatNumber(height - p.y, unitScale)).append("\n");
    }

    /**
     * Line weight is clamped to 1.2 and stored in hundredths, so 0.5 gives 50 and 2.0 gives 120;
     * below 0.10 the value -1 is written. lineStyle must be non-null here because its name is read
     * directly.
     */
    public void writeStyledLine(final DrawLayer layer, double x1, double y1, double x2, double y2, double lineWidth, LineStyle lineStyle) throws IOException {
        if (lineWidth > 1.2) {
            // DXF line weights are limited
            lineWidth = 1.2;
        }
        int weight;
        if (lineWidth < 0.10) {
            weight = -1;  // default weight
        } else {
            weight = (int) (lineWidth * 100);
        }
        Position p = projection.toScreenScratch(x1, y1);
        x1 = p.x;  // store in local variable before using the scratchpad again
        y1 = p.y;
        p = projection.toScreenScratch(x2, y2);
        out.append("0\nLINE\n");
        out.append("5\n").append(nextHandle()).append("\n");  // handle
        out.append("100\nAcDbEntity\n");
        out.append("8\n").append(layer.layerName).append("\n");
        out.append("6\n").append(lineStyle.dxfName).append("\n62\n256\n");
        out.append("370\n").append(String.valueOf(weight)).append("\n100\nAcDbLine\n");
        out.append("10\n").append(formatNumber(x1, unitScale)).append("\n");
        out.append("20\n").append(formatNumber(height - y1, unitScale)).append("\n");
        out.append("11\n").append(formatNumber(p.x, unitScale)).append("\n");
        out.append("21\n").append(formatNumber(height - p.y, unitScale)).append("\n");
    }

    /**
     * A null lineStyle writes ByLayer. The vertex count is half of coords.size() and the loop takes
     * two values per vertex, so an even number of values is expected.
     */
    public void writePolyline(final DrawLayer layer, ArrayDoubleList coords, boolean closed, double lineWidth, LineStyle lineStyle) throws IOException {
        if (lineWidth > 1.2) {
            // DXF line weights are limited
            lineWidth = 1.2;
        }
        int weight;
        if (lineWidth < 0.10) {
            weight = -1;  // default weight
        } else {
            weight = (int) (lineWidth * 100);
        }
        out.append("0\nLWPOLYLINE\n");
        out.append("5\n").append(nextHandle()).append("\n");  // handle
        out.append("100\nAcDbEntity\n");
        out.append("8\n").append(layer.layerName).append("\n");
        out.append("6\n").append(lineStyle == null ? "ByLayer" : lineStyle.dxfName).append("\n62\n256\n");
        out.append("370\n").append(String.valueOf(weight)).append("\n100\nAcDbPolyline\n");
        out.append("90\n").append(String.valueOf(coords.size() / 2)).append("\n");  // number of points
        out.append("70\n").append(closed ? "1" : "0").append("\n");
        out.append("39\n0\n");
        for (int i = 0; i < coords.size(); ) {
            // Java evaluates the arguments left to right, so each vertex reads x then y.
            Position p = projection.toScreenScratch(coords.get(i++), coords.get(i++));
            out.append("10\n").append(formatNumber(p.x, unitScale)).append("\n");
            out.append("20\n").append(formatNumber(height - p.y, unitScale)).append("\n");
        }
    }

    /**
     * @throws IllegalStateException always
     */
    @Override
    public String toString() {
        throw new IllegalStateException();
    }

    /**
     * Writes the three dimension sections in file order, with the template pieces between their
     * markers, and leaves the output inside the entities section for further entity writes. Each
     * section makes its own pass over the listener starting again at *D1.
     */
    public void writeAll(Filter.Listener<Dimension> listener, Model.Unit context) throws IOException {
        // Taken just before the block records, the only handles used in that pass: with the
        // counter at 0x4a, record *D1 gets 4A and handleBase is 0x49.
        handleBase = handleCounter - 1;
        blockRecordSection.writeSection(listener, context);
        copyTemplateSection("#{blockrecord}", "#{blocks}");
        blocksSection.writeSection(listener, context);
        copyTemplateSection("#{blocks}", "#{entities}");
        entitiesSection.writeSection(listener, context);
    }

    /**
     * matches always returns false; the writing happens as a side effect of the listener calling
     * it.
     */
    private SectionWriter blockRecordSection = new SectionWriter() {
        @Override
        public boolean matches(Dimension value) {
            if (!failed()) {
                try {
                    phase = writeBlockRecords(value, phase);
                } catch (IOException e) {
                    fail(e);
                }
            }
            return false;
        }
    };

    private SectionWriter blocksSection = new SectionWriter() {
        @Override
        public boolean matches(Dimension value) {
            if (!failed()) {
                try {
                    phase = writeBlocks(value, phase, context);
                } catch (IOException e) {
                    fail(e);
                }
            }
            return false;
        }
    };

    private SectionWriter entitiesSection = new SectionWriter() {

        @Override
        public boolean matches(Dimension value) {
            if (!failed()) {
                try {
                    phase = writeDimensions(value, phase);
                } catch (IOException e) {
                    fail(e);
                }
            }
            return false;
        }
    };

    /**
     * Writes a solid HATCH whose boundary is one circular edge built from the projected center,
     * the scaled radius and the angles 0 and 360.
     */
    public void writeHatch(final DrawLayer layer, double x, double y, double radius) throws IOException {
        Position p = projection.toScreenScratch(x, y);
        radius = projection.toScreenLength(radius);
        // HATCH with a single circular loop
        out.append("0\nHATCH\n");
        out.append("5\n").append(nextHandle()).append("\n");  // handle
        out.append("100\nAcDbEntity\n");
        out.append("8\n").append(layer.layerName).append("\n");
        out.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbHatch\n");
        // extrusion
        out.append("10\n0\n20\n0\n30\n0\n210\n0\n220\n0\n230\n1\n");
        out.append("2\nSOLID\n");
        out.append("70\n1\n71\n0\n");
        out.append("91\n1\n");
        out.append("92\n0\n");
        out.append("93\n1\n");
        out.append("72\n2\n");
        out.append("10\n").append(formatNumber(p.x, unitScale)).append("\n");
        out.append("20\n").append(formatNumber(height - p.y, unitScale)).append("\n");
        out.append("40\n").append(formatNumber(radius, unitScale)).append("\n");
        out.append("50\n0\n");
        out.append("51\n360\n");
        out.append("73\n1\n");
        out.append("97\n0\n");
        out.append("75\n0\n");
        out.append("76\n1\n");
        out.append("98\n0\n");
    }

    /**
     * Maps each style to the linetype name written in group 6 by writeStyledLine and
     * writePolyline.
     */
    public enum LineStyle {
        SOLID("CONTINUOUS"), DOTTED("DOT2"), DASHED("DASHED2"), DASHDOT("DASHDOT2");

        private final String dxfName;

        LineStyle(String dxfName) {
            this.dxfName = dxfName;
        }
    }
}
