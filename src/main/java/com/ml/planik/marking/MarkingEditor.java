/*
 * Drives color and fill editing of rendered meshes and keeps a linear undo history of the
 * resulting markings. Tint changes from changeIndex enter the stack as ColorMarkings; in modes 2
 * and 3, dragTo collects a stroke in the selected RoomPart's local coordinates and finishDrag
 * turns it into a FillMarking. The stack's cursor counts applied markings, and recordShape
 * reapplies the newest applied marking to a mesh passed in. setView must be called before any
 * method that draws, and serializeMarkings(false) with getHistoryIndex supply what the constructor
 * needs to restore the history.
 */
package com.ml.planik.marking;

import android.opengl.Matrix;

import com.ml.planik.FeatureManager;
import com.ml.planik.model.Model;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform.Renderer;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.colorpicker.ColorPickerListener;
import com.ml.planik.view.render.SceneBuilder.Mesh;
import com.ml.planik.view.render.SceneBuilder.RoomPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.primitives.ArrayFloatList;

public class MarkingEditor implements ColorPickerListener {
	public interface MarkingListener {
		void onSelectionChanged(final int[] items);

		void onHistoryChanged();
	}

	private static class MarkingStack {
		private final List<Marking> marks = new ArrayList<Marking>();
		/**
		 * count is how many entries redo can reach and cursor how many of them are applied, so
		 * undo moves cursor down and redo moves it up within 0..count.
		 */
		private int count;
		private int cursor;
		/**
		 * Set when the mode changes and cleared by push; while it is clear, a new color for the
		 * same shape merges into the top entry.
		 */
		private boolean dirty;

		private MarkingStack(final String[] markings, final int index) {
			for (final String value : markings) {
				marks.add(Marking.parse(value));
			}
			this.count = markings.length;
			this.cursor = index;
		}

		private MarkingStack() {
		}

		private void push(final Marking markingP) {
			// Pushing after an undo overwrites the slot at cursor and sets count to the new
			// cursor, so the undone entries can no longer be redone.
			if (cursor < count) {
				marks.set(cursor, markingP);
			} else {
				marks.add(markingP);
			}
			dirty = false;
			count = ++cursor;
		}

		private void pushFill(FillMarking markingP) {
			push(markingP);
		}

		private void resolveAll(final Model model) {
			final Map<Integer, XmlElement> byIdentifier = Marking.collectTargets(model);
			for (final Marking m : marks) {
				m.resolve(byIdentifier);
			}
		}

		private String[] serialize(boolean edited) {
			if (edited) {
				final Set<Marking> ids = new HashSet<Marking>();
				final List<String> result = new ArrayList<String>();
				// The edited form walks from newest to oldest and keeps only the latest marking
				// per kind, owner and ordinal (by equals), written with its current value only.
				// Example: applied [color on 5:2, color on 5:2, fill on 7:0] gives [fill 7:0,
				// second color 5:2].
				for (int i = cursor - 1; i >= 0; --i) {
					final Marking mark = marks.get(i);
					if (!ids.contains(mark)) {
						ids.add(mark);
						result.add(mark.serialize(true));
					}
				}
				return result.toArray(new String[result.size()]);
			}
			// The full form keeps every reachable entry in order, with previous values, so the
			// whole history can be rebuilt.
			final String[] result = new String[count];
			for (int i = 0; i < result.length; i++) {
				result[i] = marks.get(i).serialize(false);
			}
			return result;
		}

		private void undo(final Renderer view) {
			synchronized (marks) {
				if (cursor <= 0) {
					return;
				}
				// The marking's redo restores the previous value; cursor only moves if the marking
				// was bound to a shape.
				if (marks.get(cursor - 1).redo(view)) {
					--cursor;
				}
			}
		}

		private void redo(final Renderer view) {
			synchronized (marks) {
				if (cursor >= count) {
					return;
				}
				if (marks.get(cursor).undo(view)) {
					++cursor;
				}
			}
		}

		private void attachAll(final Mesh shape, final Renderer view) {
			synchronized (marks) {
				boolean active = true;
				// Only the newest matching marking below cursor is applied; older matches and
				// undone ones are bound without changing the shape. Example: matches at 0, 1 and 2
				// with cursor 2 give attach false, true, false for indexes 2, 1, 0.
				for (int i = marks.size() - 1; i >= 0; --i) {
					final Marking m = marks.get(i);
					if (m.matches(Marking.Kind.ANY, shape.getLayer(), shape.getKind())) {
						boolean apply = active && i < cursor;
						m.attach(shape, apply, view);
						if (apply) {
							active = false;
						}
					}
				}
			}
		}

		private void addColorMarking(final Mesh shape, final int color) {
			// Consecutive color picks on the same shape with no mode change in between update the
			// top entry instead of growing the history.
			if (!dirty && cursor > 0
					&& marks.get(cursor - 1).matches(Marking.Kind.COLOR, shape.getLayer(), shape.getKind())) {
				((ColorMarking) marks.get(cursor - 1)).setValue(color);
			} else {
				// The shape's current index becomes altValue, the value stepping back restores.
				final ColorMarking nextM = new ColorMarking(shape, shape.getIndex());
				nextM.setValue(color);
				push(nextM);
			}
		}

