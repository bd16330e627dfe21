/*
 * Drives dragging through two handles fixed on screen: a move icon at the screen center and a
 * rotate icon three quarters of the way down. onPress caches the screen geometry and icons. draw
 * decides whether the handles are active and paints them. onDrag picks the mode from which handle
 * is within touch radius. onDragEnd either forwards to dragHandle for a move, or turns the
 * pointer's sweep around the screen center into an angle for rotation. That angle is snapped,
 * passed to computeAngle and shown in degrees. When no handle is hit, events fall through to
 * PointerCommand.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.RotationCache;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

import java.text.DecimalFormat;

/**
 * Base for commands that move and rotate with on-screen handles.
 */
abstract public class HandleDragCommand extends PointerCommand {
	/**
	 * A single static scratch pair shared by every instance. It holds handle positions between a
	 * write and the next read within one call.
	 */
	protected static final double[] tmpAngles = new double[2];

	private boolean showHandles;
	
	private int dragMode = 0; // 0 - none, 1 - translate, 2 - rotate;
	/**
	 * For a move, startX/startY are the handle position minus the grab point. For a rotation, they
	 * are the pivot: the screen center in model coordinates.
	 */
	private double startX;
	private double startY;
	/**
	 * baseX/baseY hold the subclass's rotation handle position, taken when a rotation starts.
	 */
	private double baseX;

	private double baseY;
	private double baseAngle;
	private double startAngle;
	
	private final TextLabel labelView = new TextLabel(false);
	private final DecimalFormat degreeFormat = new DecimalFormat("#.#");
	/**
	 * Set in draw from isDragAllowed. onDrag only tests the handles after a draw has set it true.
	 */
	private boolean active;
	protected abstract double getInitialAngle();
	
	
	
	protected boolean usesGrid(Model ab1) {
		return ab1.isEnabled();
	}
	
	protected abstract double computeAngle(double d, double x, double y, double pivotX, double y2);

	@Override
	public Outcome onPress(Model ab1, Level w1, PlanView c_,
			PlanController c,  HitResult b_) {
		return Outcome.NOTFINISHED_HANDLED;
	}

	protected void onRotateStart() {
	}

	protected void onGrab(double x, double y) {
	}

	protected abstract void dragHandle(double x1, double y1, double x2, double y2);

	@Override
	public void onUpdate(Level w1, PlanController c) {
		// showHandles comes from canRedo at press time.
		if (showHandles) {
			c.redo();
		}
	}

	protected abstract void getHandlePosition(double[] out, boolean forTranslation);

	@Override
	public boolean onClick(PlanController c, Model ab1, Level w1, PlanView c_, double b_, double x) {
		dragMode = 0;
		return super.onClick(c, ab1, w1, c_, b_, x);
	}

	
	private int halfWidth;
	private int centerY;
	private int handleY;
	private Canvas2.Bitmap2 moveIcon;
	private Canvas2.Bitmap2 rotateIcon;
	@Override
	public boolean onPress(
		PlanController c,
		Model ab1,
		Level w1,
		PlanView c_,
		HitResult[] b_s) {
		// Handle positions in screen pixels. The rotate handle sits three quarters down the
		// surface.
		halfWidth = c_.surface.getWidth() / 2;
		centerY = c_.surface.getHeight() / 2;
		handleY = (c_.surface.getHeight() * 3) / 4;
		moveIcon = RotationCache.getSweepImage(false);
		rotateIcon = RotationCache.buildRotatedImage(false);
		showHandles = c.canRedo();
		return false;
	}

	@Override
	public boolean onDrag(Model ab1, Level w1, PlanView c_, double x, double y, int backgroundX,
			int backgroundY) {
		if (active) {
			double radius2 = Math.pow(c_.getTouchRadius(), 2.0);
			dragMode = 0;
			// Compares squared distances to avoid a square root. Example: touch radius 20 gives
			// 400, and a touch 15 px away gives 225, which is a hit.
			if (GeometryUtils.squaredDistance(halfWidth, centerY, backgroundX, backgroundY) < radius2) {
				// Grabbed the translation handle
				dragMode = 1;
				getHandlePosition(tmpAngles, true);
				// Since onDragEnd passes x + startX as the end, x2 - x1 in dragHandle equals the
				// pointer x itself. The same holds for y.
				startX = tmpAngles[0] - x;
				startY = tmpAngles[1] - y;
				onGrab(startX, startY);
			} else if (GeometryUtils.squaredDistance(halfWidth, handleY, backgroundX, backgroundY) < radius2) {
				// Grabbed the rotation handle; rotate around the screen center
				dragMode = 2;
				Position center = c_.getTransform().toModel(halfWidth, centerY);
				startX = center.x;
				startY = center.y;
				getHandlePosition(tmpAngles, false);
				baseX = tmpAngles[0];
				baseY = tmpAngles[1];
				baseAngle = getInitialAngle();
				// The angle from pivot to grab point, which later sweeps are measured against.
				startAngle = GeometryUtils.angleOf(x - startX, y - startY);
				onRotateStart();
			}
			// A hit handle consumes the event; otherwise the default drag runs.
			if (dragMode != 0) {
				return false;
			}
		}
		return super.onDrag(ab1, w1, c_, x, y, backgroundX, backgroundY);
	}

