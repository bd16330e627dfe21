/*
 * Moves and rotates all rooms of a level together, using the move and rotate handles of
 * HandleDragCommand. onPress stores the level, unit and flags and clears all cached drag state, so
 * each press starts over. onGrab snapshots the rooms into an OffsetState and builds a
 * PositionFinder whose handles are the shifted corner points. dragHandle asks that finder for an
 * overlay, and the finder's moveTo forwards to OffsetState.onPointer, which drags the rooms.
 * onRotateStart builds one JointChain per room plus one for the whole level, and computeAngle
 * applies a single angle to all of them, snapping it first when multiple is set.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.a.fold.JointChain;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public class BackgroundPositionCommand2 extends HandleDragCommand {
	/**
	 * Drag state for one grab: each room's offset at grab time, and every corner's position
	 * shifted by the grab offset. applyOffset must run before onPointer, because onPointer reads
	 * originals, offsetX/offsetY and handleSet.
	 */
	private static class OffsetState extends NullElement implements Tool.TypedTool<Void> {
		private JointChain handleSet;
		
		private final Level plan;		
		private final double[] originals;
		private final double[] points;

		private double offsetX;
		private double offsetY;
		private OffsetState(Level plan) {
			this.plan = plan;
			// originals holds two values per room and points two per corner, summed over all
			// rooms. Both are sized from the level at construction.
			originals = new double[plan.rooms.size() * 2];
			int ncorners = 0;
			for (Room r : plan.rooms) {
				ncorners += r.corners.size();
			}
			this.points = new double[ncorners * 2];
		}

		/**
		 * Rereads each room's current offset on every grab, so a second grab starts from where the
		 * rooms were left. It stores corner positions plus (x, y) in the same room order as
		 * onPointer and rebuilds handleSet from the level.
		 */
		private void applyOffset(double x, double y) {
			int ih = 0;
			int ic = 0;
			for (Room r : plan.rooms) {
				originals[ih++] = r.getOffsetX();
				originals[ih++] = r.getOffsetY();
				for (Corner c : r.corners) {
					points[ic++] = c.posX + x;
					points[ic++] = c.posY + y;
				}
			}
			handleSet = new JointChain(plan);
			offsetX = x;
			offsetY = y;
		}

		@Override
		public void onPointer(Void model, double x, double y) {
			// Adds the grab offset to the pointer position. Example: grab offset (2, 3), pointer
			// (1, 1) and a room whose original offset was (10, 5) give dragTo(13, 9).
			x += offsetX;
			y += offsetY;
			int i = 0;
			for (Room r : plan.rooms) {
				// The two i++ run left to right, reading x then y per room, in the order
				// applyOffset wrote them.
				r.dragTo(originals[i++] + x, originals[i++] + y);
			}
			for (Door dr : plan.sortedPoints.getAll()) {
				dr.markDirty();
			}
			handleSet.translate(x, y, plan);
		}
	}

	private Level plan;
	private PositionFinder<Void> dragger;
	private Model.Unit mode;
	private JointChain[] handles;
	private JointChain centerHandle;
	private boolean snapEnabled;
	private OffsetState offsetState;
	private boolean multiple;
	private PlanView view;
	private boolean canMove;

	@Override
	protected boolean usesGrid(Model ab1) {
		return false;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_position;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	protected double getInitialAngle() {
		return 0.0;
	}

	@Override
	protected boolean isDragAllowed(Viewport viewport) {
		return true;
	}

	@Override
	protected double computeAngle(
		double angle,
		double sx,
		double sy,
		double pivotX,
		double pivotY) {
		double a = angle;
		// Snapping across rooms happens only when multiple is set. Each room chain proposes its
		// snap angle, and the one closest to the raw angle is kept. diff2 starts at MAX_VALUE, so
		// the first room's proposal is always taken.
		if (multiple) {
			JointChain[] snaps = handles;
			double diff2 = Double.MAX_VALUE;
			for (int i = 0, len = snaps.length; i < len; i++) {
				double newa = snaps[i].findSnapAngle(angle);
				double diff = GeometryUtils.normalizeAngle(angle, newa);
				if (diff < diff2) {
					a = newa;
					diff2 = diff;
				}
			}
		}
		// Every room chain and the level-wide centerHandle get the same pivot and the same final
		// angle.
		for (JointChain s : handles) {
			s.setPivot(pivotX, pivotY, 0.0);
			s.applyAngle(a);
		}
		centerHandle.setPivot(pivotX, pivotY, 0.0);
		centerHandle.applyAngleTo(a, plan);
		return a;
	}

	@Override
	protected void onRotateStart() {
		view.setLabelsEnabled(false);
		// The array is allocated once per press, since onPress nulls it. Its chains are rebuilt on
		// each rotation start so they capture the rooms' current state.
		if (handles == null) {
			handles = new JointChain[plan.rooms.size()];
		}
		for (int i = 0; i < plan.rooms.size(); ++i) {
			Room room = plan.rooms.get(i);
			handles[i] = new JointChain(room, false);
		}
		centerHandle = new JointChain(plan);
	}

	@Override
	public int getTitleRes() {
		return R.string.command_background_position;
	}

	@Override
	protected void dragHandle(double x1, double y1, double x2, double y2) {
		// The overlay is found at the drag delta (x2 - x1, y2 - y1), measured against the view
		// bounds.
		view.setOverlay(dragger.findPositionAt(
			(x2 - x1),
			(y2 - y1),
			view.bounds));
	}

	@Override
	protected void getHandlePosition(double[] out, boolean forTranslation) {
		if (forTranslation) { // translation handle: reference at the origin
			out[1] = 0;
			out[0] = 0;
		} else { // rotation handle: center of the level's bounds
			BoundingBox boundingBox = plan.computeBounds(true, true, true, mode);
			out[0] = boundingBox.getCenterX();
			out[1] = boundingBox.getCenterY();
		}
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean onEvent(Trigger b_) {
		return true;
	}

	@Override
	public boolean onClick(PlanController c, Model ab1, Level w1, PlanView c_,
			double b_, double x) {
		// The labels shown after a click follow the selection state that onPress recorded.
		c_.setLabelsEnabled(snapEnabled);
		return super.onClick(c, ab1, w1, c_, b_, x);
	}

	@Override
	public boolean onPress(PlanController c, Model ab1, Level w1, PlanView c_,
			HitResult[] b_s) {
		super.onPress(c, ab1, w1, c_, b_s);
		plan = w1;
		mode = c_.getUnit();
		snapEnabled = c_.isSelected();
		multiple = ab1.isEnabled();
		// canMove needs the model flag, multiple levels allowed and a map style. It decides
		// whether the finder gets the parent-level visitor.
		canMove = ab1.isEnabled() &&
				ab1.isMultipleLevelsAllowed() &&
				c_.mapStyle != null;
		// Replaces the first hit with a NOTHING hit whose own press applies a null target.
		b_s[0] = new HitResult(0, HitResult.HitType.NOTHING, new NullElement(), new AcceptCommand() {
			@Override
			public boolean onPress(PlanController c, Model ab1, Level w1, PlanView c_, HitResult[] b_s) {
				c.applyTarget((HitResult)null, true);
				return true;
			}
		});
		
		this.view = c_;
		// Cleared so that onGrab and onRotateStart rebuild everything against the newly pressed
		// level.
		offsetState = null;
		handles = null;
		centerHandle = null;
		dragger = null;
		c_.refresh(false);
		return false;
	}
	
	@Override
	protected void onGrab(double x, double y) {
		view.setLabelsEnabled(false);
		// Created once per press and reused across grabs. applyOffset refreshes its contents each
		// time.
		if (offsetState == null) {
			offsetState = new OffsetState(plan);
		}
		offsetState.applyOffset(x, y);
		// Built once per press. Its overrides read the offsetState field at call time.
		if (dragger == null) {
			dragger = new PositionFinder<Void>(
				null,
				canMove ? PathVisitors.parentLevelVisitor(plan) : null) {

				
				@Override
				protected void moveTo(
					Void ignore,
					double x,
					double y) {
					offsetState.onPointer(ignore, x, y);
				}

				@Override
				public int handleCount() {
					// points stores x,y pairs, so the handle count equals the corner count across
					// all rooms.
					return offsetState.points.length / 2;
				}

				@Override
				public double handleOffsetX(int h) {
					return offsetState.points[h * 2];
				}

				@Override
				public double handleOffsetY(int h) {
					return offsetState.points[h * 2 + 1];
				}

			};
		}
	}
}
