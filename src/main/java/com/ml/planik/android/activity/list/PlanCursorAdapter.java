/*
 * Binds plan rows from a database cursor to list row views, loading previews through an
 * ImageLoader keyed by plan id. A stored Base64 preview is used when it decodes and its width is
 * within 5 px of the target size. Otherwise the plan model is decoded and a new preview is
 * rendered at twice the size. The current filter is kept so reload() queries again with it, and
 * each query is followed by endSession.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.android.ImageLoader;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.furniture.Component;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.Date;

class PlanCursorAdapter extends CursorAdapter {

	private final PlanDatabase store;
	private final int previewSize;
	private final LayoutInflater inflater;
	private final View.OnClickListener unsavedClickListener;
	/**
	 * Tags the button "menu" before opening its context menu.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        v.setTag("menu");
            v.showContextMenu();
	    }
	};
	private final ImageLoader<Long> imageCache;
    private String filter = null;
	private final ImageLoader.LoadCallback<Long> previewLoader = new ImageLoader.LoadCallback<Long>() {

        @Override
        public Bitmap load(Long key) {
            String previewBase64 = store.getPlanImage(key);
            Bitmap image = null;
            if (previewBase64 != null) {
	            byte[] imageData;
	            try {
    	            imageData = Base64.decode(previewBase64, Base64.DEFAULT);
	            } catch (IllegalArgumentException ex) {
	                // Rethrown with the bad text included in the message.
	                throw new IllegalArgumentException("Illegal base64: " + previewBase64);
	            }
                image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (image != null) {
                    // check size
                    int diff = Math.abs(image.getWidth() - previewSize);
                    if (diff > 5) {
                        // discard
                        image = null;
                    }
                }
            }
            if (image == null) {
            	// fallback if image is null
                final Model model = new Model();
                // Rebuilds the model from the stored Base64 data; endSession below follows
                // openDatabase here.
                LevelLoader.readLevel(
                    new ByteArrayInputStream(Base64.decode(store.openDatabase().getPlanModel(key), Base64.DEFAULT)),
                    model, new IdGenerator());
            	image = store.renderPreview(model, key, previewSize * 2);
                store.endSession();
            }
            return image;
        }

        @Override
        public void onError(Exception ex) {
            PlanikApplication.reportCrash("PlanCursorAdapter: "+Component.lastTitle+";"+Component.lastKind+";"+Component.lastTypeIndex+"\n"+Log.getStackTraceString(ex), null);
        }
	};
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public PlanCursorAdapter(final ListActivity activity, final PlanDatabase store, final LayoutInflater inflater) {
		// First cursor has no filter; the session ends right after the query.
		super(activity, store.open().queryPlans(null), false);
		store.endSession();
		previewSize = activity.getResources().getDimensionPixelSize(R.dimen.previewSize);
		this.store = store;
        this.imageCache = new ImageLoader<>(store.bitmapCache);
        this.inflater = inflater;
		this.unsavedClickListener = new View.OnClickListener() {

			public void onClick(final View v) {
				long planId = ((Long) v.getTag()).longValue();
				activity.startSync(planId);
			}
		};
	}

	public void reload() {
		changeCursor(store.open().queryPlans(filter));
		store.endSession();
	}

	public void setFilter(final String filter) {
	    this.filter = filter;
	    reload();
	}

	void clearCache() {
        imageCache.clear();
    }

    @Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		// Columns by index: 0 id, 1 title, 3 last modified, 4 last synced; column 2 is shown as a
		// date, and column 5 affects the sync icon.
		long id = cursor.getLong(0);
		long lastModified = cursor.getLong(3);
		long lastSynched = cursor.getLong(4);
        ((TextView) view.findViewById(R.id.text)).setText(cursor.getString(1));
        ImageView imageView = (ImageView) view.findViewById(R.id.preview);
        imageCache.load(id, Long.valueOf(id), imageView, previewLoader);
		((TextView) view.findViewById(R.id.textsmall)).setText(dateFormat.format(new Date(cursor.getLong(2))));
		View syncIcon = view.findViewById(R.id.unsaved_icon);
		// The tag carries the plan id that unsavedClickListener reads back for startSync.
		syncIcon.setTag(Long.valueOf(id));
		// Hidden only when the plan is unchanged since its last sync and column 5 is nonzero:
		// modified 100, synced 120, flag 1 hides it; modified 130 shows it.
		syncIcon.setVisibility((lastModified <= lastSynched) && (cursor.getLong(5) != 0) ? View.GONE : View.VISIBLE);
		syncIcon.setOnClickListener(unsavedClickListener);
		View.OnClickListener onClickListener = menuClickListener;
		view.findViewById(R.id.list_button_menu).setOnClickListener(onClickListener );
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		return inflater.inflate(R.layout.list_row, parent, false);
	}

}
