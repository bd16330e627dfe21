/*
 * Writes a tree of model elements as XML while computing a hash of what was written. write asks
 * the subclass for its attributes and child collections, emits a tag named by the "name"
 * attribute, and then recurses into each child. The dirty flag starts true and is set again by
 * markDirty, resetAll or RESETTER; subclasses clear it through the protected field. resolveId ties
 * loading to IdGenerator, so a stored id is reserved or a fresh one issued.
 */
package com.ml.planik.model;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ml.planik.Filter;
import com.ml.planik.GeometryUtils;
import com.ml.planik.view.dxf.DxfWriter;

/**
 * Base class for model elements providing id.
 */
public abstract class XmlElement {

	/**
	 * Names whose content adds nothing to the hash, so changing the "selected" attribute leaves
	 * the hash unchanged.
	 */
	private static final Set<String> ignoredAttributes = new HashSet<String>();
	/**
	 * Never matches; testing an element only marks it dirty as a side effect.
	 */
	private static final Filter RESETTER = new Filter() {
		@Override
		public boolean matches(final Object element) {
			((XmlElement) element).markDirty();
			return false;
		}
	};
	/**
	 * Starts true, so a newly made element counts as changed until a subclass clears the flag.
	 */
	protected boolean dirty = true;
	private final int elementId;
	static {
		ignoredAttributes.add("selected");
	}

	public XmlElement(final int elementId) {
		this.elementId = elementId;
	}

	/**
	 * A parsed id of zero or below makes the generator issue a fresh one; a positive id is
	 * reserved as it stands.
	 */
	protected static final int resolveId(final Map<String, String> attributes, final IdGenerator ids) {
		final String attrId = attributes.get("id");
		return ids.reserve(GeometryUtils.parseIntOrZero(attrId));
	}

	/** @return the element id */
	public int getId() {
		return elementId;
	}

	public boolean isDirty() {
		return dirty;
	}

	private static long combineHash(final long hash, final long data) {
		// Zero data leaves the hash unchanged, which is how ignored parts drop out:
		// combineHash(17, 5) is 31*17+5 = 532, while combineHash(17, 0) stays 17.
		return (data == 0) ? hash : (31 * hash) + data;
	}

	private static long hashString(final String string) {
		return (string == null) ? 0 : string.hashCode();
	}

	/**
	 * @return hash of written data
	 */
	public long write(final BufferedWriter writer) throws IOException {
		final Map<String, String> attributes = new HashMap<String, String>();
		collectAttributes(attributes);
		final Map<String, Collection<? extends XmlElement>> children = new HashMap<String, Collection<? extends XmlElement>>();
		collectChildren(children);
		// An element with nothing to write emits no text and contributes the seed 17.
		if (attributes.isEmpty() && children.isEmpty()) {
			return 17;
		}
		final String name = attributes.get("name");
		if (name == null) {
			throw new IllegalStateException("Name not provided " + this);
		}
		attributes.remove("name");
		// When the element's own name is ignored, its name, attributes and children all add 0, so
		// the whole element hashes as 17 even though it is still written in full.
		final boolean ignoreAction = ignoredAttributes.contains(name);
		long hash = 17;
		hash = combineHash(hash, ignoreAction ? 0 : hashString(name));
		writer.append("<").append(name);
		// Ids of zero or below are not written, and the id never enters the hash.
		if (elementId > 0) {
			writer.append(" id=\"").append(String.valueOf(elementId));
			writer.append("\"");
		}
		for (final String key : attributes.keySet()) {
			final String value = attributes.get(key);
			// Null or empty values are left out of the output but still feed the hash; attribute
			// order follows the HashMap.
			if (value != null && value.length() > 0) {
				writer.append(" ").append(key).append("=\"").append(escapeXml(value)).append("\"");
			}
			// An ignored attribute contributes 0; otherwise the key and value hashes are combined
			// first and then folded in.
			hash = combineHash(hash, !ignoreAction && !ignoredAttributes.contains(key) ? combineHash(hashString(key), hashString(value)) : 0);
		}
		if (children.isEmpty()) {
			writer.append("/>");
		} else {
			writer.append(">");
			for (final String key : children.keySet()) {
				final Collection<? extends XmlElement> list = children.get(key);
				// An empty child collection produces no wrapper tag at all.
				if (list.isEmpty()) {
					continue;
				}
				// Each non-empty collection is wrapped in a tag named by its map key, around the
				// children's own elements.
				writer.append("<").append(key).append(">");
				for (final XmlElement child : list) {
					final long childHash = child.write(writer);
					hash = combineHash(hash, ignoreAction ? 0 : childHash);
				}
				writer.append("</").append(key).append(">");
			}
			writer.append("</").append(name).append(">");
		}
		return hash;
	}

	public abstract void collectAttributes(Map<String, String> map);

	public boolean accept(final DxfWriter writer, final Model.Unit unit, final Level level) throws IOException {
		return true;
	}

	public abstract void collectChildren(Map<String, Collection<? extends XmlElement>> map);

	public void markDirty() {
		dirty = true;
	}

	/**
	 * Escapes XML special characters and line breaks for use in attribute values.
	 */
	public static String escapeXml(final String name) {
		// A builder is created only at the first character that needs escaping, copying the
		// untouched prefix; a string with no such characters is returned as the same object.
		final int len = name.length();
		StringBuilder sb = null;
		for (int i = 0; i < len; ++i) {
			switch (name.charAt(i)) {
			case '&':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&amp;");
				break;
			case '<':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&lt;");
				break;
			case '>':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&gt;");
				break;
			case '\"':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&quot;");
				break;
			case '\n':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&#10;");
				break;
			// Both "\r\n" and a lone "\r" become a single &#10;.
			case '\r':
				if (sb == null) {
					sb = new StringBuilder(name.substring(0, i));
				}
				sb.append("&#10;");
				// The look-ahead turns "a\r\nb" into "a&#10;b" instead of two entities.
				if (i + 1 < len && name.charAt(i + 1) == '\n') {
					// skip following \n
					++i;
				}
				// else just replace \r
				break;
			default:
				// Before a builder exists, plain characters need no copying because the prefix
				// copy picks them up later.
				if (sb != null) {
					sb.append(name.charAt(i));
				}
				break;
			}
		}
		return sb != null ? sb.toString() : name;
	}

	/**
	 * Writes each entry as the integer parseIntOrZero gives for it, comma-separated with no
	 * spaces, so ["3","12"] gives "3,12"; an empty list gives an empty string.
	 */
	public static String join(final List<String> list) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(GeometryUtils.parseIntOrZero(list.get(i)));
		}
		return sb.toString();
	}

	public static void addResetListener(final Filter.Listener listener) {
		// Passes the RESETTER filter to the listener, so every element the filter is tested on is
		// marked dirty.
		RESETTER.applyTo(listener);
	}

	public static void resetAll(final Iterable<? extends XmlElement> list) {
		// Marks each element dirty directly, without going through the filter.
		for (final XmlElement elem : list) {
			elem.markDirty();
		}
	}
}
