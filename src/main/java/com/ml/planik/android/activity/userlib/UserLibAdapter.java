/*
 * Binds library rows from PlanDatabase.queryEntries to list rows showing a title and a thumbnail.
 * Column 0 is the row id, 1 the title and 2 a Base64 string that is decoded into the preview
 * bitmap through a shared ImageLoader. refresh swaps in a fresh cursor after every change made by
 * UserLibActivity, and clearCache empties the bitmap cache when the activity finishes.
 */
package com.ml.planik.android.activity.userlib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.android.ImageLoader;
import com.ml.planik.android.PlanDatabase;

final class UserLibAdapter extends CursorAdapter {
	private final PlanDatabase library;
	private final LayoutInflater inflater;

	private final ImageLoader<String> bitmapCache = new ImageLoader<>();
	private final ImageLoader.LoadCallback<String> bitmapDecoder = new ImageLoader.LoadCallback<String>() {

		@Override
		public Bitmap load(String data) {
			byte[] decodedByte;
			try {
				// Undecodable Base64 is rethrown with the offending string in the message.
				decodedByte = Base64.decode(data, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Illegal base64: " + data);
			}
			return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		}

		@Override
		public void onError(Exception e) {
		}
	};

	/**
	 * One listener is shared by every row's menu button; it opens the context menu from the tapped
	 * view.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.showContextMenu();
		}
	};

	UserLibAdapter(Context context, PlanDatabase library, LayoutInflater inflater) {
		// autoRequery is off, so the list only updates when refresh supplies a new cursor.
		super(context, library.open().queryEntries(), false);
		library.endSession();
		this.library = library;
		this.inflater = inflater;
	}

	void refresh() {
		// changeCursor also closes the cursor it replaces.
		changeCursor(library.open().queryEntries());
		library.endSession();
	}

	void clearCache() {
		bitmapCache.clear();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final long id = cursor.getLong(0);

		final String title = cursor.getString(1);
		final String citationId = cursor.getString(2);

		((TextView) view.findViewById(R.id.userlib_title)).setText(title);
		ImageView preview = (ImageView) view.findViewById(R.id.userlib_preview);

		bitmapCache.load(id, citationId, preview, bitmapDecoder);

		view.findViewById(R.id.userlib_menu).setOnClickListener(menuClickListener);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.userlib_row, parent, false);
	}
}
