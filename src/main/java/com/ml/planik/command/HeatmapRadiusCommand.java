/*
 * Sets one size for every heatmap marker on a level. onPress stores the level and controller,
 * averages the current marker sizes as the suggested value, and opens a numeric input with this
 * object as the callback. onResult applies the value to each marker, resets the tool to
 * AcceptCommand, and then reattaches each heatmap layer with the set-radius action.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.furniture.HeatmapLayer;
import com.ml.planik.furniture.HeatmapMarker;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to set indicator size for all heatmap indicators in a given level.
 */
public class HeatmapRadiusCommand extends DefaultCommand implements DialogService.ResultCallback<Double> {
	private Level plan;
	private PlanController controller;

	@Override
	public void onResult(Double r) {
		// Zero or negative input is ignored: no marker changes and the tool is not reset.
		if (r <= 0) {
			return;
		}
		// Layers are collected during the marker pass and attached only after the tool reset.
		List<HeatmapLayer> layers = new ArrayList<HeatmapLayer>();
		// Update all indicators and collect the heatmap layers
		for (Shape s : plan.items.getAll()) {
			if (s instanceof HeatmapMarker) {
				((HeatmapMarker) s).setSize(r);
			} else if (s instanceof HeatmapLayer) {
				layers.add((HeatmapLayer) s);
			}
		}
		// Reset command
		controller.setTool(new AcceptCommand());
		
		// Update the heatmap layer
		for (HeatmapLayer layer : layers) {
			layer.attachTo(plan, Tool.ToolAction.HEATMAP_SET_RADIUS);
		}
	}

	@Override
	public boolean onPress(PlanController controller, Model ab1, Level w1,
			PlanView c_, HitResult[] b_s) {
		this.plan = w1;
		this.controller = controller;
		double refR = 0.0;
		int count = 0;
		for (Shape s : plan.items.getAll()) {
			if (s instanceof HeatmapMarker) {
				refR += ((HeatmapMarker) s).getMarkerSize();
				count++;
			}
		}
		// With no markers, the suggested value stays 0. Sizes 2 and 4 suggest 3.
		if (count != 0) {
			refR /= count;
		}
		Platform.textCodec.input(null, refR, c_.getUnit(), this);
		return true;
	}

	/**
	 * Cancelling leaves every marker and the current tool unchanged.
	 */
	@Override
	public void onCancel() {
	}
}
