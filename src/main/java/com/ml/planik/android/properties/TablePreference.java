/*
 * A preference that shows a read-only grid instead of an editor. onCreateView builds a
 * horizontally scrollable TableLayout, and onBindView refills it from the data given to setData: a
 * header row of string resources followed by one row per data entry. Tapping a data row sends its
 * zero-based index to the callback. setData must run before the view is bound, because onBindView
 * reads the headers, rows and callback.
 */
package com.ml.planik.android.properties;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.platform.ScriptApi.IntCallback;

/**
 * Presents a non-modal table, shown as classic preference
 */
public class TablePreference extends Preference {
    private int[] headerValues;
    private String[][] rows;
    private IntCallback callback;
    private final Context context;
    private TableLayout tableLayout;

    public TablePreference(Context context) {
        super(context, null);
        this.context = context;
    }

    /**
     * Only stores the data. The table is drawn on the next bind.
     */
    void setData(int[] headerValues, String[][] rows, IntCallback callback) {
        this.headerValues = headerValues;
        this.rows = rows;
        this.callback = callback;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final View.OnClickListener tableOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.accept((Integer) v.getTag());
            }
        };

        // The layout is cleared first because the same view can be bound more than once, and
        // without this the rows would be added again.
        tableLayout.removeAllViews();
        // The dimension is divided by 10 with integer division. For example, 45 px gives a padding
        // of 4 px.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.table_cell_padding_x10) / 10;

        TableRow.LayoutParams layoutParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // The 2 px right margin on each cell leaves a visible gap between columns.
        layoutParam.setMargins(0, 0, 2, 0);
        TableRow row = new TableRow(context);
        for (int k : headerValues) {
            LinearLayout cell = new LinearLayout(context);
            cell.setBackgroundColor(0xffb2ebf2);
            cell.setLayoutParams(layoutParam);
            TextView t = new TextView(context);
            // k is a string resource id, so setText(int) looks up its text.
            t.setText(k);
            t.setPadding(padding, padding, padding, padding);
            cell.addView(t);
            row.addView(cell);
        }
        tableLayout.addView(row);

        int i = 0;
        for (String[] r : rows) {
            TableRow tableRow = new TableRow(context);
            // Row colours alternate by index: even rows get the lighter shade and odd rows the
            // darker one.
            tableRow.setBackgroundColor(i % 2 == 0 ? 0xffeceff1 : 0xffcfd8dc);
            for (String v : r) {
                LinearLayout cell = new LinearLayout(context);
                cell.setLayoutParams(layoutParam);
                TextView t = new TextView(context);
                t.setText(v);
                t.setPadding(padding, padding, padding, padding);
                cell.addView(t);
                tableRow.addView(cell);
            }
            tableLayout.addView(tableRow);

            // The tag holds the row index that the click listener passes on. For example, the
            // third data row sends 2.
            tableRow.setTag(i);
            tableRow.setOnClickListener(tableOnClickListener);
            i++;
        }
        // One column is stretched for each header so the table fills the available width.
        for (int p = 0; p < headerValues.length; ++p) {
            tableLayout.setColumnStretchable(p, true);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        // Fill-viewport lets a table narrower than the screen stretch to the full width instead of
        // staying at its natural size.
        scroll.setFillViewport(true);
        tableLayout = new TableLayout(context);
        scroll.addView(tableLayout);
        return scroll;
    }
}
