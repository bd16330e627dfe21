/*
 * Places or replaces the level's background image, then opens its editing menu. The URL
 * constructor builds a loading command, and the boolean constructor only reopens the menu for an
 * existing background. On press, a loading command either creates the image symbol or swaps its
 * image, then shows a preview. After that, any non-preview command with a background selects it
 * and puts a hit result into info[0] that offers delete, scale and position commands.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Project;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class BackgroundImageCommand extends DefaultCommand {
    private final boolean loadsImage;
    private final boolean isPreview;
    private final boolean closable;
    private final String imagePath;
    private final int imageWidth, imageHeight;

    public BackgroundImageCommand(String url, int width, int height) {
        this(true, false, url, width, height, true);
    }

    public BackgroundImageCommand(boolean closable) {
        this(false, false, null, 0, 0, closable);
    }

    /**
     * A preview command only trims the cache and clears the selection on press, and never opens
     * the menu; both public constructors pass false for it.
     */
    private BackgroundImageCommand(boolean loads, boolean preview, String url, int width, int height, boolean close) {
        isPreview = preview;
        loadsImage = loads;
        imagePath = url;
        imageWidth = width;
        imageHeight = height;
        closable = close;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_image;
    }

    @Override
    public boolean onEvent(Tool.Trigger t) {
        // Only loading commands react to triggers.
        return loadsImage;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
        if (loadsImage) {
            // A zero or negative width shows the error message instead, which also guards the
            // division below.
            if (imageWidth > 0) {
                ImageSymbol background = plan.items.background;
                if (background == null) {
                    background = (ImageSymbol) Shape.FurnitureType.TEXTURE_RECT.placeAt(plan.furniture, imagePath, 0, 0);
                    // Width is fixed at 1000 and height keeps the image's aspect ratio; for
                    // example, 800x600 becomes 1000x750. Integer division truncates any remainder.
                    background.setSize(1000, 1000 * imageHeight / imageWidth);
                    background.setTransparency(0.3f);
                    background.setResizable(true);
                    background.setMovable(true);
                    plan.items.background = background;
                    
                    // A new background is centred on the bounding box of the level's rooms when
                    // one exists; otherwise it stays at the origin.
                    BoundingBox rooms = plan.getRoomViews();
                    if (rooms != null) {
                        background.dragTo(rooms.getCenterX(), rooms.getCenterY());
                    }
                } else {
                    background.setImageName(imagePath);
                }
                background.invalidate();
                background.updateGeometry();

                view.showPreview(background.area, 0);
                view.refresh(true);
            } else {
                controller.showMessage(R.string.command_background_error, false);
            }
        }
        ImageSymbol background = plan.items.background;
        if (isPreview || background == null) {
            Project.trimCache();
            controller.clearSelection();
        } else {
            view.selectWithRefresh(background, true);
            // A closable command leaves the first menu entry null. Otherwise that entry is a
            // preview command, which on press only trims the cache and clears the selection.
            info[0] = new HitResult(0, HitResult.HitType.BACKGROUND, background,
                    closable? null : new BackgroundImageCommand(false, true, null, 0, 0, false),
                    new DeleteFurnitureCommand(background),
                    new BackgroundScaleCommand(background),
                    new BackgroundPositionCommand(background)
                    );
            if (model.getHideBackground()) {
                controller.showMessage(R.string.command_background_hidden, false);
            }
        }
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_background_short;
    }
}
