/*
 * Advances a line to the next Line.Pattern value on each press, wrapping around and skipping
 * values flagged skip. The new pattern's code is stored as the document's default line pattern.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Line;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class LinePatternCommand extends DefaultCommand {
	private final Line line;

	private LinePatternCommand(Line slice) {
		this.line = slice;
	}

	/**
	 * Returns null for a line that cannot have a pattern, so callers must check the result.
	 */
	public static LinePatternCommand create(Line slice) {
		return slice.canHavePattern() ? new LinePatternCommand(slice) : null;
	}
	@Override
	public int getIconRes() {
		return R.drawable.ic_action_dash;
	}

	@Override
	public boolean onPress(PlanController controller, Model ab1, Level w1, PlanView c_, HitResult[] b_s) {
		Line.Pattern[] patterns = Line.Pattern.values();
		int next;
		// If the current pattern is not found, next ends at length and the loop below wraps it to
		// 0.
		for (next = 0; next < patterns.length; ++next) {
			if (line.getPattern() == patterns[next]) {
				break;
			}
		}
		// Move to next non-skipped
		do {
			next++;
			if (next >= patterns.length) {
				next = 0;
			}
		} while (patterns[next].skip);
		Line.Pattern nextPattern = patterns[next];
		line.setPattern(nextPattern);
		// Save default pattern
		controller.document.setInt("defLinePattern", nextPattern.code);
		c_.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_setPattern;
	}
}
