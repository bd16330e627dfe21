/*
 * Creates or moves a styled label on a level. The first constructor starts a new label that
 * onPress builds from document defaults and the given frame style; the second moves an existing
 * label, keeping the offset between the press point and the label corner. onPress must precede
 * onDragEnd, because it makes the position finder that drag updates use to move the label and get
 * the snap overlay. The first click attaches the label to a fixture, a room or the level's label
 * list, and for new labels opens a rename prompt; later clicks just return true.
 */
package com.ml.planik.command;

import com.baas.tg302.R;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.LabelItem;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.label.StyledLabel.FrameStyle;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.Collections;
import java.util.Set;

public final class RoomLabelAction extends BaseInteractiveAction {
    private PositionFinder<Void> labelDragger;
    /**
     * Set by the first click so the attach-and-confirm step runs at most once.
     */
    private boolean confirmed = false;
    private final FrameStyle copyFrom;
    private final double offsetX;
    private final double offsetY;
    private final double fromX;
    private final double fromY;
    private final double originalOffsetX;
    private final double originalOffsetY;
    /**
     * True only for labels made by this action; it decides whether a click opens the rename
     * prompt.
     */
    private final boolean creation;
    private StyledLabel label;

    public RoomLabelAction(FrameStyle copyFrom, double fromX, double fromY) {
        this.copyFrom = copyFrom;
        this.offsetX = 0;
        this.offsetY = 0;
        this.fromX = fromX;
        this.fromY = fromY;
        // For a new label the start point also serves as the original offset, and the
        // press-to-corner offset is zero.
        this.originalOffsetX = fromX;
        this.originalOffsetY = fromY;
        this.creation = true;
    }

    public RoomLabelAction(StyledLabel label, Position from) {
        this.label = label;
        copyFrom = null;

        // Compute offset between start of drag and text label corner
        double[] labelPosition = label.getPosition();
        // This offset is added to the pointer in onDragEnd before the position search and
        // subtracted again in moveTo, so snapping tests the label corner while the drag stays
        // relative to the label's original offset.
        offsetX = labelPosition[0] - from.x;
        offsetY = labelPosition[1] - from.y;
        fromX = from.x;
        fromY = from.y;
        originalOffsetX = label.getOffsetX();
        originalOffsetY = label.getOffsetY();

        creation = false;
    }

    /**
     * Attaches the label to the first fixture or room found at its position.
     */
    public static void attachToNearest(StyledLabel label, Level level, double tolerance) {
        attachToNearestExcluding(label, level, tolerance, Collections.<Room> emptySet());
    }

    /**
     * Attaches the label to the first fixture or room found at its position.
     */
    public static void attachToNearestExcluding(StyledLabel label, Level level, double tolerance,
                                                Set<Room> excludedRooms) {
        // The threshold is the square of the tolerance; a tolerance of 2 gives 4.
        double distance = tolerance * tolerance;
        // Labels whose style has a handle are placed by the handle position, others by the label
        // position.
        double[] pos = label.getStyle().hasHandle ? label.getHandlePosition() : label.getPosition();

        // Does it cover a fixture ?
        for(Shape shape : level.items.getAll()) {
            // Fixtures win over rooms: the first non-background shape near the point takes the
            // label, so rooms are checked only when none matches.
            if (!shape.isBackground() && shape.isNear(pos[0], pos[1], distance)) {
                label.setParent(shape);
                return;
            }
        }
        // Does it cover a room ?
        for (Room room : level.rooms) {
            if (excludedRooms.contains(room)) {
                continue;
            }
            if (room.containsPoint(pos[0], pos[1])) {
                label.setParent(room);
                return;
            }
        }
        // No room and no support, just set as a level label
        label.setParent(level.labels);
        // Only a label left on the level is unlocked; attaching to a shape or room returns before
        // this line.
        label.setLocked(false);
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
        if (confirmed) {
            return true;
        }
        confirmed = true;
        attachToNearest(label, level, view.getModelPadding());
        if (creation) {
            // The placeholder text is cleared before the prompt; a blank answer or a cancel
            // detaches the label with a null parent, while a non-blank answer selects it.
            label.setTextOnly("");
            new LabelCommand(label, "renameLabel", 0, R.array.room_names, false,
                    new LabelCommand.TextInputListener() {

                        @Override
                        public void onConfirm(String value, PlanController controller) {
                            if (GeometryUtils.isBlank(value)) {
                                label.setParent(null);
                                view.refresh(true);
                            } else {
                                controller.applyTarget(HitResult.forLabel(label), false);
                            }
                        }

                        @Override
                        public void onCancel(PlanController controller) {
                            label.setParent(null);
                            controller.applyTarget((HitResult) null, false);
                            view.refresh(true);
                        }
                    },
                    LabelItem.ITEMS).onPress(controller, model, level, view, null);
            return false;
        } else {
            // The label is applied as the target only when it is not already the view's selected
            // tool.
            if (label != view.getSelectedTool()) {
                controller.applyTarget(HitResult.forLabel(label), false);
            }
            view.refresh(true);
            return true;
        }
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] hits) {
        // A null label means the creation constructor was used; the new label takes font height
        // and color from the document, falling back to its own height and -1, and is added to the
        // level's labels.
        if (label == null) {
            label = new StyledLabel(level.labels, true, true, true);
            label.setHeight(controller.document.getInt("defLabelFont", label.getHeight()));
            label.setStyle(copyFrom);
            label.setTextOnly("Abc");
            label.put(0, controller.document.getInt("defLabelColor", -1));
            copyFrom.loadDefaults(label, controller.document);
            level.labels.getLabels().add(label);
        }
        final double[] frameOffsets = label.getFrameCorners();
        labelDragger = new PositionFinder<Void>(null, PathVisitors.furnitureOverlapVisitor(level, label)) {

            @Override
            protected void moveTo(Void currentObject, double x, double y) {
                // The new offset is the pointer's movement from the press point plus the original
                // offset, minus the corner offset; e.g. press (5, 5), original offset (1, 2),
                // corner offset (0, 0) and a search point of (8, 9) give (4, 6).
                label.dragTo(x - fromX + originalOffsetX - offsetX, y - fromY + originalOffsetY - offsetY);
            }

            // Without frame corners there is one handle at the label point; with them there are
            // five, indices 0 to 3 taken from the corner values and their negatives, and index 4
            // at offset zero through the trailing return.
            @Override
            public int handleCount() {
                return frameOffsets == null ? 1 : 5;
            }

            @Override
            public double handleOffsetX(int index) {
                if (frameOffsets == null) {
                    return 0;
                }
                switch (index) {
                case 1:
                    return frameOffsets[2];
                case 0:
                    return frameOffsets[0];
                case 2:
                    return -frameOffsets[0];
                case 3:
                    return -frameOffsets[2];
                }
                return 0;
            }

            @Override
            public double handleOffsetY(int index) {
                if (frameOffsets == null) {
                    return 0;
                }
                switch (index) {
                case 1:
                    return frameOffsets[3];
                case 0:
                    return frameOffsets[1];
                case 2:
                    return -frameOffsets[1];
                case 3:
                    return -frameOffsets[3];
                }
                return 0;
            }

        };
        return false;
    }

    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int dragX, int dragY) {
        view.setOverlay(labelDragger.findPositionAt(x + offsetX, y + offsetY, view.bounds));
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

}
