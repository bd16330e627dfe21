/*
 * Toggles one lock flag on a DimensionOptions target. Each LockType constant maps to a getter and
 * setter pair on that target; onPress flips the flag through it, redraws the level's dimensions
 * when the target is a view factory, and refreshes the view, while getIconRes reads the same flag
 * to pick the locked or unlocked icon.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.DimensionOptions;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.ViewFactory;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Lock or unlock some dimension option.
 */
public final class LockCommand extends DefaultCommand {

    /**
     * Target type of the lock.
     */
    public enum LockType {

        MOVE(R.string.command_lock_move) {
            @Override
            void setLocked(DimensionOptions target, boolean locked) {
                target.setMoveLocked(locked);
            }
            
            @Override
            boolean isLocked(DimensionOptions target) {
                return target.isMoveLocked();
            }
        },
        SIZE(R.string.command_lock_size) {
            @Override
            void setLocked(DimensionOptions target, boolean locked) {
                target.setSizeLocked(locked);
            }
            
            @Override
            boolean isLocked(DimensionOptions target) {
                return target.isSizeLocked();
            }
        },
        ROTATE(R.string.command_lock_rotate) {
            @Override
            void setLocked(DimensionOptions target, boolean locked) {
                target.setRotationLocked(locked);
            }
            
            @Override
            boolean isLocked(DimensionOptions target) {
                return target.isRotationLocked();
            }
        },
        /**
         * LENGTH reads and writes the same size lock as SIZE; only its label resource differs.
         */
        LENGTH(R.string.command_lock_length) {
            @Override
            void setLocked(DimensionOptions target, boolean locked) {
                target.setSizeLocked(locked);
            }
            
            @Override
            boolean isLocked(DimensionOptions target) {
                return target.isSizeLocked();
            }
        };
        
        /**
         * String resource returned as the command title.
         */
        private final int labelRes;


        private LockType(int labelRes) {
            this.labelRes = labelRes;
        }

        abstract void setLocked(DimensionOptions target, boolean locked);

        abstract boolean isLocked(DimensionOptions target);
    }

    private final DimensionOptions target;
    private final LockType lockType;


    /**
     * Create a lock command.
     * @param target target of the lock
     * @param lockType what to lock
     */
    public LockCommand(DimensionOptions target, LockType lockType) {
        this.target = target;
        this.lockType = lockType;
    }

    @Override
    public int getIconRes() {
        // The icon follows the current state, so after onPress flips the lock the next call shows
        // the other icon.
        return lockType.isLocked(target) ? R.drawable.ic_action_lock : R.drawable.ic_action_unlock;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView planView, HitResult[] selection) {
        // Reads then writes through the same LockType, so two presses restore the original state.
        lockType.setLocked(target, !lockType.isLocked(target));
        // Dimensions are redrawn only for view factories; the anchor is the target itself when it
        // is also a Dimension.Anchor, otherwise null.
        if (target instanceof ViewFactory) {
            Dimension.Anchor anchor = null;
            if (target instanceof Dimension.Anchor) {
                anchor = (Dimension.Anchor) target;
            }
            level.drawDimensions((ViewFactory)target, anchor);
        }
        planView.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return lockType.labelRes;
    }
    
    public boolean isToggle() {
        return true;
    }
}
