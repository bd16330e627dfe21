package com.ml.planik.marking;

import com.ml.planik.view.render.SceneBuilder.Mesh;

/**
 * Marking that is attached to a particular shape.
 */
abstract class ShapeMarking extends Marking {
	protected Mesh shape;

	ShapeMarking(final Kind kind, final Mesh shape) {
		// ownerId is the shape's layer and ordinal its kind; MarkingStack.attachAll matches shapes
		// by these two values.
		super(kind, shape.getLayer(), shape.getKind());
		this.shape = shape;
	}

	ShapeMarking(final Kind kind, final String value) {
		super(kind, value);
	}
}
