/*
 * Writes every user library entry into a deflate-compressed XML file on a background thread, then
 * offers that file through a share chooser. doInBackground streams the database cursor rows into
 * userlibrary and entry elements and wraps the finished file in an email intent. onPostExecute
 * launches the chooser only when that intent is non-null and the context still exists. The format
 * written here (version 122, title and tag attributes, CDATA content) is what UserLibraryLoader
 * reads back during import.
 */
package com.ml.planik.android.activity.userlib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.model.XmlElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.zip.DeflaterOutputStream;

final class ExportTask extends AsyncTask<PlanDatabase, Void, Intent> {

	/**
	 * Held weakly so a queued task does not keep the activity alive; both callbacks return without
	 * acting once it has been collected.
	 */
	private final WeakReference<Context> contextRef;

	ExportTask(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Intent doInBackground(PlanDatabase... params) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		File file = ShareHelper.getShareFile(context, "userlibrary.fpl");
		if (file == null) {
			return null;
		}

		boolean ok = false;
		BufferedWriter writer = null;
		Cursor cursor = null;
		try {
			// Write library to file
			ok = true;
			// Compressed with a deflater so ImportTask can read it back through an
			// InflaterInputStream.
			writer = new BufferedWriter(new OutputStreamWriter(new DeflaterOutputStream(new FileOutputStream(file))));
			writer.write("<userlibrary version=\"122\">");

			cursor = params[0].open().queryContents();
			params[0].endSession();

			boolean empty = true;
			// Column 0 holds the entry data, 1 the title and 2 the tag; blank titles and tags are
			// left out as attributes, and only the attribute values are escaped because the data
			// sits in a CDATA section.
			while (cursor.moveToNext()) {
				writer.write("<entry");
				String title = cursor.getString(1);
				if (!GeometryUtils.isBlank(title)) {
					writer.write(" title=\"");
					writer.write(XmlElement.escapeXml(title));
					writer.write("\"");
				}
				String tag = cursor.getString(2);
				if (!GeometryUtils.isBlank(tag)) {
					writer.write(" tag=\"");
					writer.write(XmlElement.escapeXml(tag));
					writer.write("\"");
				}
				writer.write("><![CDATA[");
				writer.write(cursor.getString(0));
				writer.write("]]></entry>");
				empty = false;
			}
			writer.write("</userlibrary>");
			writer.flush();

			// A library with no rows counts as a failure, so nothing is shared.
			ok = !empty;
		} catch (IOException e) {
			ok = false;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// ignore close failure
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (ok) {
			return ShareHelper.createEmailIntent(file, "", context);
		} else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Intent result) {
		Context context = contextRef.get();
		if (result != null && context != null) {
			context.startActivity(Intent.createChooser(result,
					context.getResources().getString(R.string.userlib_menu_export_chooser)));
		}
	}
}
