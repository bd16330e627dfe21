/*
 * Copies one element to the platform plan store, or the whole current level when built with null,
 * and shows a message only when the save succeeds. isCopyable limits copyable selections to
 * labels, shapes and rooms. onPress always returns true, so the command finishes at once.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.XmlElement;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class CopyTool extends DefaultCommand {
	
	private final XmlElement source;

	public CopyTool(XmlElement t1) {
		source = t1;
	}

	public static boolean isCopyable(com.ml.planik.model.Tool selectedTool) {
		if (selectedTool == null)
			return false;
		return selectedTool instanceof StyledLabel || selectedTool instanceof Shape || selectedTool instanceof Room;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_content_copy;
	}

	@Override
	public boolean onPress(PlanController pc, Model model, Level level, PlanView view, HitResult[] result) {
		if (Platform.planStore.save(source != null ? source : level)) {
			pc.showMessage(R.string.clip_copy_message, false);
		}
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.clip_copy;
	}
}
