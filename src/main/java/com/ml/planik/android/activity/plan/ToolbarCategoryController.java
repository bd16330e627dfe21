/*
 * Drives the symbol toolbar: a spinner of categories, filtered by the tracked features, and a list
 * adapter whose rows show the selected category's items. Choosing another category in the spinner
 * makes the symbol adapter load that category's item list, reusing one cached per category id, and
 * then notifies the change listener. createAdapter must run before refresh or onPlanChanged, both
 * of which use the adapter; onPlanChanged rebuilds the spinner and drops cached expandable
 * categories only when the tracked features report a change. SymbolRowBinder receives each item's
 * callbacks and writes icons and labels into the row it currently holds. renderThumbnail
 * separately turns a plan into a Base64 PNG string.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.android.export.ImageExporter;
import com.ml.planik.attach.strategy.Attachable;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.IconCache;
import com.ml.planik.view.DisplayMode.FixedSizeMode;
import com.ml.planik.view.symbol.CommandHost;
import com.ml.planik.view.symbol.ItemBuilder;
import com.ml.planik.view.symbol.ItemList;
import com.ml.planik.view.symbol.StateTracker;
import com.ml.planik.view.symbol.SymbolCategory;
import com.ml.planik.view.symbol.SymbolItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the toolbar symbol spinner: category selection and symbol adapter.
 */
public final class ToolbarCategoryController {

    /**
     * Callback for category changes that require external view sync.
     */
    interface ChangeListener {
        /**
         * Called after a newly selected category is recorded and, if the symbol adapter exists,
         * loaded into it.
         */
        void onChange();
    }

    private final Activity activity;

    private final Spinner spinner;

    /**
     * Wraps the FeatureManager; its getters choose which categories appear, and its boolean update
     * result gates the rebuild in onPlanChanged.
     */
    private final StateTracker features;

    /**
     * Selected category, saved under the key toolbarCategory and shown bold in the dropdown.
     */
    private SymbolCategory category;
    /** Current symbol adapter. */
    private SymbolAdapter adapter;
    /** Callback for category change side effects. */
    private ChangeListener changeListener;

