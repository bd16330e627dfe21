package com.ml.planik.marking;

import com.ml.planik.view.render.SceneBuilder.Material;

/**
 * Marking that is attached to a particular shape.
 */
abstract class ShapeMarking extends Marking {
	protected Material shape;

	ShapeMarking(final Kind kind, final Material shape) {
		// ownerId is the shape's layer and ordinal its kind; MarkingStack.attachAll matches shapes
		// by these two values.
		super(kind, shape.getLayer(), shape.getKind());
		this.shape = shape;
	}

	ShapeMarking(final Kind kind, final String value) {
		super(kind, value);
	}
}
