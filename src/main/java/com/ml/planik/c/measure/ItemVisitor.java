/*
 * Declares how a list of properties fills an ItemEditor in three calls (title, per-property,
 * footer), and maps a stored integer kind to the visitor that handles that list. ListKind.fromCode
 * falls back to GENERIC for any code it does not know.
 */
package com.ml.planik.c.measure;

import java.util.ArrayList;

public interface ItemVisitor {
    public static enum ListKind {
        GENERIC(0) {
            @Override
            public ItemVisitor create(ArrayList<? extends Property> items, int title) {
                return new TitledItemList(items, title);
            }
        },
        MEASUREMENT_POINT(1) {
            @Override
            public ItemVisitor create(ArrayList<? extends Property> items, int id) {
                return new MeasurementPoint(items);
            }
        };

        public final int code;

        private ListKind(int code) {
            this.code = code;
        }

        public static ListKind fromCode(int code) {
            for (ListKind t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return GENERIC;
        }

        public abstract ItemVisitor create(ArrayList<? extends Property> items, int id);
    }

    void applyTitle(ItemEditor v);

    void applyProperty(String id, ItemEditor v);

    void applyFooter(ItemEditor v);
}
