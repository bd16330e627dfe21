/*
 * Defines codecs that govern one property value each. A codec describes itself to the platform
 * through Platform.properties, checks a raw value into a DecodeResult, and writes a numeric tag
 * plus its parameters to a DataStream. CodecFactory.read reverses write by switching on that tag,
 * so tags 0 to 6 and the order of fields after each tag must match on both sides. Every validate
 * shown returns valid as true: the numeric codecs clamp the value and the others pass it through
 * unchanged.
 */
package com.ml.planik.c.measure;

import com.ml.planik.model.Model;
import com.ml.planik.platform.ScriptApi.IntCallback;
import com.ml.planik.platform.ScriptApi.PairCallback;
import com.ml.planik.platform.Platform;

public interface ValueCodec {

    Object describe();

    DecodeResult validate(Object value);

    void write(DataStream out);

    /**
     * The constructor is private, so only the codecs nested in this interface can build results.
     */
    final class DecodeResult {
        public final boolean valid;
        public final Object value;

        private DecodeResult(boolean valid, Object value) {
            this.valid = valid;
            this.value = value;
        }
    }

    /**
     * Tag 0 with no parameters; validate accepts any value unchanged, including null.
     */
    final class NullCodec implements ValueCodec {

        @Override
        public void write(DataStream out) {
            out.writeInt(0);
        }

        @Override
        public Object describe() {
            return null;
        }

        @Override
        public DecodeResult validate(Object value) {
            return new DecodeResult(true, value);
        }
    }

    /**
     * Tag 1 with no parameters; validate unboxes the value as a Double (null throws
     * NullPointerException, another type throws ClassCastException) and leaves the limits to
     * Model.clampWallWidth.
     */
    final class NormalizedDoubleCodec implements ValueCodec {

        @Override
        public void write(DataStream out) {
            out.writeInt(1);
        }

        @Override
        public Object describe() {
            return Platform.properties.getResult();
        }

        @Override
        public DecodeResult validate(Object value) {
            final double r = Model.clampWallWidth((Double) value);
            return new DecodeResult(true, r);
        }
    }

    /**
     * Tag 2 with no parameters; same unboxing rules as above, with the limits taken from
     * Model.clampDimension.
     */
    final class RoundedDoubleCodec implements ValueCodec {

        @Override
        public void write(DataStream out) {
            out.writeInt(2);
        }

        @Override
        public Object describe() {
            return Platform.properties.createEmpty();
        }

        @Override
        public DecodeResult validate(Object value) {
            final double r = Model.clampDimension((Double) value);
            return new DecodeResult(true, r);
        }
    }

    /**
     * Not final, so DoubleTripleCodec can reuse min, max and this validate.
     */
    class DoubleRangeCodec implements ValueCodec {
        protected final double min, max;

        public DoubleRangeCodec(double min, double max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public void write(DataStream out) {
            out.writeInt(3);
            out.writeDouble(this.min);
            out.writeDouble(this.max);
        }

        @Override
        public Object describe() {
            return Platform.properties.createPair(this.min, this.max);
        }

        /**
         * Checks min before max: with min 1 and max 5, 0.5 becomes 1 and 7 becomes 5. If min
         * exceeded max, every value would end at max. NaN fails both comparisons and passes
         * through unchanged.
         */
        @Override
        public DecodeResult validate(Object value) {
            double result = (Double) value;
            if (result < this.min) {
                result = this.min;
            }
            if (result > this.max) {
                result = this.max;
            }
            return new DecodeResult(true, result);
        }
    }

    /**
     * Inherits validate, so clamping uses only min and max; extra only reaches describe and the
     * stream.
     */
    final class DoubleTripleCodec extends DoubleRangeCodec {
        private final double extra;

        public DoubleTripleCodec(double min, double max, double extra) {
            super(min, max);
            this.extra = extra;
        }

        /**
         * Writes tag 4 and then min, max, extra, the order in which CodecFactory reads them back.
         */
        @Override
        public void write(DataStream out) {
            out.writeInt(4);
            out.writeDouble(this.min);
            out.writeDouble(this.max);
            out.writeDouble(this.extra);
        }

        @Override
        public Object describe() {
            return Platform.properties.createNumber(this.extra);
        }
    }

    /**
     * The callback is not written, so a codec read back under tag 5 uses the two-argument
     * constructor and has a null source.
     */
    final class IntPairCodec implements ValueCodec {
        private final int minIndex;
        private final int maxIndex;
        private final PairCallback source;

        public IntPairCodec(int minIndex, int maxIndex) {
            this(minIndex, maxIndex, null);
        }

