/*
 * Draws a group's labels by handing each one that has text to that label's own accept method.
 * EMPTY stands in for a group that has no content.
 */
package com.ml.planik.label;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.filter.HitResult;

import java.util.List;

public final class PlanDrawer {
	/**
	 * A group with no measures, labels or hit result: those getters return null, the origin is
	 * written as (0, 0) and the style is the default.
	 */
	public final static ItemGroup EMPTY = new ItemGroup() {

		@Override
		public void unlockLabels() {
		}

		@Override
		public ItemGroup.Measures getMeasures() {
			return null;
		}

		@Override
		public List<StyledLabel> getLabels() {
			return null;
		}

		@Override
		public void getOrigin(final double[] result) {
			result[0] = result[1] = 0;
		}

		@Override
		public HitResult getHitResult() {
			return null;
		}

		@Override
		public ItemGroup.Style getStyle() {
			return ItemGroup.DEFAULT_STYLE;
		}
	};

	/**
	 * Passes every item of the group that has text to {@link #drawItem}.
	 */
	public static void drawAll(final BoundingBox clip, final ItemGroup group, final Model.Unit areaUnit, final Level level) {
		for (final StyledLabel l : group.getLabels()) {
			if (!l.isBlank()) {
				drawItem(clip, l, areaUnit, level);
			}
		}
	}

	public static void drawItem(final BoundingBox clip, final StyledLabel item, final Model.Unit areaUnit, final Level level) {
		// The label draws itself from the clip box, area unit and level it is given.
		item.accept(clip, areaUnit, level);
	}

}
