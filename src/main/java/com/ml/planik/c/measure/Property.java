/*
 * Holds one named, typed value with an integer id and the codec that governs it, and serializes
 * itself to a DataStream. The stream constructor reads the fields in exactly the order write emits
 * them: type code, name, value, id, codec tag and parameters.
 */
package com.ml.planik.c.measure;

public class Property {
    public final ValueType type;
    public final String name;
    /**
     * Mutable, but its runtime class must match what type reads and writes, for example a Double
     * for LENGTH.
     */
    public Object value;
    public final int id;
    public final ValueCodec codec;

    public Property(ValueType type, String name, Object value, int id, ValueCodec valueCodec) {
        super();
        this.type = type;
        this.name = name;
        this.value = value;
        this.id = id;
        this.codec = valueCodec;
    }

    protected Property(DataStream in) {
        this.type = ValueType.fromCode(in.readInt());
        this.name = in.readString();
        this.value = this.type.read(in);
        this.id = in.readInt();
        this.codec = ValueCodec.CodecFactory.read(in);
    }

    public void write(DataStream r) {
        r.writeInt(this.type.code);
        r.writeString(this.name);
        this.type.write(r, this.value);
        r.writeInt(this.id);
        this.codec.write(r);
    }
}
