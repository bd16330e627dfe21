/*
 * Backs a list view with entries that are only ever appended; each append tells the view to
 * refresh. Each row is a single text view showing the entry's label resource with its icon at the
 * left.
 */
package com.ml.planik.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries, each a value shown as an icon and a label.
 */
public class ArrayListAdapter<T> extends BaseAdapter {

	public static class Item<T> {
		public final T value;
		public final int labelRes;
		public final int iconRes;

		public Item(T value, int labelRes, int iconRes) {
			this.value = value;
			this.labelRes = labelRes;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Append order is display order, and a position is an index here.
	 */
	private final List<Item<T>> entries = new ArrayList<>();
	private final LayoutInflater inflater;

	public ArrayListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addEntry(Item<T> item) {
		entries.add(item);
		notifyDataSetChanged();
	}

	public Item<T> getEntry(int position) {
		return entries.get(position);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions; as entries are only appended, an existing entry's position never
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is assumed to be the TextView of simple_list_item_1 made here before.
		TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		Item<T> item = entries.get(position);
		view.setText(item.labelRes);
		view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
		// The gap between icon and text equals the row's left padding.
		view.setCompoundDrawablePadding(view.getPaddingLeft());
		return view;
	}
}