    public ToolbarCategoryController(Spinner spinner, Activity activity,
                                     Bundle state, FeatureManager features) {
        this.activity = activity;
        this.spinner = spinner;

        SymbolCategory defaultCategory = SymbolCategory.STRUCTURE;
        // With no bundle, or a bundle lacking the key, the STRUCTURE id is passed to fromId, so
        // STRUCTURE is used.
        this.category = state != null ? SymbolCategory.fromId(state.getInt(
                "toolbarCategory", defaultCategory.id)) : defaultCategory;
        this.features = new StateTracker(features);

        setupSpinner();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Item ids are category ids (see getItemId), so a callback for the category
                // already selected, including the selection set in setupSpinner, does nothing.
                if (ToolbarCategoryController.this.category.id == (int) id)
                    return;
                ToolbarCategoryController.this.category = SymbolCategory.fromId((int) id);
                // The adapter is null until createAdapter runs; the category is still recorded and
                // used when the adapter is created.
                if (adapter != null)
                    adapter.loadCategory(ToolbarCategoryController.this.category, ToolbarCategoryController.this.features);
                if (changeListener != null)
                    changeListener.onChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public static String renderThumbnail(Model plan, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double scale = 10;
        ImageExporter exporter = new ImageExporter(context,
                out, plan, null, null, new FixedSizeMode(scale), "0");
        BoundingBox bb = exporter.setup(Model.Unit.CM, true, true, false);
        // An empty plan gets ratio 1; otherwise a degenerate box is inflated before taking the
        // ratio, which acts as width over height in the sizing below.
        double ar = bb.isEmpty() ? 1 : bb.inflateIfDegenerate().getAspectRatio();
        int w, h;
        // The longer side is IconCache.scale*2 and the ratio is held to 0.333..3; e.g. if scale
        // were 32, ratio 5 becomes 3, giving w 64 and h 21, while ratio 0.5 gives h 64 and w 32.
        if (ar > 1) {
            if (ar > 3)
                ar = 3;
            w = IconCache.scale * 2;
            h = (int) (w / ar);
        } else {
            if (ar < 0.333)
                ar = 0.333;
            h = IconCache.scale * 2;
            w = (int) (h * ar);
        }

        exporter.exportBitmap(w, h, Bitmap.CompressFormat.PNG, 100, null, true);
        // The PNG written at quality 100 into the byte stream is returned as Base64 with no line
        // breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Creates the dropdown adapter.
     */
    private void setupSpinner() {
        CategoryDropdownAdapter dropdown = new CategoryDropdownAdapter(activity, features);
        spinner.setAdapter(dropdown);
        // The filtered list may not hold the saved category, in which case no selection is forced.
        int position = dropdown.categories.indexOf(category);
        if (position >= 0)
            spinner.setSelection(position);
    }

    /**
     * Creates the symbol adapter for the list view.
     */
    public ArrayAdapter<String> createAdapter(View.OnTouchListener touchListener,
                                              ChangeListener changeListener, SlidingContainer container) {
        // Keeps the listener for later spinner changes; calling this again replaces both listener
        // and adapter.
        this.changeListener = changeListener;
        adapter = new SymbolAdapter(activity, touchListener, category, features, container);
        return adapter;
    }

    /**
     * Needs createAdapter first; SymbolAdapter's override also calls page.clear() before
     * notifying.
     */
    void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Persists the selected category.
     */
    void saveState(Bundle state) {
        state.putInt("toolbarCategory", category.id);
    }

    /**
     * Updates categories and cache after a plan change.
     */
    void onPlanChanged(FeatureManager features) {
        // Needs createAdapter first; the page already shown stays in use until the next category
        // load, since clearCache only removes entries from the cache.
        if (this.features.update(features)) {
            setupSpinner();
            adapter.clearCache();
        }
    }

    private static final class SymbolAdapter extends ArrayAdapter<String> implements CommandHost {

        /**
         * Item list of the category on show; the same object is stored in cache under its id.
         */
        private ItemList page;
        /**
         * One item list per category id, built on first load and reused; clearCache removes only
         * the expandable categories.
         */
        private final SparseArray<ItemList> cache = new SparseArray<ItemList>();

        private final Activity activity;

        private final SymbolRowBinder rowBinder;

        private final View.OnTouchListener touchListener;

        private final SlidingContainer container;

        public SymbolAdapter(Activity activity, View.OnTouchListener touchListener,
                             SymbolCategory category, StateTracker features, SlidingContainer container) {
            // Rows come from page through the overridden getCount and getView, not from
            // ArrayAdapter's own list.
            super(activity, R.layout.symbol_row);
            this.activity = activity;
            this.touchListener = touchListener;
            this.rowBinder = new SymbolRowBinder(activity);
            this.container = container;
            loadCategory(category, features);
        }

        private void clearCache() {
            for (SymbolCategory cat : SymbolCategory.values())
                if (cat.expandable)
                    cache.remove(cat.id);
        }

        private void loadCategory(SymbolCategory category, StateTracker features) {
            // Builds the list with this adapter as command host only when the id has no cached
            // list, e.g. switching away and back to a category reuses its list.
            page = cache.get(category.id);
            if (page == null) {
                page = category.createItems(features, this);
                cache.put(category.id, page);
            }
            // The override below runs page.clear() on every load, then asks the list to redraw.
            notifyDataSetChanged();
        }

        // CommandHost
        @Override
        public void setEnabled(boolean enable) {
            // This adapter is passed to createItems as command host, so items can reach this to
            // show or hide the sliding container.
            container.setVisible(enable);
        }

        @Override
        public int getCount() {
            return page.size();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            SymbolItem d = page.get(position);
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.symbol_row, parent, false);
            }
            // The binder is shared by all rows, so bindRow must come before apply for the item's
            // callbacks to write into this row.
            rowBinder.bindRow(row);
            d.apply(rowBinder);
            // The tag carries the item, letting the shared touch listener tell which symbol a row
            // shows.
            row.setTag(d);
            row.setOnTouchListener(touchListener);
            return row;
        }

        @Override
        public void notifyDataSetChanged() {
            // The constructor loads a category before anything else, so page is set whenever this
            // runs, whether from loadCategory, refresh or the framework.
            page.clear();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Turns item callbacks into view updates on the row last passed to bindRow; it holds one row
     * at a time, so it is only meaningful within a single getView call.
     */
    private static final class SymbolRowBinder extends ItemBuilder {

        private View row;

        private final Context context;

        private SymbolRowBinder(Context context) {
            this.context = context;
        }

        private void bindRow(View row) {
            this.row = row;
        }

        @Override
        public void addTitle(int resource) {
            TextView text = (TextView) row.findViewById(R.id.symbol_row_label);
            text.setVisibility(View.VISIBLE);
            text.setText(resource);
        }

        @Override
        public void addSymbol(Shape.FurnitureType type, Attachable attachment) {
            // Cache key is the type key plus the attachment side when there is one; a miss renders
            // the shape through a fresh BitmapCanvas, passing the key along.
            String r = type.key + (attachment != null ? attachment.getSide() : "");
            Canvas2.Bitmap2 b2 = IconCache.cached(r);
            if (b2 == null) {
                // render into bitmap
                Paint p = new Paint();
                BitmapCanvas bitmapCanvas = new BitmapCanvas(p, null, context, null);
                b2 = IconCache.renderFromFactory(type, attachment, bitmapCanvas, r);
            }
            addShape(b2);
        }

        @Override
        public void addShape(Canvas2.Bitmap2 b2) {
            ImageView icon = (ImageView) row.findViewById(R.id.symbol_row_icon);
            icon.setImageBitmap(BitmapCanvas.toBitmap(b2));
        }

        @Override
        public void addLabel(String base64) {
            byte[] data;
            try {
                // Decode the base64 encoded string to a byte array.
                data = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                // not base64: a plain label (a door type's or a text symbol's name), shown as text
                data = new byte[0];
            }
            // Text that is not Base64 becomes an empty array, and both that and Base64 that is not
            // an image decode to null; then the raw string is shown as the label and the icon gets
            // a null bitmap, which clears it.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) {
                TextView text = (TextView) row.findViewById(R.id.symbol_row_label);
                text.setVisibility(View.VISIBLE);
                text.setText(base64);
            }
            ImageView icon = (ImageView) row.findViewById(R.id.symbol_row_icon);
            icon.setImageBitmap(bmp);
        }

        @Override
        public void addLabelAction(String r, Attachable attachment) {
            // Same key scheme as addSymbol, but a cache miss renders by parsing the string r
            // instead of using a furniture type.
            String key = r + (attachment != null ? attachment.getSide() : "");
            Canvas2.Bitmap2 b2 = IconCache.cached(key);
            if (b2 == null) {
                // render into bitmap
                Paint p = new Paint();
                BitmapCanvas bitmapCanvas = new BitmapCanvas(p, null, context, null);
                b2 = IconCache.renderParsed(r, attachment,
                        bitmapCanvas, key);
            }
            addShape(b2);
        }

        @Override
        public void addFlag(String command, boolean enabled) {
            TextView text = (TextView) row.findViewById(R.id.symbol_row_label);
            // Disabled commands show their text as is, or hide the label if it is blank.
            if (!enabled) {
                boolean isBlank = GeometryUtils.isBlank(command);
                text.setVisibility(isBlank ? View.GONE : View.VISIBLE);
                if (!isBlank)
                    text.setText(command);
            } else {
                text.setVisibility(View.VISIBLE);
                // Enabled commands look up a string resource named command_stuff_ plus the command
                // with dots turned to underscores, e.g. a.b looks up command_stuff_a_b;
                // getIdentifier returns 0 when none exists, and then the prefixed text
                // command_stuff_a.b is shown.
                command = "command_stuff_" + command;
                int stringId = context.getResources().getIdentifier(
                        command.replace('.', '_'), "string",
                        PlanMieszkaniaActivity.packageName);
                if (stringId > 0)
                    text.setText(context.getResources().getString(stringId));
                else
                    text.setText(command);
            }
        }

        @Override
        public void addIcon(int iconRes) {
            ImageView icon = (ImageView) row.findViewById(R.id.symbol_row_icon);
            icon.setImageResource(iconRes);
        }
    }

    // ================================================================
    // Category dropdown adapter
    // ================================================================

    /**
     * Dropdown adapter listing available toolbar categories.
     */
    private final class CategoryDropdownAdapter extends BaseAdapter {
        /**
         * Categories in display order, so list positions are spinner positions while ids are
         * category ids.
         */
        private final List<SymbolCategory> categories = new ArrayList<SymbolCategory>();

        private final Activity activity;

        public CategoryDropdownAdapter(Activity activity, StateTracker features) {
            this.activity = activity;
            // The grid, labels and dimensions flags each add one category ahead of STRUCTURE and
            // snap adds three after it; the rest are added every time.
            if (features.getGridVisible())
                categories.add(SymbolCategory.OHS);
            if (features.getLabelsVisible())
                categories.add(SymbolCategory.RTK);
            if (features.getDimensionsVisible())
                categories.add(SymbolCategory.HELITECH);
            categories.add(SymbolCategory.STRUCTURE);
            if (features.getSnapEnabled()) {
                categories.add(SymbolCategory.GUYMIN_FLURO_SURFACE);
                categories.add(SymbolCategory.GUYMIN_FLURO_RECESSED);
                categories.add(SymbolCategory.GUYMIN_FLURO_OTHER);
            }
            categories.add(SymbolCategory.DOORS);
            categories.add(SymbolCategory.GENERAL);
            categories.add(SymbolCategory.KITCHEN);
            categories.add(SymbolCategory.BATHROOM);
            categories.add(SymbolCategory.ELECTRICAL);
            categories.add(SymbolCategory.FIRE);
            categories.add(SymbolCategory.ANNOTATION);
            categories.add(SymbolCategory.TOOLS);
            categories.add(SymbolCategory.USERLIB);
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids are the category ids that onItemSelected compares with the current
            // category.
            return true;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return categories.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE tells the framework not to recycle these views.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the same layout for every position and binds nothing to it.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.symbol_spinner, null);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(
                        android.R.layout.simple_spinner_dropdown_item, parent,
                        false);
            }
            SymbolCategory dd = categories.get(position);
            TextView text = (TextView) convertView;
            text.setText(dd.labelRes);
            // Reads the controller's current category through the outer instance, which is why
            // this adapter is a non-static inner class.
            text.setTypeface(null, dd == category ? Typeface.BOLD : Typeface.NORMAL);
            return convertView;
        }
    }
}
