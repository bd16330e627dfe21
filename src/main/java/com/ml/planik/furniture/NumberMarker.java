/*
 * Numbered circular marker with an attached text. number is zero-based and shown as number + 1,
 * and level.revision serves as the per-level counter: new and cloned markers take its next value,
 * loading raises it past every loaded number, and deleting a marker shifts later ones down. The
 * text in data is edited through the "data" property, copied from a linked marker and saved
 * together with the number under "data" and "n".
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.view.ColorPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Number marker.
 */
public class NumberMarker extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor = new Anchor();
	/**
	 * Zero-based; it is saved as is under "n", while the "n" property shows number + 1.
	 */
	private int number;

	private String data;

	NumberMarker(int id) {
		super(id);
	}

	@Override
	public double computeTop() {
		return 250;
	}

	@Override
	public double computeBottom() {
		return 249;
	}

	@Override
	public double computeHeight() {
		return 0;
	}

	public String getNumberText() {
		return String.valueOf(number + 1);
	}

	public String getData() {
		return data;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public int getPriority(Model model) {
		return 2;
	}

	@Override
	public void initialize(Preferences prefs, Level level) {
		// Post-increment: with revision 3 the marker gets 3, shown as 4, and revision becomes 4.
		number = level.revision++;
		colors[0] = prefs.getInt("defNumCircleColor", ColorPalette.POLYGON_MARKING.colors[0]);
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// Only clones get a fresh number; other attach actions keep the current one.
		if (action == ToolAction.CLONE_FURNITURE) {
			number = level.revision++;
		}
	}

	@Override
	public void readExtras(Level level, Map<Integer, Object> idMap) {
		// Keeps the counter above this marker's number so later markers never reuse it: markers
		// 0..4 leave it at least 5.
		level.revision = Math.max(level.revision, number + 1);
	}

	@Override
	public void setComponents(ArrayList<Property> out) {
		out.add(new Property(ValueType.TEXT, "data", this.data, 0, new ValueCodec.NullCodec()));
		out.add(new Property(ValueType.TEXT, "n", getNumberText(), 0, new ValueCodec.NullCodec()));
	}

	@Override
	public void collectComponents(List<Property> components, Level level, PlanController planController) {
		// Only the first "data" property is read, and the cast expects a String; the "n" property
		// is display-only and never read back.
		for (Property component : components) {
			if ("data".equals(component.name)) {
				data = (String) component.value;
				break;
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> out) {
		super.saveAttributes(out);
		out.put("n", GeometryUtils.intToString(number));
		out.put("data", this.data);
	}

	@Override
	protected void linkTo(Shape s) {
		if (s instanceof NumberMarker) {
			final NumberMarker parent = (NumberMarker) s;
			this.data = parent.data;
		}
	}

	@Override
	public void onChanged(Level level, ToolAction action) {
		// Example: with markers 0, 1, 2 and revision 3, deleting 1 turns 2 into 1 and revision
		// into 2; the deleted marker itself never matches because its number is not greater than
		// its own.
		if (action == ToolAction.DELETE_FURNITURE) {
			// renumber the markers after the deleted one
			for (Shape s : level.items.getAll()) {
				if (s instanceof NumberMarker) {
					NumberMarker m = (NumberMarker) s;
					if (m.number > number) {
						m.number--;
						m.invalidate();
					}
				}
			}
			level.revision--;
		}
	}

	@Override
	protected void saveExtras(Map<String, String> in) {
		// Loads the zero-based number and the text under the keys written by saveAttributes.
		number = GeometryUtils.parseIntOrZero(in.get("n"));
		data = in.get("data");
	}

	@Override
	public ColorPalette getHandle(int action) {
		return ColorPalette.POLYGON_MARKING;
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Both setters write both sides through super so the circle stays round.
	 */
	@Override
	protected void setWidth(double width) {
		super.setWidth(width);
		// symmetric to keep proportions
		super.setHeight(width);
	}

	@Override
	protected void setHeight(double height) {
		super.setHeight(height);
		// symmetric to keep proportions
		super.setWidth(height);
	}

	@Override
	protected void rebuild() {
		
		int c = colors[0];

		addMarker(pointAt(anchor, 0, 0, 0.5, 0, 0, 0.5), width/2, true, 0, null);
		// white text on these two circle colours, black otherwise
		addLabel(getNumberText(), 0, width/2, 0.5, 0.5, c != 0 && c != 1114360 ? 0 : 16777215, 0);
	}

}
