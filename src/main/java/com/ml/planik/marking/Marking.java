package com.ml.planik.marking;

import com.ml.planik.ObservedList;
import com.ml.planik.furniture.Fixture;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform.Renderer;
import com.ml.planik.view.render.SceneBuilder.Mesh;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for all markings that can be applied to a rendered model.
 */
public abstract class Marking {
	/**
	 * code is the numeric prefix written by serialize and read back by parse. ANY (-1) only serves
	 * as a wildcard in matches; parse rejects it.
	 */
	protected enum Kind {
		ANY(-1), COLOR(0), FILL(1);

		private final int code;

		private Kind(final int code) {
			this.code = code;
		}

		static Kind fromCode(final int code) {
			for (final Kind k : values()) {
				if (k.code == code) {
					return k;
				}
			}
			// An unknown code throws, so an entry with an unknown prefix fails to load.
			throw new IllegalArgumentException();
		}
	}

	protected int ownerId;
	int ordinal;
	protected String payload;
	private final Kind kind;

	Marking(final Kind kind, final int ownerId, final int ordinal) {
		this.kind = kind;
		this.ownerId = ownerId;
		this.ordinal = ordinal;
	}

	/**
	 * Reverse of {@link #serialize}.
	 * 
	 * @see #serialize(boolean)
	 */
	Marking(final Kind kind, final String value) {
		// The limit of 3 keeps the subclass payload whole, colons included. Example: "5:2:ff:0"
		// gives ownerId 5, ordinal 2 and payload "ff:0"; "5:2" gives an empty payload.
		final String[] d = value.split("[:]", 3);
		this.kind = kind;
		this.ownerId = Integer.valueOf(d[0]);
		this.ordinal = Integer.valueOf(d[1]);
		this.payload = d.length > 2 ? d[2] : "";
	}

	/**
	 * Reverse of {@link #serialize}.
	 * 
	 * @see #serialize(boolean)
	 */
	public static Marking parse(final String value) {
		// The format is "kind:owner:ordinal[:payload]". The first field picks the subclass and the
		// rest goes to its constructor, so "0:5:2:ff" becomes ColorMarking("5:2:ff"). A value
		// without a colon makes substring(0, -1) throw.
		final int idx = value.indexOf(':');
		final String data = value.substring(idx + 1);
		switch (Kind.fromCode(Integer.valueOf(value.substring(0, idx)))) {
		case COLOR:
			return new ColorMarking(data);
		case FILL:
			return new FillMarking(data);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Elements are keyed by getId(), which is what ownerId refers to. If two elements share a
	 * key, the one visited later replaces the earlier, so visiting order matters.
	 */
	public static Map<Integer, XmlElement> collectTargets(final Model model) {
		final Map<Integer, XmlElement> result = new HashMap<Integer, XmlElement>();

		for (final Level level : model) {
			result.put(level.getId(), level);
			for (final Room room : level.rooms) {
				result.put(room.getId(), room);
				for (final Wall2 wallP : room.edges) {
					result.put(wallP.getId(), wallP);
				}
				for (final Wall wallP : room.walls) {
					result.put(wallP.getId(), wallP);
				}
				collectNested(result, room.furniture);
			}
			collectNested(result, level.furniture.items);
		}
		return result;
	}

	/**
	 * Only Fixture shapes are indexed. SymbolGroups are searched recursively, and any other shape
	 * is skipped.
	 */
	private static void collectNested(final Map<Integer, XmlElement> result, final ObservedList<Shape> furniture) {
		for (final Shape f : furniture) {
			if (f instanceof Fixture) {
				result.put(f.getId(), f);
			} else if (f instanceof SymbolGroup) {
				collectNested(result, ((SymbolGroup) f).getPoints());
			}
		}
	}

	/**
	 * Links this marking to its target element.
	 * 
	 * @param byIdentifier
	 *            elements indexed by their identifier
	 * @return this instance
	 */
	abstract public Marking resolve(Map<Integer, XmlElement> byIdentifier);

	/**
	 * Applies the marking's value to the model.
	 */
	abstract public void flush();

	/**
	 * Binds the marking to a shape that has just been created.
	 * 
	 * @param shape
	 *            the shape the marking belongs to
	 * @param redo
	 *            whether to apply the marking's value to the shape
	 * @param view
	 *            to render to or null
	 */
	abstract void attach(Mesh shape, boolean redo, Renderer view);

	/**
	 * Write a representation of the current state to the builder.
	 * 
	 * @param target
	 *            to which to write
	 * @param writeNew
	 *            if true, only the current value is written
	 */
	abstract void appendTo(final StringBuilder target, boolean writeNew);

	/**
	 * Applies this marking's value to its shape.
	 * 
	 * @see #redo(Renderer)
	 * @param view
	 *            to render to or null
	 * @return true if the value could be applied
	 */
	abstract boolean undo(Renderer view);

	/**
	 * Applies the value the shape had before this marking.
	 * 
	 * @see #undo(Renderer)
	 * @param view
	 *            to render to or null
	 * @return true if the value could be applied
	 */
	abstract boolean redo(Renderer view);

	/**
	 * Serializes this marking.
	 * 
	 * @param writeNew
	 *            if true, only the current value is written
	 * @return the serialized form
	 */
	String serialize(final boolean writeNew) {
		final StringBuilder result = new StringBuilder();

		// This writes "kind:owner:ordinal"; appendTo adds the ":"-prefixed payload, which parse
		// reads back.
		result.append(kind.code);
		result.append(":");
		result.append(ownerId);
		result.append(":");
		result.append(ordinal);
		appendTo(result, writeNew);
		return result.toString();
	}

	/**
	 * With ANY, a marking of either kind on the same owner and ordinal matches.
	 */
	boolean matches(final Kind kind, final int ownerId, final int ordinal) {
		return (kind == Kind.ANY || this.kind == kind) && this.ownerId == ownerId && this.ordinal == ordinal;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof Marking)) {
			return false;
		}
		final Marking otherM = (Marking) other;
		// The value is ignored, so all markings of one kind on the same target are equal. The
		// edited serialization relies on this to keep one entry per target.
		return kind == otherM.kind && ownerId == otherM.ownerId && ordinal == otherM.ordinal;
	}

	@Override
	public int hashCode() {
		// This uses the same three fields as equals, which the HashSet in MarkingStack.serialize
		// requires.
		return kind.code * 137 + ownerId * 13 + ordinal;
	}
}
