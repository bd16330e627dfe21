/*
 * SAX handler that turns userlibrary XML into listener callbacks: one onVersion when the root
 * version exceeds 122, and one onEntry per entry with its title, tag and accumulated text.
 */
package com.ml.planik.android.activity.userlib;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UserLibraryLoader extends DefaultHandler {
	private final Listener listener;

	private final StringBuilder text = new StringBuilder();
	private String tag;
	private String title;
	private boolean inEntry;

	public UserLibraryLoader(Listener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several chunks, so it is appended here and only passed on at the end
		// of the entry.
		if (inEntry) {
			text.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("entry".equals(qName)) {
			listener.onEntry(title, tag, text.toString());
			inEntry = false;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("userlibrary".equals(qName)) {
			// A missing version attribute makes Integer.valueOf throw NumberFormatException, which
			// aborts the parse.
			int version = Integer.valueOf(attributes.getValue("version"));
			if (version > 122) {
				listener.onVersion(version);
			}
		} else if ("entry".equals(qName)) {
			title = attributes.getValue("title");
			tag = attributes.getValue("tag");
			text.setLength(0);
			inEntry = true;
		}
	}

	public interface Listener {
		void onVersion(int version);

		void onEntry(String title, String tag, String data);
	}
}
