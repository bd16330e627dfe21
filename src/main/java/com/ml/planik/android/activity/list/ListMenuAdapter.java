/*
 * Drives the list screen's navigation drawer. Each MenuItem2 constant is one row, shown in
 * declaration order. Each row hands its icon, background and click behaviour to a MenuAction
 * constant. The sort field and direction live in this adapter. They are loaded from default shared
 * preferences at construction through each action's loadState, and written back when a sort row is
 * clicked. Sort clicks run at once; any other row is stored as pendingItem and runs only when
 * applyPendingItem is called, after the drawer has been asked to close.
 */
package com.ml.planik.android.activity.list;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.ShopActivity;

public class ListMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Row order is declaration order; sortKey is used as an identifier, not for ordering. Keys
     * 1000 to 1002 name sort fields and are the values saved under list_order_by; 2001 and 2002
     * name the two directions. VISIT_CLOUD and IMPORT share key 8.
     */
    public enum MenuItem2 {
        CLOUD(0, R.drawable.ic_action_collections_cloud_light, R.string.list_cloud, MenuAction.CLOUD, false, false),
        VISIT_CLOUD(8, R.drawable.ic_cloud_done_light, R.string.list_cloud_visit, MenuAction.VISIT_CLOUD, false, false),
        IMPORT(8, R.drawable.ic_action_import_light, R.string.menu_import, MenuAction.IMPORT, false, false),
        /**
         * Header row: its NONE action makes clicks do nothing and paints it white.
         */
        ORDERBY(1, R.drawable.ic_action_content_sort_light, R.string.list_menu_order_by, MenuAction.NONE, true, true),
        TITLE(1000, 0, R.string.list_menu_order_title, MenuAction.ORDER_BY, true, false),
        CREATION(1001, 0, R.string.list_menu_order_creation, MenuAction.ORDER_BY, true, false),
        MODIFICATION(1002, 0, R.string.list_menu_order_modification, MenuAction.ORDER_BY, true, false),
        ASC(2001, 0, R.string.list_menu_order_asc, MenuAction.DIRECTION, true, true),
        DESC(2002, 0, R.string.list_menu_order_desc, MenuAction.DIRECTION, true, false),
        SETTINGS(3, R.drawable.ic_action_settings_light, R.string.menu_settings, MenuAction.SETTINGS, false, true),
        EXPORT_BACKGROUNDS(4, R.drawable.ic_action_image_collections_light, R.string.menu_export_bg, MenuAction.EXPORT_BACKGROUNDS, false, false),
        USE_COUPON(5, R.drawable.ic_action_redeem_light, R.string.menu_coupon, MenuAction.USE_COUPON, false, false),
        BUY(9, R.drawable.ic_shopping_cart, R.string.shop_header, MenuAction.BUY, false, false),
        HELP(6, R.drawable.ic_action_help_light, R.string.menu_help, MenuAction.HELP, false, true),
        ABOUT(7, R.drawable.ic_action_info_outline_light, R.string.menu_about, MenuAction.ABOUT, false, false);

        private final int iconRes;
        final public int sortKey;
        private final int titleRes;
        private final MenuAction action;
        /**
         * True to run the action on click; false to defer it to applyPendingItem.
         */
        private final boolean executeImmediately;
        /**
         * Draws a half-transparent grey divider under the row instead of none.
         */
        private final boolean highlighted;

        private MenuItem2(final int sortKey, final int iconRes, final int titleRes, final MenuAction action, final boolean executeImmediately, final boolean highlighted) {
            this.sortKey = sortKey;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.action = action;
            this.executeImmediately = executeImmediately;
            this.highlighted = highlighted;
        };


    }
    private final ListActivity activity;
    private final LayoutInflater inflater;
    /**
     * sortKey of the chosen sort field, read from list_order_by with CREATION (1001) as default.
     */
    private int orderBy;
    /**
     * True for ascending; replaced in the constructor by the saved value, default descending.
     */
    private boolean ascending = false;
    /**
     * Clicked item waiting to run; cleared once it has run.
     */
    private MenuItem2 pendingItem;

    /**
     * Boxes the position, so getItem yields row indexes rather than MenuItem2 values.
     */
    public Integer toInteger(int itemIdx) {
        return itemIdx;
    }

    private static void showAbout(final Context context) {
        // 20 dp in pixels: density 2.0 gives 40 px of padding on every side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setPadding(padding, padding, padding, padding);
        text.setText(context.getResources().getString(R.string.about_message, "3.4.3"));
        // Makes e-mail addresses and web addresses in the message clickable.
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher).setTitle(R.string.about_head)
                .setView(text).setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.list_licenses, new DialogInterface.OnClickListener() {

                    // Closes the about dialog first, then opens a second dialog with a WebView
                    // showing the bundled licenses page.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WebView wv = (WebView) LayoutInflater.from(context).inflate(R.layout.licenses, null);
                        wv.loadUrl("file:///android_asset/licenses.html");
                        new AlertDialog.Builder(context)
                            .setTitle(R.string.list_licenses)
                            .setView(wv)
                            .setPositiveButton(android.R.string.ok, null).show();
                    }
                }).show();
    }

    /**
     * Maps the saved sortKey back to its item: 1002 gives MODIFICATION, no saved value gives the
     * default 1001 and so CREATION, and a value no item has also gives CREATION.
     */
    public static MenuItem2 loadOrderBy(SharedPreferences prefs) {
        final int orderBy = prefs.getInt("list_order_by", MenuItem2.CREATION.sortKey);
        for (MenuItem2 o : MenuItem2.values()) {
            if (o.sortKey == orderBy) {
                return o;
            }
        }
        return MenuItem2.CREATION;
    }

    public static boolean loadAscending(SharedPreferences prefs) {
        // Same key and default (descending) as DIRECTION.loadState, so both readers agree.
        return prefs.getBoolean("list_order_dir", false);
    }

    ListMenuAdapter(ListActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // init state
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Every action is asked, but only ORDER_BY and DIRECTION override loadState, so this fills
        // orderBy and ascending.
        for (MenuAction action : MenuAction.values()) {
            action.loadState(prefs, this);
        }
    }

    /**
     * Runs the deferred click once and clears it, so further calls do nothing until another item
     * is clicked.
     */
    void applyPendingItem() {
        if (pendingItem != null) {
            pendingItem.action.execute(pendingItem, activity, this);
            pendingItem = null;
        }
    }

    @Override
    public int getCount() {
        return MenuItem2.values().length;
    }

    @Override
    public Object getItem(int position) {
        return toInteger(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Inflates a row only when no recycled view is offered; a recycled row is fully rewritten
        // below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_drawer_row, parent, false);
        } else {
            view = convertView;
        }
        // Position indexes values() directly, which matches getCount.
        MenuItem2 item = MenuItem2.values()[position];
        ((ImageView) view.findViewById(R.id.list_drawer_icon)).setImageResource(item.action.getIconRes(item, this));
        ((TextView) view.findViewById(R.id.list_drawer_text)).setText(item.titleRes);
        // White for the header, light grey for the selected sort field or direction, transparent
        // otherwise.
        item.action.applyBackground(view, item, this);
        view.findViewById(R.id.list_drawer_divider).setBackgroundColor(item.highlighted ? 0x80555555 : 0);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem2 item = MenuItem2.values()[position];
        // Header clicks are ignored and leave the drawer open.
        if (item.action == MenuAction.NONE) {
            return;
        }
        // Sort rows take effect now; other rows wait until applyPendingItem, after the drawer is
        // closed below.
        if (item.executeImmediately) {
            item.action.execute(item, activity, this);
        } else {
            pendingItem = item;
        }
        activity.closeDrawer();
    }

    /**
     * Per-row behaviour: each constant overrides only the hooks it needs. The defaults at the end
     * give the item's own icon, a transparent background, no saved state and no click action.
     */
    private enum MenuAction {
        NONE() {
            @Override
            void applyBackground(View view, MenuItem2 item, ListMenuAdapter adapter) {
                view.setBackgroundColor(Color.WHITE);
            }
        },
        CLOUD() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                // Same call the unsaved icon in the plan list makes, here with -1L instead of a
                // plan id.
                activity.startSync(-1L);
            }
        },
        VISIT_CLOUD() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                // Opens the gallery page in a browser; when no app can handle the view intent, a
                // long toast explains instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://designhub.example/gallery"));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "Cannot open designhub.example/gallery - please install internet browser",
                            Toast.LENGTH_LONG).show();
                }
            }
        },
        ORDER_BY() {
            @Override
            int getIconRes(MenuItem2 item, ListMenuAdapter adapter) {
                // Only the selected sort field shows the check mark; 0 gives no icon.
                return adapter.orderBy == item.sortKey ? R.drawable.ic_action_navigation_check_light : 0;
            }

            @Override
            void loadState(final SharedPreferences prefs, ListMenuAdapter adapter) {
                // init state
                adapter.orderBy = prefs.getInt("list_order_by", MenuItem2.CREATION.sortKey);
            }

            @Override
            void applyBackground(View view, MenuItem2 item, ListMenuAdapter adapter) {
                view.setBackgroundColor(item.sortKey == adapter.orderBy ? 0x80dddddd : 0);
            }

            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                // Updates memory, redraws the rows, saves with apply, then has the activity
                // refresh its projects so the new order shows.
                adapter.orderBy = item.sortKey;
                adapter.notifyDataSetChanged();
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                e.putInt("list_order_by", item.sortKey);
                e.apply();
                activity.refreshProjects();
            }
        },
        DIRECTION() {
            @Override
            int getIconRes(MenuItem2 item, ListMenuAdapter adapter) {
                // Check mark on ASC when ascending, otherwise on DESC.
                return ((adapter.ascending ? MenuItem2.ASC : MenuItem2.DESC) == item) ? R.drawable.ic_action_navigation_check_light : 0;
            }


            @Override
            void loadState(final SharedPreferences prefs, ListMenuAdapter adapter) {
                // init state
                adapter.ascending = prefs.getBoolean("list_order_dir", false);
            }

            @Override
            void applyBackground(View view, MenuItem2 item, ListMenuAdapter adapter) {
                view.setBackgroundColor(item == (adapter.ascending ? MenuItem2.ASC : MenuItem2.DESC) ? 0x80dddddd : 0);
            }

            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                // Any DIRECTION item other than ASC means descending.
                adapter.ascending = item == MenuItem2.ASC;
                adapter.notifyDataSetChanged();
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                e.putBoolean("list_order_dir", adapter.ascending);
                e.apply();
                activity.refreshProjects();
            }
        },
        IMPORT() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                activity.importProject();
            }
        },
        SETTINGS() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        },
        EXPORT_BACKGROUNDS() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                activity.shareBackgrounds();
            }
        },
        BUY() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                ShopActivity.launch(activity, FeatureManager.Feature.BASIC, -1);
            }
        },
        USE_COUPON() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                activity.showCouponDialog();
            }
        },
        HELP() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                // Opens help at the list section; CLEAR_TOP reuses a help activity already in the
                // task stack instead of stacking another.
                activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("page", "quickstart.html#list")
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP));
            }
        },
        ABOUT() {
            @Override
            void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
                showAbout(activity);
            }
        };

        int getIconRes(final MenuItem2 item, ListMenuAdapter adapter) {
            return item.iconRes;
        }

        void loadState(final SharedPreferences sharedPreferences, final ListMenuAdapter listMenuAdapter) {
            // NOP
        }

        void applyBackground(View view, MenuItem2 item, ListMenuAdapter adapter) {
            view.setBackgroundColor(0);
        }

        void execute(MenuItem2 item, ListActivity activity, ListMenuAdapter adapter) {
            // NOP
        }
    }
}
