/*
 * Makes a Property Parcelable by routing both directions through Property's own DataStream
 * serialization over ParcelValues. writeToParcel calls write, and the parcel constructor calls the
 * stream-reading super constructor, so the field layout is defined by Property alone. CREATOR lets
 * Android rebuild instances, for example from the list extra in the activity's result intent.
 */
package com.ml.planik.android.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.ml.planik.c.measure.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Property} that can be serialized
 */
public class PropertyParcel extends Property implements Parcelable {
    protected PropertyParcel(Parcel in) {
        super(new ParcelValues(in));
    }

    public PropertyParcel(Property value) {
        super(value.type, value.name, value.value, value.id, value.codec);
    }

    /**
     * Items that are already PropertyParcel are reused, and others are copied through the copy
     * constructor. The result keeps the input order and size.
     */
    public static ArrayList<PropertyParcel> toParcelList(List<Property> selectedProperties) {
        ArrayList<PropertyParcel> result = new ArrayList<>(selectedProperties.size());
        for (Property p : selectedProperties) {
            result.add(p instanceof PropertyParcel ? ((PropertyParcel) p) : new PropertyParcel(p));
        }
        return result;
    }

    public static final Creator<PropertyParcel> CREATOR = new Creator<PropertyParcel>() {
        @Override
        public PropertyParcel createFromParcel(Parcel in) {
            return new PropertyParcel(in);
        }

        @Override
        public PropertyParcel[] newArray(int size) {
            return new PropertyParcel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no special content, such as file descriptors, is flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        write(new ParcelValues(dest));
    }
}
