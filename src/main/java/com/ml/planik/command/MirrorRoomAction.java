/*
 * Reflects one room about the vertical line through the x of its origin and redraws the room's
 * dimensions. It then moves the room by zero through CloneRoomCommand.moveRoom. When that returns
 * true, an info message is shown and the view is centred on the room's bounds. Sorted points are
 * reset and the view refreshed either way.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.command.CopyTool;
import com.ml.planik.a.fold.Folder;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.XmlElement;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Mirrors a single room on the vertical axis through its center.
 */
public class MirrorRoomAction extends DefaultCommand {

    private final Room room;

    public MirrorRoomAction(Room room) {
        this.room = room;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_flipx;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_mirror;
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        final CopyTool copyTool = new CopyTool(room);
        copyTool.getIconRes();
        final double[] center = new double[2];
        // getOrigin fills the two-element array; only its first entry, the x, is used as the axis.
        room.getOrigin(center);
        final double middleX = center[0];
        // reflect room
        new Folder(room, doc, plan).fold(middleX);
        plan.drawDimensions(room, Dimension.Anchor.NONE);
        // A zero offset moves nothing. The returned flag alone decides whether the message and
        // centring follow.
        boolean done = CloneRoomCommand.moveRoom(room, doc, plan, view, 0.0, 0.0);
        if (done) {
            act.showMessage(R.string.command_mirror_info_room, true, new String[0]);
            BoundingBox bb = room.getBounds(doc, plan);
            view.centerOn(bb.getCenterX(), bb.getCenterY());
        }
        copyTool.getTitleRes();
        XmlElement.resetAll(plan.sortedPoints.items());
        view.refresh(true);
        return true;
    }

}
