/*
 * Lists the kinds of property value and defines how each reads and writes one value on a
 * DataStream. Property writes the code and then calls write, and reads back through fromCode and
 * then read. The codes go into the stream, so changing one breaks data already written.
 */
package com.ml.planik.c.measure;

import java.util.Date;

public enum ValueType {
    TEXT(0) {
        @Override
        Object read(DataStream in) {
            return in.readString();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeString((String) value);
        }
    },
    LENGTH(1) {
        @Override
        Object read(DataStream in) {
            return in.readDouble();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeDouble((Double) value);
        }
    },
    /**
     * Stored as one byte; any byte other than 1 reads back as false.
     */
    BOOL(2) {
        @Override
        Object read(DataStream in) {
            return in.readByte() == 1;
        }

        @Override
        void write(DataStream out, Object value) {
            out.writeByte((byte) ((Boolean) value ? 1 : 0));
        }
    },
    NUMBER(3) {
        @Override
        Object read(DataStream in) {
            return in.readDouble();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeDouble((Double) value);
        }
    },
    PERCENT(4) {
        @Override
        Object read(DataStream in) {
            return in.readDouble();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeDouble((Double) value);
        }
    },
    SELECT_ONE(5) {
        @Override
        Object read(DataStream in) {
            return in.readInt();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeInt((Integer) value);
        }
    },
    ANGLE(6) {
        @Override
        Object read(DataStream in) {
            return in.readDouble();
        }
        @Override
        void write(DataStream out, Object value) {
            out.writeDouble((Double) value);
        }
    },
    /**
     * Stored as epoch milliseconds from getTime, so a null Date throws on write.
     */
    DATE(7) {
        @Override
        Object read(DataStream in) {
            return new Date(in.readLong());
        }

        @Override
        void write(DataStream out, Object value) {
            out.writeLong(((Date) value).getTime());
        }
    },
    /**
     * Writes nothing and reads back null, so a table value does not survive a round trip.
     */
    TABLE(8) {
        @Override
        Object read(DataStream in) {
            return null;
        }

        @Override
        void write(DataStream out, Object value) {}
    },
    COLOR(9) {
        @Override
        Object read(DataStream in) {
            return in.readInt();
        }

        @Override
        void write(DataStream out, Object value) {
            out.writeInt((Integer) value);
        }
    };

    final int code;

    private ValueType(int code) {
        this.code = code;
    }

    /**
     * An unknown code falls back to TEXT.
     */
    static ValueType fromCode(int code) {
        for (ValueType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return TEXT;
    }

    /**
     * Each write casts value to its kind's boxed type, for example Double for LENGTH or Integer
     * for SELECT_ONE and COLOR. A mismatched type throws ClassCastException, and a null throws
     * NullPointerException on unboxing.
     */
    abstract Object read(DataStream readStream);
    abstract void write(DataStream writeStream, Object value);
}
