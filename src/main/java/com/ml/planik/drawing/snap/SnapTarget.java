/*
 * Something a dimension piece can snap to; ConnectionUtil probes connect and treats a null
 * Connector as a refusal, while collectTargets fills target collections.
 */
package com.ml.planik.drawing.snap;

import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;

import java.util.Collection;

public interface SnapTarget {
	Connector connect(SnapTarget source, boolean exp , Dimension dx, WallPiece anchor, SnapMode mode);
	void collectTargets(Collection<SnapTarget> anchor, Collection<SnapTarget> targets, double y, double x);
}
