/*
 * Sets a north direction by dragging around the centre of the given room. On press it pivots a
 * joint chain at the room centre, wraps it in a pointer positioner over the room's edges, and
 * looks up a single north-arrow shape on the level. Each drag end moves the chain toward the
 * pointer and reads its wrapped angle. It then turns the arrow shape, updates the angle label and
 * redraws the room's dimensions inside a measurement span.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.attach.Measurement;
import com.ml.planik.a.fold.JointChain;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PointerPositioner;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.XmlElement;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.ParsedShape;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

import java.text.DecimalFormat;

public final class NorthArrowCommand extends BaseInteractiveAction {
	private final Room level;
	private final TextLabel angleLabel = new TextLabel(false);
	private final Measurement measurement;
	private final DecimalFormat degreeFormat = new DecimalFormat("#.#");
	private PointerPositioner<JointChain> arrowPlacer;
	private JointChain arrowPlacement;
	private double targetX;
	private double targetY;
	private ParsedShape northArrow;
	private double arrowAngle;
	private double originX, originY;

    /**
     * The start point stays the chain's target for every drag; the measurement uses the model's
     * snap distance.
     */
    public NorthArrowCommand(Room level, Position start) {
        this.level = level;
        this.targetX = start.x;
        this.targetY = start.y;
        measurement = new Measurement(Model.snapDistance, level);
    }

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
		// Must run before any drag end or draw, since it sets the origin, chain and positioner
		// they use.
		BoundingBox roomBounds = this.level.getBounds(null, null);
		originX = roomBounds.getCenterX();
		originY = roomBounds.getCenterY();
		
		arrowPlacement = new JointChain(level, model.isEnabled());
		arrowPlacement.setPivot(originX, originY, GeometryUtils.angleOf(targetX - originX, targetY - originY));
		arrowPlacer = new PointerPositioner<>(arrowPlacement, model, plan, null, null, null, level.getEdges());
		
		northArrow = null;
		// The arrow is looked up only when the level has exactly one room, and kept only when
		// exactly one shape carries the tag. With none, or with two or more, it stays null and is
		// never turned.
		if (plan.getRoomCount() == 1) {
            int l = 0;
            for (Shape s : plan.furniture.items) {
    			if (!(s instanceof ParsedShape)) continue;
    			ParsedShape ps = (ParsedShape)s;
    			if ("general.northArrow".equals(ps.getTag())) {
    				l++;
    				if (l > 1) {
    					break;
    				}
    				northArrow = ps;
    			}
    		}
    		if (l != 1) {
    			northArrow = null;
    		} else {
    			// The arrow's angle at press time is the base that each drag angle is subtracted
    			// from.
    			arrowAngle = northArrow.getAngle();
    		}
		}
		angleLabel.setLayer(ViewSettings.whiteColor);
		return false;
	}
	

	@Override
    public boolean draw(Canvas2 cr, Viewport vp, DisplayMode mode) {
        cr.restore();

        double h = angleLabel.measureHeight(cr);
        final Position p = vp.toScreenScratch(originX, originY);
        
        cr.save();
        cr.translate(p.x, p.y + 0.5 * h);
        angleLabel.draw(cr, mode, true);
        cr.restore();
        
        return false;
    }


    @Override
    public boolean onDragEnd(Model model, Level plan, PlanView view, double x, double y, int system, int mode) {
        measurement.begin();
        
        arrowPlacer.findPosition(targetX, targetY, x, y, view.bounds);
        
        double angle = arrowPlacement.getWrappedAngle();
        
        if (northArrow != null) {
            // For example, an arrow at 0.5 rad with a chain angle of 0.2 rad ends at 0.3 rad.
            northArrow.setAngle(arrowAngle - angle);
        }

        angleLabel.setText(degreeFormat.format(Math.toDegrees(angle)) + "\u00B0");
        
        XmlElement.resetAll(plan.sortedPoints.items());
        
        measurement.end();
        plan.drawDimensions(level, Dimension.Anchor.NONE);
        
        view.refresh(false);
        return false;
    }

}