        public IntPairCodec(int minIndex, int maxIndex, PairCallback source) {
            super();
            this.minIndex = minIndex;
            this.maxIndex = maxIndex;
            this.source = source;
        }

        @Override
        public void write(DataStream out) {
            out.writeInt(5);
            out.writeInt(this.minIndex);
            out.writeInt(this.maxIndex);
        }

        @Override
        public Object describe() {
            return Platform.properties.createLayout(this.minIndex, this.maxIndex, this.source);
        }

        @Override
        public DecodeResult validate(Object value) {
            return new DecodeResult(true, value);
        }
    }

    /**
     * validate uses only min and max; integral, required and unit only reach describe and the
     * stream.
     */
    final class BoundedDoubleCodec implements ValueCodec {
        private final boolean integral;
        private final boolean required;
        private final String unit;
        private final double min;
        private final double max;

        public BoundedDoubleCodec(boolean integral, boolean required, String unit) {
            // The default bounds span all finite doubles, so only infinities get clamped.
            this(integral, required, unit, -Double.MAX_VALUE, Double.MAX_VALUE);
        }

        public BoundedDoubleCodec(boolean integral, boolean required, String unit, double min,
                double max) {
            this.integral = integral;
            this.required = required;
            this.unit = unit;
            this.min = min;
            this.max = max;
        }

        @Override
        public void write(DataStream out) {
            out.writeInt(6);
            // Booleans are stored as int 1 or 0, and the factory treats only 1 as true.
            out.writeInt(this.integral ? 1 : 0);
            out.writeInt(this.required ? 1 : 0);
            out.writeString(this.unit);
            out.writeDouble(this.min);
            out.writeDouble(this.max);
        }

        @Override
        public Object describe() {
            return Platform.properties.createShape(this.integral, this.required, this.unit, this.min, this.max);
        }

        /**
         * With min 0 and max 10, an input of 12.0 is clamped to 10.0 and -3.0 to 0.0.
         */
        @Override
        public DecodeResult validate(Object value) {
            final double result;
            double clampedMin = (Double) value;
            if (clampedMin < this.min) {
                clampedMin = this.min;
            }
            if (clampedMin > this.max) {
                clampedMin = this.max;
            }
            result = clampedMin;
            return new DecodeResult(true, result);
        }
    }

    final class ChoiceCodec implements ValueCodec {
        private final int[] ids;
        private final String[] names;

        public ChoiceCodec(int[] ids, String[] names) {
            this.ids = ids;
            this.names = names;
        }

        /**
         * This codec has no tag in CodecFactory, and calling write throws, so a property that uses
         * it cannot be written to a stream.
         */
        @Override
        public void write(DataStream out) {
            throw new IllegalStateException();
        }

        @Override
        public Object describe() {
            return Platform.properties.createArray(this.ids, this.names);
        }

        @Override
        public DecodeResult validate(Object value) {
            return new DecodeResult(true, value);
        }
    }

    final class TableCodec implements ValueCodec {

        private final int[] ids;
        private final String[][] names;
        private final IntCallback options;

        public TableCodec(int[] ids, String[][] labels, IntCallback options) {
            this.ids = ids;
            this.names = labels;
            this.options = options;
        }

        /**
         * Like ChoiceCodec, this codec has no factory tag, and write throws.
         */
        @Override
        public void write(DataStream out) {
            throw new IllegalStateException();
        }

        @Override
        public Object describe() {
            return Platform.properties.createTable(this.ids, this.names, this.options);
        }

        @Override
        public DecodeResult validate(Object value) {
            return new DecodeResult(true, value);
        }
    }

    final class CodecFactory {
        /**
         * Reads the tag and then that codec's parameters. It returns null for any tag outside 0 to
         * 6.
         */
        public static ValueCodec read(DataStream in) {
            final ValueCodec result;
            switch (in.readInt()) {
                case 0:
                    result = new NullCodec();
                    break;
                case 1:
                    result = new NormalizedDoubleCodec();
                    break;
                case 2:
                    result = new RoundedDoubleCodec();
                    break;
                case 3:
                    // Java evaluates arguments from left to right, so the first readDouble gets
                    // min and the second gets max, matching the order write used.
                    result = new DoubleRangeCodec(in.readDouble(), in.readDouble());
                    break;
                case 4:
                    result = new DoubleTripleCodec(in.readDouble(), in.readDouble(), in
                            .readDouble());
                    break;
                case 5:
                    result = new IntPairCodec(in.readInt(), in.readInt());
                    break;
                case 6:
                    result = new BoundedDoubleCodec(in.readInt() == 1, in.readInt() == 1, in
                            .readString(), in.readDouble(), in.readDouble());
                    break;
                default:
                    result = null;
            }
            return result;
        }
    }
}
