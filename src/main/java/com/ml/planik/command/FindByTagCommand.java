/*
 * Searches all levels for furniture shapes and doors whose tag contains a lowercase query, then
 * zooms to the hit. Without a query it first prompts for one and installs a fresh forward search
 * as the tool. Each candidate is fed through a three-slot window of previous, current and next
 * matches, and the search stops when the current slot holds the wanted item; a sentinel item is
 * fed at the end to flush the window. When neighbours exist, it hands back follow-up commands that
 * step backward or forward, each created with the current match as its target.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NamedItem;
import com.ml.planik.model.NullElement;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Command that finds an item whose description contains the user query
 */
public class FindByTagCommand extends DefaultCommand {

    /**
     * Value fed after the last item to mark the end of the search
     */
    private static final NamedItem EMPTY = new NamedItem() {
        @Override
        public String getTag() {
            return "";
        }
    };

    /**
     * `target` is the match shown by the command that created this one, or null for a new search;
     * `forward` picks which neighbour of it to move to.
     */
    private final boolean forward;
    private final NamedItem target;

    /**
     * Sliding window over accepted items; each accepted item shifts the three slots back by one.
     */
    private NamedItem nextMatch;
    private NamedItem currentMatch;
    private NamedItem previousMatch;

    private String tag;

    /**
     * `world` is the level of `nextMatch` and `previousWorld` the level of `currentMatch`, because
     * they shift together with the match slots.
     */
    private Level world, previousWorld;

    public FindByTagCommand(NamedItem target, boolean forward, String tag) {
        super();
        this.target = target;
        this.forward = forward;
        this.tag = tag;
    }

    private boolean matches(NamedItem item, Level world) {
        final String description = item.getTag();
        // The sentinel skips the tag test, so it always enters the window. The test is
        // case-insensitive only because the prompt lowercases `tag`.
        if (item != EMPTY && (description == null ||
                description.toLowerCase().indexOf(tag) == -1)) {
            return false;
        }

        previousMatch = currentMatch;
        currentMatch = nextMatch;
        nextMatch = item;
        previousWorld = this.world;
        this.world = world;

        // For example, with no target and a forward search over matches A then B: A leaves (null,
        // null, A) and fails, and B leaves (null, A, B) and succeeds with A current.
        if (target == null) {
            // no target yet: the current item is a match once it has a neighbour in the search direction
            if (forward) {
                return currentMatch != null && nextMatch != null;
            } else {
                return previousMatch != null && currentMatch != null;
            }

        } else if (forward) {
            // `target` was the current item before, so stop on the following one
            return previousMatch == target;
        } else {
            // `target` was the current item before, so stop on the previous one
            return nextMatch == target;
        }
    }

    /**
     * Returns null for anything other than a shape or a door, including the sentinel.
     */
    private HitResult buildHighlight() {
        if (currentMatch instanceof Shape) {
            return HitResult.forFurniture((Shape) currentMatch, 0);
        } else if (currentMatch instanceof Door) {
            return HitResult.forDoor((Door) currentMatch, 0);
        } else {
            return null;
        }
    }

    @Override
    public int getIconRes() {
        return forward ?
                R.drawable.ic_action_navigation_forward :
                R.drawable.ic_action_navigation_back;
    }

    @Override
    public boolean onEvent(Tool.Trigger evt) {
        return false;
    }

    @Override
    public boolean onPress(final PlanController controller, final Model model, Level currentWorld, final PlanView view, HitResult[] result) {
        if (tag == null) {
            // The search itself runs on the command installed from the callback; this instance
            // returns false without searching.
            Platform.textCodec.prompt("find_bytag", null, 0, null, new DialogService.ResultCallback<String>() {

                @Override
                public void onCancel() {
                    controller.handleTouch(0,0);
                }

                @Override
                public void onResult(String value) {
                    if (GeometryUtils.isBlank(value)) {
                        onCancel();
                    } else {
                        controller.setTool(new FindByTagCommand(null, true, value.toLowerCase()));
                    }
                }
            }, false);
            return false;
        }

        nextMatch = currentMatch = previousMatch = null;
        world = previousWorld = null;

        boolean found = false;
        // Levels are searched in order, shapes before doors within each level, and the first
        // successful match stops both loops.
        outer: for (final Level candidateWorld : model.getLevels()) {

            for (Shape shape : candidateWorld.items.getAll()) {
                found |= matches(shape, candidateWorld);
                if (found) {
                    break outer;
                }
            }

            for (Door point : candidateWorld.sortedPoints.getAll()) {
                found |= matches(point, candidateWorld);
                if (found) {
                    break outer;
                }
            }
        }

        // For a single match A in a forward search, the first sentinel leaves (null, A, EMPTY) and
        // succeeds. When that first feed fails, a second one shifts the window again, so the last
        // real match can still become current with the sentinel as its neighbour.
        if (!found && !matches(EMPTY, null)) {
            // feed the end marker once more so the last items move into place
            matches(EMPTY, null);
        }

        if (currentMatch != null && currentMatch != EMPTY) {
            // `previousWorld` holds the level of the current match, so the view switches there
            // when it differs from the level being shown.
            if (previousWorld != currentWorld) {
                final long index = previousWorld.getId();
                view.setPlan(model.selectLevel(index), false);
            }

            final BoundingBox bounds = new BoundingBox();
            if (currentMatch instanceof Shape) {
                bounds.includeBox(((Shape)currentMatch).area);
            } else if (currentMatch instanceof Door) {
                bounds.includeBox(((Door)currentMatch).getBounds(model, previousWorld));
            }

            view.showPreview(bounds, 1.5);
            final List<Tool> repeatCommands = new ArrayList<>(2);

            // Only real neighbours get a step command; the sentinel in a slot means there is
            // nothing further in that direction.
            if (previousMatch != null && previousMatch != EMPTY) {
                repeatCommands.add(new FindByTagCommand(currentMatch, false, tag));
            }

            if (nextMatch != null && nextMatch != EMPTY) {
                repeatCommands.add(new FindByTagCommand(currentMatch, true, tag));
            }

            controller.showMessage(R.string.command_find_bytag_found, false, currentMatch.getTag());

            // With no neighbours the match is highlighted at once. Otherwise it is selected, and
            // the accept command placed first applies the same highlight when pressed.
            if (repeatCommands.isEmpty()) {
                controller.applyTarget(buildHighlight(), true);
            } else {
                view.selectWithRefresh((com.ml.planik.model.Tool) currentMatch, false);

                repeatCommands.add(0, new AcceptCommand() {

                    @Override
                    public boolean onPress(PlanController controller, Model model, Level world, PlanView view, HitResult[] currentTarget) {
                        controller.applyTarget(buildHighlight(), true);
                        return true;
                    }
                });

                // The accept and step commands reach the caller through the first slot of
                // `result`, attached to a hit on nothing.
                result[0] = HitResult.forType(HitResult.HitType.NOTHING, new NullElement(),
                        repeatCommands.toArray(new Tool[repeatCommands.size()]));
                view.refresh(true);
            }

        } else {
            controller.showMessage(R.string.command_find_bytag_nothing, false);
        }

        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return forward ? R.string.command_find_bytag_next : R.string.command_find_bytag_prev;
    }

}
