package com.ml.planik.view.symbol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ToolbarCategoryController;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.IconCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The symbol palette as the editor's toolbar shows it: every category's page builds its items, and each row gets an
 * icon (symbols drawn through IconCache onto a BitmapCanvas, door types, labels and tools) and a caption.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolPaletteTest {

    @Test
    public void everyCategoryBuildsItsItemsWithIconsAndCaptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(activity); // as the editor does on start
        PlanMieszkaniaActivity.packageName = activity.getPackageName(); // where the editor looks its captions up
        IconCache.setScale(activity.getResources().getDimensionPixelSize(R.dimen.symbollist_width));
        FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity));
        LinearLayout parent = new LinearLayout(activity);
        for (SymbolCategory category : SymbolCategory.values()) {
            Bundle state = new Bundle();
            state.putInt("toolbarCategory", category.id);
            ArrayAdapter<String> page = new ToolbarCategoryController(new Spinner(activity), activity, state, features)
                    .createAdapter(null, null, null);
            assertTrue(category.name(), page.getCount() > 0);
            for (int i = 0; i < page.getCount(); i++) {
                View row = page.getView(i, null, parent);
                assertNotNull(category + " item " + i, ((ImageView) row.findViewById(R.id.symbol_row_icon)).getDrawable());
                // a caption without its string shows the name looked up
                String caption = ((TextView) row.findViewById(R.id.symbol_row_label)).getText().toString();
                assertFalse(caption, caption.startsWith("command_stuff_"));
            }
        }
    }
}
