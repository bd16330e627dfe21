package com.ml.planik.label;

import com.ml.planik.view.filter.HitResult;

import java.util.List;

/**
 * An owner of labels (a room, a piece of furniture, the level itself). The labels are placed
 * relative to the owner's origin, and their texts read the owner's measures.
 */
public interface ItemGroup {

	/**
	 * Quantities a label text can show (the tags of {@link TextTemplate}). Lengths in cm, areas
	 * in cm².
	 */
	interface Measures {
		double area();

		double perimeter();

		double width();

		double height();

		/** Wall surface less every opening. */
		double wallArea();

		/** Wall surface with no opening taken off. */
		double wallTotalArea();

		/** Surface of the doors and holes. */
		double doorArea();

		/** Surface of the windows. */
		double windowArea();
	}

	/**
	 * The measures under the name that {@link com.ml.planik.model.Figure} and the furniture give
	 * them: a piece of furniture shows those of the room it stands in.
	 */
	interface Style extends Measures {
	}

	/** The measures of a group with none of its own (the level's labels and furniture): all zero. */
	Style DEFAULT_STYLE = new Style() {
		public double area() { return 0; }

		public double perimeter() { return 0; }

		public double width() { return 0; }

		public double height() { return 0; }

		public double wallArea() { return 0; }

		public double wallTotalArea() { return 0; }

		public double doorArea() { return 0; }

		public double windowArea() { return 0; }
	};

	/** @return the labels, in drawing order */
	List<StyledLabel> getLabels();

	/** Same as {@link #getLabels()}. */
	default List<StyledLabel> getLabelItems() {
		return getLabels();
	}

	/** Writes the origin the labels are placed from into xy[0], xy[1]. */
	void getOrigin(double[] xy);

	/** @return the selection of the owner, or null where it has none */
	HitResult getHitResult();

	/** Unlocks every label; the labels are kept. */
	void unlockLabels();

	/** @return the owner's quantities, as {@link #getStyle()} unless the owner gives its own */
	default Measures getMeasures() {
		return getStyle();
	}

	/** @return the owner's quantities; {@link #DEFAULT_STYLE} where the owner has none of its own */
	default Style getStyle() {
		return DEFAULT_STYLE;
	}
}
