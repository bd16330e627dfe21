/*
 * Declares the editing surface that ItemVisitor implementations fill in: title, item list,
 * selection, choices, unit style and per-property values and flags. Choice bundles a label with a
 * rank and a count, and its package-private constructor means only code in this package can create
 * one.
 */
package com.ml.planik.c.measure;

import com.ml.planik.model.Model;

import java.util.List;

public interface ItemEditor {
    public static class Choice {
        public final String label;
        public final int rank;
        public final int count;

        Choice(String label, int rank, int count) {
            this.label = label;
            this.rank = rank;
            this.count = count;
        }
    }

    void setStyle(Model.Unit unit);

    void setProperty(String value, ValueCodec codec);

    void setFlag(String flag, boolean enabled);

    void setItems(List<? extends Property> properties);

    List<? extends Property> getDelegate();

    void setChoices(List<Choice> choices);

    void setSelection(List<? extends Property> items);

    void setTitle(int textId);

    void setTitle(CharSequence text);
}
