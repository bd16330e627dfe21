/*
 * Records one tint change on a rendered mesh, with the new tint in value and the tint it replaced
 * in altValue. The marking's undo applies value and its redo applies altValue; the editor's
 * history stack calls redo to step back and undo to step forward. Once resolve has found an IntMap
 * under ownerId, flush stores value in it under ordinal.
 */
package com.ml.planik.marking;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.IntMap;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform.Renderer;
import com.ml.planik.view.render.SceneBuilder.Mesh;

import java.util.Map;

/**
 * Marking of a shape with a color.
 */
public class ColorMarking extends ShapeMarking {
	private IntMap target;
	private final int altValue;
	private int value;

	ColorMarking(final Mesh shape, final int altValue) {
		super(Kind.COLOR, shape);
		this.altValue = altValue;
	}

	/**
	 * Reverse of {@link #serialize}.
	 * 
	 * @see #serialize(boolean)
	 */
	ColorMarking(final String value) {
		super(Kind.COLOR, value);
		final String[] p = payload.split(":");
		this.value = GeometryUtils.parseHexOr(p[0], 0);
		this.altValue = p.length > 1 ? GeometryUtils.parseHexOr(p[1], 0) : 0;
		this.payload = null;
	}

	@Override
	public Marking resolve(Map<Integer, XmlElement> byIdentifier) {
		final XmlElement target = byIdentifier.get(ownerId);
		if (target != null && target instanceof IntMap) {
			this.target = (IntMap) target;
		}
		return this;
	}

	@Override
	public void flush() {
		if (target != null) {
			target.put(ordinal, value);
		}
	}

	void setValue(final int value) {
		this.value = value;
		// Puts the new value on the bound shape at once; this does nothing while no shape is
		// bound.
		undo(null);
	}

	@Override
	void attach(Mesh shape, boolean redo, Renderer view) {
		this.shape = shape;
		if (redo) {
			shape.setTint(this.value);
		}
	}

	@Override
	void appendTo(final StringBuilder target, final boolean writeNew) {
		// Writes ":value", then ":altValue" unless writeNew, both in hex; the parsing constructor
		// reads them back in that order and uses 0 when altValue is absent or unparsable.
		target.append(":");
		target.append(GeometryUtils.toHex(value));
		if (!writeNew) {
			target.append(":");
			target.append(GeometryUtils.toHex(altValue));
		}
	}

	@Override
	boolean undo(Renderer view) {
		if (this.shape == null) {
			return false;
		}
		shape.setTint(this.value);
		return true;
	}

	@Override
	boolean redo(Renderer view) {
		if (this.shape == null) {
			return false;
		}
		shape.setTint(this.altValue);
		return true;
	}
}