		private boolean canUndo() {
			return cursor > 0;
		}

		private boolean canRedo() {
			return cursor < count;
		}
	}

	private Renderer view;
	private Mesh selection;
	private float[] lastPosition;
	private final MarkingListener listener;
	private final MarkingStack stack;
	private int scale;
	private int mode = 0;
	private final float[] inverseMatrix = new float[16];
	private final float[] point = new float[4];
	private final ArrayFloatList coords = new ArrayFloatList();
	private boolean snapEnabled;
	private final boolean editable;

	public MarkingEditor(final MarkingListener listener, final String[] markings, final Integer cursor,
			final Model model, FeatureManager featureManager) {
		this.listener = listener;
		editable = !model.isReadonly();
		stack = markings == null ? new MarkingStack() : new MarkingStack(markings, cursor == null ? 0 : cursor);
		snapEnabled = featureManager.hasPolygon();
		stack.resolveAll(model);
	}

	@Override
	public void handleFrame(final double scale) {
		this.scale = (int) scale;
		this.lastPosition = null;
		view.flush();
		view.clear();
		if (selection instanceof RoomPart) {
			Matrix.invertM(inverseMatrix, 0, ((RoomPart) selection).getTransform(), 0);
			// The inverse of the selection's transform is what dragTo multiplies ray hits by to
			// store stroke points in the shape's local coordinates.
			coords.clear();
		}
	}

	public void setMode(final int state) {
		stack.dirty = true;
		this.mode = state;
		switch (state) {
		case 0:
			break;
		case 3:
			this.lastPosition = null;
			handleFrame(-1);
			break;
		case 2:
			this.lastPosition = null;
			listener.onSelectionChanged(ColorPalette.POLYGON_MARKING.colors);
			break;
		case 1:
			listener.onSelectionChanged(null);
			break;
		}
	}

	public void setView(Renderer view) {
		this.view = view;
	}

	public synchronized void recordShape(final Mesh shape) {
		stack.attachAll(shape, view);
	}

	/**
	 * Drag done, finalize shape and draw it.
	 */
	public boolean finishDrag() {
		if ((mode == 2 || mode == 3) && selection != null && selection instanceof RoomPart) {
			final RoomPart shape = ((RoomPart) selection);
			final FillMarking markingP = shape.buildArea(mode == 2, scale,
					com.ml.planik.model.Marking.simplify(coords), view);
			view.drawLayer(shape);
			if (markingP != null) {
				stack.pushFill(markingP);
				listener.onHistoryChanged();
			}
		}
		mode = 0;
		return false;
	}

	public boolean dragTo(final float x, final float y) {
		if (mode == 2 || mode == 3) {
			if (selection == null) {
				return false;
			}
			final float[] nw = view.mapPoint(x, y, 0);
			final float[] nearPt = view.mapPoint(x, y, 1);
			float[] newPt = selection.intersectRay(nw, nearPt);
			if (lastPosition != null && newPt != null) {
				view.transformPoints(lastPosition, newPt);
				Matrix.multiplyMV(point, 0, inverseMatrix, 0, newPt, 0);
				coords.add(point[0]);
				coords.add(point[1]);
				view.clear();
			}
			// Stored even when null, so a miss breaks the stroke; the first hit after a reset only
			// seeds lastPosition and adds no coordinate.
			lastPosition = newPt;
		} else {
			return false;
		}
		return true;
	}

	public String[] serializeMarkings(boolean edited) {
		return stack.serialize(edited);
	}

	public int getSelectedIndex() {
		return selection != null ? selection.getIndex() : 0;
	}

	public boolean changeIndex(final int colorIndex) {
		final boolean modified = selection != null && selection.getIndex() != colorIndex;
		if (modified) {
			// Recorded before setTint so the new marking reads the shape's previous index.
			stack.addColorMarking(selection, colorIndex);
			selection.setTint(colorIndex);
			listener.onHistoryChanged();
		}
		return modified;
	}

	public boolean setSelection(Mesh old) {
		final boolean modified = old != selection;
		selection = old;
		return modified;
	}

	public void undo() {
		stack.undo(view);
	}

	public void redo() {
		stack.redo(view);
	}

	public boolean canUndo() {
		return editable && stack.canUndo();
	}

	public boolean canRedo() {
		return editable && stack.canRedo();
	}

	public boolean hasSelection() {
		return editable && selection != null;
	}

	public boolean canEditShape() {
		return snapEnabled && editable && (selection != null && selection instanceof RoomPart)
				&& ((RoomPart) selection).isVisible();
	}

	public int getHistoryIndex() {
		return stack.cursor;
	}

	@Override
	public void onCancel() {
		mode = 0;
		if (selection != null && selection instanceof RoomPart) {
			view.drawLayer((RoomPart) selection);
		}
	}

	public Renderer getViewTransform() {
		return view;
	}
}