	@Override
	public boolean onDragEnd(Model ab1, Level w1, PlanView c_, double x, double y, int backgroundX,
			int backgroundY) {
		if (dragMode == 1) {
			dragHandle(startX, startY, x + startX, y + startY);
		} else if (dragMode == 2) {
			double pathAngle = GeometryUtils.angleOf(x - startX, y - startY);
			// Java % keeps the sign, hence the correction below. Example: base 0, start angle pi/2
			// and path angle 0 give -pi/2, corrected to 3pi/2.
			double rawAngle = (baseAngle + pathAngle - startAngle) % (2 * Math.PI);
			 
			if (rawAngle < 0) {
				rawAngle += 2 * Math.PI;
			}
			
			// Snap angle to 0,90,180,270 when grid is enabled
			boolean enabled = usesGrid(ab1);
			double offset = 0.0;
			if (enabled) {
				// q runs to 4, so an angle just under 2pi also snaps, to 2pi. offset records the
				// snap shift so the handle rotation below matches it.
				for (int q = 0; q <= 4; ++q) {
					double target = q * (Math.PI / 2);
					if (Math.abs(rawAngle - target) < 0.08726646259971647) {
						offset = target - rawAngle;
						rawAngle = target;
					}
				}
			}
			tmpAngles[0] = baseX;
			tmpAngles[1] = baseY;
			// Rotates the base handle around the pivot by the swept angle plus the snap shift,
			// giving the handle's new position for computeAngle.
			GeometryUtils.rotateAround(tmpAngles, startX, startY, pathAngle - startAngle + offset);
			// The subclass may change the angle. The result is brought into [0, 2pi) and shown
			// with one decimal, so pi/2 becomes "90°".
			double offsetAngle = computeAngle(rawAngle, tmpAngles[0], tmpAngles[1], startX, startY) % (2 * Math.PI);
			if (offsetAngle < 0) {
				offsetAngle += 2 * Math.PI;
			}
			labelView.setText(degreeFormat.format(Math.toDegrees(offsetAngle)) + "\u00B0");
		} 
		
		if (dragMode == 0) { 
			return super.onDragEnd(ab1, w1, c_, x, y, backgroundX, backgroundY);
		}
		c_.refresh(false);
		return false;
	}

	@Override
	public boolean draw(Canvas2 canvas, Viewport projection, DisplayMode displayMode) {
		active = isDragAllowed(projection);
		// Handles and label are in screen pixels: the plan view's save under the plan is restored.
		canvas.restore();
		// While rotating, only the angle label is drawn, half its height below the screen center.
		if (dragMode == 2) {
			double h = labelView.measureHeight(canvas);
			canvas.save();
			canvas.translate(halfWidth, centerY + h * 0.5);
			labelView.draw(canvas, displayMode, true);
			canvas.restore();
		}
		if (dragMode == 0 && active) {
			canvas.setStroke(1f, true, false, 5f,5f);
			canvas.setColor(0);
			// Draw the handles
			canvas.drawLine(halfWidth, centerY, halfWidth, handleY);
			// Each icon is centered on its point by subtracting half its width and height, using
			// integer division.
			canvas.drawBitmap(moveIcon, halfWidth - moveIcon.getWidth() / 2, centerY - moveIcon.getHeight() / 2);
			canvas.drawBitmap(rotateIcon, halfWidth - rotateIcon.getWidth() / 2, handleY - rotateIcon.getHeight() / 2);
		}
		return false;
	}

	abstract protected boolean isDragAllowed(Viewport projection);
	
	@Override
	public final HitResult.HitType[] getHandles() {
		return new HitResult.HitType[] {HitResult.HitType.NOTHING};
	}
}
