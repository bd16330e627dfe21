/*
 * Feeds a list of the plan's levels to a ListView, last level first. Rows are read straight from
 * the Model on each call instead of from the adapter's own array, and the current level is
 * highlighted.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;

/** Levels of the plan, in reverse order. */
class LevelListAdapter extends ArrayAdapter<String> {
    private final Model plan;
    private final PlanView view;
    private Context context;

    public LevelListAdapter(Context context, Model plan, PlanView view) {
        super(context, R.layout.level_row);
        this.context = context;
        this.plan = plan;
        this.view = view;
    }

    /**
     * Reverses the order: with 3 levels, position 0 maps to index 2 and position 2 maps to index
     * 0.
     */
    private int toLevelIndex(int position) {
        return plan.getLevelCount() - 1 - position;
    }
    @Override
    public int getCount() {
        // The count comes from the plan rather than the adapter's array, so the list follows level
        // changes once it is refreshed.
        return plan.getLevelCount();
    };
    @Override
    public long getItemId(int position) {
        // The row id is the level's getId() value.
        return plan.getLevels().get(toLevelIndex(position)).getId();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        // Recycled rows are reused, so the background is reset in both branches below.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.level_row, parent, false);
        } 
        
        TextView label = (TextView) row.findViewById(R.id.level_row_label);
        TextView area = (TextView) row.findViewById(R.id.level_row_area);
        Level level = plan.getLevels().get(toLevelIndex(position));
                
        label.setText(level.getLabel());
        // The area is divided by 10000 before being formatted by the plan view's unit.
        area.setText(view.getUnit().formatArea(level.getArea() / 10000d));
        if (level.isCurrent()) {
            row.setBackgroundResource(R.drawable.toolbar_background_selected);
        } else {
            row.setBackgroundDrawable(null);
        }        
        return row;
    }
}
