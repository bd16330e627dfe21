/*
 * Enumerates the plan editor's symbol palette categories. Each constant carries a numeric id, a
 * label string resource and an expandable flag, and builds its own item list in createItems.
 * Thirteen categories return a fixed ItemArray, while ANNOTATION and TOOLS build a list whose
 * length depends on StateTracker flags. USERLIB instead returns the shared Platform.userSymbols
 * object after registering the CommandHost on it. Items that start an interactive drawing tool
 * disable the host and re-enable it from that tool's completion listener. fromId turns a stored id
 * back into a constant and falls back to STRUCTURE.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.DeleteAllCommand;
import com.ml.planik.command.DrawPointCommand;
import com.ml.planik.command.FindByTagCommand;
import com.ml.planik.command.FindFarthestCommand;
import com.ml.planik.command.HeatmapRadiusCommand;
import com.ml.planik.command.PolygonMarkingCommand;
import com.ml.planik.command.ScribbleTool;
import com.ml.planik.command.TraceCommand;
import com.ml.planik.command.VerifyTagsCommand;
import com.ml.planik.attach.strategy.Attachable;
import com.ml.planik.model.Door;
import com.ml.planik.furniture.Bookcase;
import com.ml.planik.furniture.CrackSymbol;
import com.ml.planik.furniture.CrackSymbol.CrackKind;
import com.ml.planik.furniture.Desk;
import com.ml.planik.furniture.HeatmapMarker;
import com.ml.planik.furniture.Line.Entry;
import com.ml.planik.furniture.Line.Style;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Shape.FurnitureType;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.label.StyledLabel.FrameStyle;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.symbol.ShapeTool.ShapeKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to display symbol categories.
 */
public enum SymbolCategory {
    /**
     * Id 0. Every entry is a NamedSymbolTool keyed by a dotted string, so neither the state nor
     * the host affects the result.
     */
    OHS(0, R.string.symbol_category_ohs, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // A new ItemArray with new tool objects is built on every call, so item instances, and
            // the actions set on them, are never shared between two calls.
            return new ItemArray(
                    new NamedSymbolTool("ohs.airlock"),
                    new NamedSymbolTool("ohs.asbestos"),
                    new NamedSymbolTool("ohs.baglock"),
                    new NamedSymbolTool("ohs.cctv"),
                    new NamedSymbolTool("ohs.dcu"),
                    new NamedSymbolTool("ohs.viewingPanel"),
                    new NamedSymbolTool("ohs.npu"),
                    new NamedSymbolTool("ohs.pump"),
                    new NamedSymbolTool("ohs.skip"),
                    new NamedSymbolTool("ohs.transit"),
                    new NamedSymbolTool("ohs.waste")
                    );
        }
    },
    /**
     * Id 1. Besides named symbols, this category holds one HEATMAP tool and three HEATMAP_MARKER
     * variants that differ only in side number and palette index.
     */
    RTK(1, R.string.symbol_category_rtk, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // List order is display order: the heatmap, then the three marker variants, then the
            // named symbols, a double label and a hatched rectangle.
            return new ItemArray(
                    new SymbolSetTool(FurnitureType.HEATMAP),
                    new SymbolSetTool(FurnitureType.HEATMAP_MARKER).setAction(new Attachable() {
                        @Override
                        public int getSide() {
                            return 0;
                        }

                        @Override
                        public void attachTo(Shape item) {
                            // Key 0 of the new item receives the first heatmap marker palette
                            // color before the item is cast.
                            item.put(0, ColorPalette.HEATMAP_MARKER.colors[0]);
                            // The cast assumes this action only ever receives a Shape created for
                            // HEATMAP_MARKER. Any other type throws ClassCastException.
                            final HeatmapMarker symbol = (HeatmapMarker) item;
                            // All three marker variants use the same arguments, 150 and 1, so
                            // color is the only property that tells them apart.
                            symbol.setSizeAndValue(150, 1);
                        }
                    }),
                    new SymbolSetTool(FurnitureType.HEATMAP_MARKER).setAction(new Attachable() {
                        @Override
                        public int getSide() {
                            // Second marker variant, which uses palette index 1.
                            return 1;
                        }

                        @Override
                        public void attachTo(Shape item) {
                            // Same steps as the side 0 variant, but the color comes from index 1.
                            item.put(0, ColorPalette.HEATMAP_MARKER.colors[1]);
                            final HeatmapMarker symbol = (HeatmapMarker) item;
                            symbol.setSizeAndValue(150, 1);
                        }
                    }),
                    new SymbolSetTool(FurnitureType.HEATMAP_MARKER).setAction(new Attachable() {
                        @Override
                        public int getSide() {
                            // Third marker variant, which uses palette index 2.
                            return 2;
                        }

                        @Override
                        public void attachTo(Shape item) {
                            // Same steps as above, but the color comes from index 2.
                            item.put(0, ColorPalette.HEATMAP_MARKER.colors[2]);
                            final HeatmapMarker symbol = (HeatmapMarker) item;
                            symbol.setSizeAndValue(150, 1);
                        }
                    }),
                    new NamedSymbolTool("rtk.airVent"),
                    new NamedSymbolTool("rtk.arrow1"),
                    new NamedSymbolTool("rtk.arrow2"),
                    new NamedSymbolTool("rtk.arrow3"),
                    new NamedSymbolTool("rtk.arrow4"),
                    new NamedSymbolTool("rtk.solidFloor"),
                    new NamedSymbolTool("rtk.timberFloor"),
                    new NamedSymbolTool("rtk.storageRadiator"),
                    new NamedSymbolTool("rtk.breakLine"),
                    new NamedSymbolTool("rtk.joists"),
                    new LabelTool(Entry.DOUBLE),
                    new SymbolSetTool(FurnitureType.RECTANGLE_HATCH)
                    );
        }
    },
    /**
     * Id 2. This category holds many named symbols, two WAVE crack variants that need their own
     * apply override, and five LabelTool entries.
     */
    HELITECH(2, R.string.symbol_category_helitech, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // The two WAVE entries near the end are separate anonymous subclasses, because each
            // one adds a different flag before the symbol.
            return new ItemArray(
                    new NamedSymbolTool("helitech.phoneLine"),
                    new NamedSymbolTool("helitech.waterLine"),
                    new NamedSymbolTool("helitech.electric"),
                    new NamedSymbolTool("helitech.sewer"),
                    new NamedSymbolTool("helitech.resistancePier"),
                    new NamedSymbolTool("helitech.helicalPier"),
                    new NamedSymbolTool("helitech.duraGrip"),
                    new NamedSymbolTool("helitech.duraGripC"),
                    new NamedSymbolTool("helitech.helicalPierWA"),
                    new NamedSymbolTool("helitech.wallAnchorC"),
                    new NamedSymbolTool("helitech.carbonBond"),
                    new NamedSymbolTool("helitech.carbonBondCI"),
                    new NamedSymbolTool("helitech.crackInjection"),
                    new NamedSymbolTool("helitech.concretePad"),
                    new NamedSymbolTool("helitech.steelPost"),
                    new NamedSymbolTool("helitech.concreteBellPost"),
                    new NamedSymbolTool("helitech.woodBeam"),
                    new NamedSymbolTool("helitech.steelBeam"),
                    new NamedSymbolTool("helitech.sumpPump"),
                    new NamedSymbolTool("helitech.grateDrain"),
                    new NamedSymbolTool("helitech.yardBasin"),
                    new NamedSymbolTool("helitech.windowWellIDN"),
                    new NamedSymbolTool("helitech.windowWellD"),
                    new NamedSymbolTool("helitech.windowWellND"),
                    new NamedSymbolTool("helitech.hydrabreezeDeh"),
                    new NamedSymbolTool("helitech.egreesWindow"),
                    new NamedSymbolTool("helitech.streetCreepBuffer"),
                    new NamedSymbolTool("helitech.excavation"),
                    new SymbolSetTool(FurnitureType.WAVE) {
                        // The flag is written before the symbol, so the builder already holds it
                        // when addSymbol arrives. This flag key, together with the action, is all
                        // that separates this entry from the vertical one below.
                        @Override
                        public void apply(ItemBuilder builder) {
                            // Horizontal crack marker flag. The vertical variant uses
                            // helitech_vcrack instead.
                            builder.addFlag("helitech_hcrack", true);
                            // The action passed here is the one that setAction installs after
                            // construction. setAction runs before the list is returned, so it is
                            // set by the time apply can be called.
                            builder.addSymbol(type, action);
                        }
                        }.setAction(new Attachable() {

                            @Override
                            public int getSide() {
                                // Side 0 for the horizontal crack. The vertical one reports side
                                // 1.
                                return 0;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // The cast assumes WAVE produces a CrackSymbol. Any other Shape
                                // throws ClassCastException.
                                CrackSymbol crackSymbol = (CrackSymbol) item;
                                crackSymbol.setKind(CrackKind.HELITECH_HORIZONTAL);
                                // The horizontal preset passes 100 first and 5.08 second. The
                                // vertical preset below passes 7.62 and 100, which moves the long
                                // dimension to the other argument.
                                crackSymbol.setSize(100, 5.08);
                            }
                        }),
                        new SymbolSetTool(FurnitureType.WAVE) {
                            @Override
                            public void apply(ItemBuilder builder) {
                                // Vertical crack flag, the counterpart of helitech_hcrack.
                                builder.addFlag("helitech_vcrack", true);
                                builder.addSymbol(type, action);
                            }
                        }.setAction(new Attachable() {

                            @Override
                            public int getSide() {
                                // Side 1 for the vertical crack.
                                return 1;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // Same cast assumption as the horizontal variant.
                                CrackSymbol crackSymbol = (CrackSymbol) item;
                                // This kind is set before the size, matching the order the
                                // horizontal variant uses.
                                crackSymbol.setKind(CrackKind.HELITECH_VERTICAL);
                                // First argument 7.62, second 100: the two lengths of the
                                // horizontal preset, swapped in position.
                                crackSymbol.setSize(7.62, 100);
                            }
                        }),
                        new NamedSymbolTool("helitech.tree"),
                        new NamedSymbolTool("helitech.shrub"),
                        new NamedSymbolTool("helitech.pool"),
                        new NamedSymbolTool("helitech.spa"),
                        new LabelTool(Entry.HELITECH_WR),
                        new LabelTool(Entry.HELITECH_HW_W),
                        new LabelTool(Entry.HELITECH_SPD),
                        new LabelTool(Entry.HELITECH_HW),
                        new LabelTool(Entry.HELITECH_GE)
                        );
        }
    },
    /**
     * Id 3. fromId also returns this constant for any id that matches no category.
     */
    STRUCTURE(3, R.string.symbol_category_structure, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // This list mixes shape tools, two action-only items built as anonymous SizedItem with
            // a null name and section 0, and stairs and void symbols.
            return new ItemArray(
                    new ShapeTool(ShapeKind.SQUARE),
                    new ShapeTool(ShapeKind.L),
                    new ShapeTool(ShapeKind.U),
                    new ShapeTool(ShapeKind.T),
                    new SizedItem(null, 0) {

                        // While this item is active, every canvas touch replaces the controller's
                        // tool with a new DrawPointCommand and reports the event as consumed.
                        @Override
                        public boolean onTouch(PlanController controller, double x, double y) {
                            // A new command object is created on every touch, not reused.
                            controller.setTool(new DrawPointCommand());
                            return true;
                        }

                        // Selecting the item disables the host before the scribble tool starts.
                        // Only the listener's onComplete turns the host back on, so the host stays
                        // disabled until the scribble reports completion.
                        @Override
                        public boolean onSelect(PlanController controller) {
                            // This runs before setTool, so the host is already disabled while the
                            // tool is being installed.
                            commandHost.setEnabled(false);
                            controller.setTool(new ScribbleTool(new ScribbleTool.Listener() {

                                @Override
                                public void onComplete() {
                                    // This is the only place in this item that turns the host back
                                    // on.
                                    commandHost.setEnabled(true);
                                }
                            }));
                            // Returning true tells the caller the selection was handled here.
                            return true;
                        }

                        @Override
                        public int getIconRes() {
                            return R.drawable.ic_content_edit;
                        }

                        @Override
                        public int getTitleRes() {
                            return R.string.plan_add_draw;
                        }

                    },
                    new SymbolSetTool(FurnitureType.STAIRS),
                    new SymbolSetTool(FurnitureType.STAIRS) {
                        // This override replaces the default title with the landing title. It
                        // passes STAIRS explicitly instead of relying on the inherited type.
                        @Override
                        public void apply(ItemBuilder builder) {
                            builder.addTitle(R.string.command_stuff_stairs_landing);
                            // The action is the landing preset that setAction attaches just below.
                            builder.addSymbol(FurnitureType.STAIRS, action);
                        }
                    }.setAction(new Attachable() {

                        @Override
                        public int getSide() {
                            // Side 1 marks the landing variant. The plain STAIRS entry above it
                            // has no action.
                            return 1;
                        }

                        @Override
                        public void attachTo(Shape item) {
                            // The cast assumes STAIRS produces a Stairs object. Any other Shape
                            // throws ClassCastException.
                            final Stairs stairs = (Stairs) item;
                            // The landing is switched on before any dimensions are set. All four
                            // setters run before invalidate and updateGeometry.
                            stairs.setLanding(true);
                            stairs.setDepth(150);
                            stairs.setBottom(130);
                            // Preset size of 100 and 220, after depth 150 and bottom 130.
                            stairs.setSize(100, 220);
                            // invalidate comes before updateGeometry, and both come last, so the
                            // geometry is rebuilt once from all the new values.
                            stairs.invalidate();
                            stairs.updateGeometry();
                        }
                    }),
                    new SymbolSetTool(FurnitureType.STAIRS_CIRCLE),
                    new SymbolSetTool(FurnitureType.RECTANGLE_VOID),
                    new SymbolSetTool(FurnitureType.ELLIPSE_VOID),
                    new SizedItem(null, 0) {

                        // This item only opens the background chooser. It does not touch the host
                        // or change the controller's tool.
                        @Override
                        public boolean onSelect(PlanController controller) {
                            // The chooser receives the controller itself, not a tool.
                            Platform.resources.chooseBackground(controller);
                            return true;
                        }

                        @Override
                        public int getIconRes() {
                            return R.drawable.ic_action_picture;
                        }

                        @Override
                        public int getTitleRes() {
                            return R.string.command_background;
                        }


                    });
        }
    },
    /**
     * Id 4. The list is fixed: named symbols only, in the order they are displayed.
     */
    GUYMIN_FLURO_SURFACE(4, R.string.symbol_category_fluro_surface, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                            new NamedSymbolTool("guymin.surfaceSingleMagnetic0"),
                            new NamedSymbolTool("guymin.surfaceSingleMagnetic1"),
                            new NamedSymbolTool("guymin.surfaceSingleElectronic0"),
                            new NamedSymbolTool("guymin.surfaceSingleElectronic1"),
                            new NamedSymbolTool("guymin.surfaceDoubleMagnetic0"),
                            new NamedSymbolTool("guymin.surfaceDoubleMagnetic1"),
                            new NamedSymbolTool("guymin.surfaceDoubleMagnetic2"),
                            new NamedSymbolTool("guymin.surfaceDoubleElectronic0"),
                            new NamedSymbolTool("guymin.surfaceDoubleElectronic1"),
                            new NamedSymbolTool("guymin.surfaceDoubleElectronic2"),
                            new NamedSymbolTool("guymin.surfaceTripleMagnetic0"),
                            new NamedSymbolTool("guymin.surfaceTripleMagnetic1"),
                            new NamedSymbolTool("guymin.surfaceTripleMagnetic2"),
                            new NamedSymbolTool("guymin.surfaceTripleMagnetic3"),
                            new NamedSymbolTool("guymin.surfaceTripleElectronic0"),
                            new NamedSymbolTool("guymin.surfaceTripleElectronic1"),
                            new NamedSymbolTool("guymin.surfaceTripleElectronic2"),
                            new NamedSymbolTool("guymin.surfaceTripleElectronic3")
                            );
        }
    },
    /**
     * Id 5. Like the category above, it holds only named symbols, and the list grows to include
     * entries with a Quad infix.
     */
    GUYMIN_FLURO_RECESSED(5, R.string.symbol_category_fluro_recessed, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                        new NamedSymbolTool("guymin.recessedSingleMagnetic0"),
                        new NamedSymbolTool("guymin.recessedSingleMagnetic1"),
                        new NamedSymbolTool("guymin.recessedSingleElectronic0"),
                        new NamedSymbolTool("guymin.recessedSingleElectronic1"),
                        new NamedSymbolTool("guymin.recessedDoubleMagnetic0"),
                        new NamedSymbolTool("guymin.recessedDoubleMagnetic1"),
                        new NamedSymbolTool("guymin.recessedDoubleMagnetic2"),
                        new NamedSymbolTool("guymin.recessedDoubleElectronic0"),
                        new NamedSymbolTool("guymin.recessedDoubleElectronic1"),
                        new NamedSymbolTool("guymin.recessedDoubleElectronic2"),
                        new NamedSymbolTool("guymin.recessedTripleMagnetic0"),
                        new NamedSymbolTool("guymin.recessedTripleMagnetic1"),
                        new NamedSymbolTool("guymin.recessedTripleMagnetic2"),
                        new NamedSymbolTool("guymin.recessedTripleMagnetic3"),
                        new NamedSymbolTool("guymin.recessedTripleElectronic0"),
                        new NamedSymbolTool("guymin.recessedTripleElectronic1"),
                        new NamedSymbolTool("guymin.recessedTripleElectronic2"),
                        new NamedSymbolTool("guymin.recessedTripleElectronic3"),
                        new NamedSymbolTool("guymin.recessedQuadMagnetic0"),
                        new NamedSymbolTool("guymin.recessedQuadMagnetic1"),
                        new NamedSymbolTool("guymin.recessedQuadMagnetic2"),
                        new NamedSymbolTool("guymin.recessedQuadMagnetic3"),
                        new NamedSymbolTool("guymin.recessedQuadMagnetic4"),
                        new NamedSymbolTool("guymin.recessedQuadElectronic0"),
                        new NamedSymbolTool("guymin.recessedQuadElectronic1"),
                        new NamedSymbolTool("guymin.recessedQuadElectronic2"),
                        new NamedSymbolTool("guymin.recessedQuadElectronic3"),
                        new NamedSymbolTool("guymin.recessedQuadElectronic4")
                        );
        }
    },
    /**
     * Id 6. A DescriptionTool with a dotted frame sits among the named symbols, at position five.
     */
    GUYMIN_FLURO_OTHER(6, R.string.symbol_category_fluro_other, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                        new NamedSymbolTool("guymin.downlight0"),
                        new NamedSymbolTool("guymin.downlight1"),
                        new NamedSymbolTool("guymin.highbaylight0"),
                        new NamedSymbolTool("guymin.highbaylight1"),
                        new DescriptionTool(FrameStyle.DOTTED_FRAME),
                        new NamedSymbolTool("guymin.acOutlet0"),
                        new NamedSymbolTool("guymin.acOutlet1"),
                        new NamedSymbolTool("guymin.cd"),
                        new NamedSymbolTool("guymin.nd"),
                        new NamedSymbolTool("guymin.sl0"),
                        new NamedSymbolTool("guymin.slOut0"),
                        new NamedSymbolTool("guymin.sl1"),
                        new NamedSymbolTool("guymin.slOut1")
                        );
        }
    },
    /**
     * Id 7. Every entry is a CurveTool for one Door.Type constant, twelve in all, in display
     * order.
     */
    DOORS(7, R.string.symbol_category_doors, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                    new CurveTool(Door.Type.DOOR),
                    new CurveTool(Door.Type.WINDOW),
                    new CurveTool(Door.Type.HOLE),
                    new CurveTool(Door.Type.DOUBLE_DOOR),
                    new CurveTool(Door.Type.GARAGE_DOOR),
                    new CurveTool(Door.Type.ROLLER_DOOR),
                    new CurveTool(Door.Type.SLIDING_DOOR),
                    new CurveTool(Door.Type.SLIDING_HUNG_DOOR),
                    new CurveTool(Door.Type.FOLDING_DOOR),
                    new CurveTool(Door.Type.DOUBLE_FOLDING_DOOR),
                    new CurveTool(Door.Type.POCKET),
                    new CurveTool(Door.Type.DOUBLE_POCKET));
        }
    },
    /**
     * Id 8. Several furniture types appear twice, once plain and once with an attach action or
     * apply override that presets the new item.
     */
    GENERAL(8, R.string.symbol_category_general, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                        new SymbolSetTool(FurnitureType.CLOSET),
                        new SymbolSetTool(FurnitureType.CLOSET).setAction(new Attachable() {

                            // Side 1 marks the second CLOSET entry. The plain one before it has no
                            // action.
                            @Override
                            public int getSide() {
                                return 1;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // The cast assumes CLOSET produces a Desk. Any other Shape throws
                                // ClassCastException.
                                final Desk desk = (Desk) item;
                                // Style 1 is the only thing this preset changes. The plain closet
                                // entry never calls setStyle.
                                desk.setStyle(1);
                            }
                        }),
                        new SymbolSetTool(FurnitureType.BOOKCASE),
                        new SymbolSetTool(FurnitureType.BOOKCASE) {
                            @Override
                            public void apply(ItemBuilder builder) {
                                // A title override marks the drawers variant. The plain BOOKCASE
                                // entry above uses its default title.
                                builder.addTitle(R.string.command_stuff_bookcase_drawers);
                                builder.addSymbol(FurnitureType.BOOKCASE, action);
                            }
                        }.setAction(new Attachable() {

                            @Override
                            public int getSide() {
                                return 1;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // The cast assumes BOOKCASE produces a Bookcase. Any other Shape
                                // throws ClassCastException.
                                final Bookcase bookcase = (Bookcase) item;
                                bookcase.setDrawers(true);
                                // Depth 110 and bottom 0 are set through the Shape methods after
                                // drawers are enabled. Unlike the stairs preset, there is no
                                // invalidate or updateGeometry afterwards.
                                item.setDepth(110);
                                item.setBottom(0);
                            }
                        }),
                        new SymbolSetTool(FurnitureType.TABLE),
                        new SymbolSetTool(FurnitureType.TABLEROUND),
                        new SymbolSetTool(FurnitureType.TABLE_CORNER),
                        new SymbolSetTool(FurnitureType.CHAIR),
                        new SymbolSetTool(FurnitureType.VENTS),
                        new SymbolSetTool(FurnitureType.FIREPLACE),
                        new SymbolSetTool(FurnitureType.RAILING),
                        new SymbolSetTool(FurnitureType.LAMP),
                        new NamedSymbolTool("general.tv"),
                        new NamedSymbolTool("general.ceilingfan"),
                        new NamedSymbolTool("general.aircond"),
                        new NamedSymbolTool("general.radiator"),
                        new NamedSymbolTool("general.rug"),
                        new NamedSymbolTool("general.rugOval"),
                        new SymbolSetTool(FurnitureType.CURTAIN),
                        new SymbolSetTool(FurnitureType.SOFA),
                        new SymbolSetTool(FurnitureType.SOFA).setAction(new Attachable() {

                            @Override
                            public int getSide() {
                                // Side 1 marks the second SOFA entry.
                                return 1;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // This preset sets only the size, 242 and 180, then invalidates.
                                // It does not call updateGeometry.
                                item.setSize(242, 180);
                                item.invalidate();
                            }
                        }),
                        new SymbolSetTool(FurnitureType.BED),
                        new SymbolSetTool(FurnitureType.STOOL),
                        new NamedSymbolTool("general.trashcan"),
                        new SymbolSetTool(FurnitureType.BOX),
                        new NamedSymbolTool("general.triangle"),
                        new NamedSymbolTool("general.cylinder"),
                        new NamedSymbolTool("general.cylinderHor")
                        );
        }
    },
    /**
     * Id 9. The list holds two general.cabinet entries: the second adds a flag and uses a label
     * action instead of a symbol.
     */
    KITCHEN(9, R.string.symbol_category_kitchen, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                        new NamedSymbolTool("general.cabinet"),
                        new NamedSymbolTool("general.cabinet") {
                            @Override
                            public void apply(ItemBuilder builder) {
                                // The flag is added first. Then addLabelAction, not addSymbol,
                                // carries the same key together with the attach action.
                                builder.addFlag("general.cabinet_lower", true);
                                builder.addLabelAction("general.cabinet", action);
                            }
                        }.setAction(new Attachable() {

                            @Override
                            public int getSide() {
                                // Side 1 marks the lower cabinet variant.
                                return 1;
                            }

                            @Override
                            public void attachTo(Shape item) {
                                // Preset values: depth 85, bottom 0, size 90 and 61. invalidate
                                // and updateGeometry run last, after all setters, as in the stairs
                                // preset.
                                item.setDepth(85);
                                item.setBottom(0);
                                item.setSize(90, 61);
                                item.invalidate();
                                item.updateGeometry();
                            }

                        }),
                        new NamedSymbolTool("general.cabinetHalf"),
                        new SymbolSetTool(FurnitureType.STOWE),
                        new NamedSymbolTool("general.owen"),
                        new NamedSymbolTool("general.microwave"),
                        new SymbolSetTool(FurnitureType.FRIDGE),
                        new SymbolSetTool(FurnitureType.SINK),
                        new SymbolSetTool(FurnitureType.SINK_DOUBLE)
                        );
        }
    },
    /**
     * Id 10. Symbol types are mixed with named keys, some of which come from other prefixes, such
     * as electrical_gb.
     */
    BATHROOM(10, R.string.symbol_category_bathroom, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                        new SymbolSetTool(FurnitureType.TUB),
                        new SymbolSetTool(FurnitureType.CORNERTUB),
                        new SymbolSetTool(FurnitureType.TUB_DYNAMIC),
                        new SymbolSetTool(FurnitureType.JACUZZI),
                        new SymbolSetTool(FurnitureType.SHOWER_RECT),
                        new SymbolSetTool(FurnitureType.SHOWER_ARC),
                        new SymbolSetTool(FurnitureType.SHOWER_CORNER),
                        new SymbolSetTool(FurnitureType.TOILET),
                        new SymbolSetTool(FurnitureType.URINAL),
                        new NamedSymbolTool("general.bidet"),
                        new SymbolSetTool(FurnitureType.HANDBASIN),
                        new SymbolSetTool(FurnitureType.LAUNDRY),
                        new NamedSymbolTool("electrical_gb.water_heater"),
                        new NamedSymbolTool("general.drain")
                        );
        }
    },
    /**
     * Id 11. Only named symbols with electrical, electrical_gb and electrical_pl keys, in display
     * order.
     */
    ELECTRICAL(11, R.string.symbol_category_electrical, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                    new NamedSymbolTool("electrical.ceilingLight"),
                    new NamedSymbolTool("electrical.fluorescentLight"),
                    new NamedSymbolTool("electrical.lighting"),
                    new NamedSymbolTool("electrical_gb.walllight"),
                    new NamedSymbolTool("electrical_gb.floodlightpir"),
                    new NamedSymbolTool("electrical_gb.singlesocket"),
                    new NamedSymbolTool("electrical_gb.doublesocket"),
                    new NamedSymbolTool("electrical.singleReceptacle"),
                    new NamedSymbolTool("electrical.doubleReceptacle"),
                    new NamedSymbolTool("electrical.4plexReceptacle"),
                    new NamedSymbolTool("electrical.240vReceptacle"),
                    new NamedSymbolTool("electrical_pl.230V"),
                    new NamedSymbolTool("electrical_pl.3phase"),
                    new NamedSymbolTool("electrical.telephone"),
                    new NamedSymbolTool("electrical_pl.videophone"),
                    new NamedSymbolTool("electrical_pl.alarmpanel"),
                    new NamedSymbolTool("electrical_pl.camera"),
                    new NamedSymbolTool("electrical_pl.ceilingmotionsensor"),
                    new NamedSymbolTool("electrical_pl.motionsensor"),
                    new NamedSymbolTool("electrical.smokeDetector"),
                    new NamedSymbolTool("electrical_gb.smokedetector"),
                    new NamedSymbolTool("electrical.pushButton"),
                    new NamedSymbolTool("electrical.switch"),
                    new NamedSymbolTool("electrical.3waySwitch"),
                    new NamedSymbolTool("electrical_gb.1wayswitch"),
                    new NamedSymbolTool("electrical_gb.pullcordwitch"),
                    new NamedSymbolTool("electrical_gb.2wayswitch"),
                    new NamedSymbolTool("electrical_gb.intermediateswitch")
                    );
        }
    },
    /**
     * Id 12. Only named symbols, each with a fire prefix.
     */
    FIRE(12, R.string.symbol_category_fire_inspection, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            return new ItemArray(
                    new NamedSymbolTool("fire.epwap"),
                    new NamedSymbolTool("fire.ecppqs"),
                    new NamedSymbolTool("fire.ecdco2"),
                    new NamedSymbolTool("fire.epabc"),
                    new NamedSymbolTool("fire.pfa"),
                    new NamedSymbolTool("fire.sns"),
                    new NamedSymbolTool("fire.so"),
                    new NamedSymbolTool("fire.poel2x8w"),
                    new NamedSymbolTool("fire.im2x100w"),
                    new NamedSymbolTool("fire.cie"),
                    new NamedSymbolTool("fire.battery"),
                    new NamedSymbolTool("fire.ao"),
                    new NamedSymbolTool("fire.ph"),
                    new NamedSymbolTool("fire.hp"),
                    new NamedSymbolTool("fire.cfa"),
                    new NamedSymbolTool("fire.cm"),
                    new NamedSymbolTool("fire.fdp60"),
                    new NamedSymbolTool("fire.fab")
                    );
        }
    },
    /**
     * Id 13, expandable. The list length depends on the lock flag: 14 items without it and 17 with
     * it.
     */
    ANNOTATION(13, R.string.symbol_category_annotation, true) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // Items collect in an ArrayList because the conditional block changes the count. The
            // list is turned into an array at the end.
            final List<SymbolItem> symbols = new ArrayList<SymbolItem>();
            // When getLockEnabled is true, three items go at the front: the numbered circle, then
            // the two polygon marking items. All later items are added whatever the state.
            if (state.getLockEnabled()) {
                symbols.add(new SymbolSetTool(FurnitureType.NUMBERED_CIRCLE));
                symbols.add(new SizedItem(null, 0) {

                    @Override
                    public boolean onSelect(PlanController controller) {
                        // The host is disabled before the marking tool is installed and re-enabled
                        // only from onComplete, as with the scribble item in STRUCTURE.
                        commandHost.setEnabled(false);
                        // Apart from icon and title, the boolean passed first is the only
                        // difference between this item and the next, which passes true.
                        controller.setTool(new PolygonMarkingCommand(false, new ScribbleTool.Listener() {

                            @Override
                            public void onComplete() {
                                commandHost.setEnabled(true);
                            }
                        }));
                        return true;
                    }

                    @Override
                    public int getIconRes() {
                        return R.drawable.ic_content_mark;
                    }

                    @Override
                    public int getTitleRes() {
                        return R.string.command_mark_draw;
                    }


                });
                symbols.add(new SizedItem(null, 0) {

                    @Override
                    public boolean onSelect(PlanController controller) {
                        commandHost.setEnabled(false);
                        // Same pattern as the previous item, but with true as the first argument.
                        controller.setTool(new PolygonMarkingCommand(true, new ScribbleTool.Listener() {

                            @Override
                            public void onComplete() {
                                commandHost.setEnabled(true);
                            }
                        }));
                        return true;
                    }

                    @Override
                    public int getIconRes() {
                        return R.drawable.ic_content_erase;
                    }

                    @Override
                    public int getTitleRes() {
                        return R.string.command_mark_erase;
                    }


                });
            }
            // From here on, items are added unconditionally. Three description frames and two
            // dimension tools come first.
            symbols.add(new DescriptionTool(FrameStyle.TRANSPARENT));
            symbols.add(new DescriptionTool(FrameStyle.FRAME));
            symbols.add(new DescriptionTool(FrameStyle.HANDLE));
            symbols.add(new DimensionTool(false));
            symbols.add(new DimensionTool(true));
            symbols.add(new NamedSymbolTool("general.northArrow"));
            // Four line styles for AreaTool. Two more, ARROW and DOUBLE_ARROW, come after the
            // trace item.
            symbols.add(new AreaTool(Style.SOLID));
            symbols.add(new AreaTool(Style.DASHED));
            symbols.add(new AreaTool(Style.DOTTED));
            symbols.add(new AreaTool(Style.DASH_DOT));
            symbols.add(new SizedItem(null, 0) {

                @Override
                public boolean onSelect(PlanController controller) {
                    // As with the other drawing items, the host is re-enabled only when the
                    // TraceCommand listener reports completion.
                    commandHost.setEnabled(false);
                    controller.setTool(new TraceCommand(new ScribbleTool.Listener() {

                        @Override
                        public void onComplete() {
                            commandHost.setEnabled(true);
                        }
                    }));
                    return true;
                }

                @Override
                public int getIconRes() {
                    return R.drawable.ic_content_edit;
                }

                @Override
                public int getTitleRes() {
                    return R.string.command_draw_lines;
                }


            });
            symbols.add(new AreaTool(Style.ARROW));
            symbols.add(new AreaTool(Style.DOUBLE_ARROW));
            symbols.add(new SymbolsTool());
            // The array is sized from the list, so its length matches the item count: 14 or 17.
            return new ItemArray(symbols.toArray(new SymbolItem[symbols.size()]));
        }
    },
    /**
     * Id 14, expandable. Four items are always present, and a fifth depends on getLabelsVisible.
     */
    TOOLS(14, R.string.symbol_category_tools, true) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            final List<SymbolItem> items = new ArrayList<SymbolItem>();
            // None of the TOOLS items disable the host. Each one only installs a new command on
            // the controller.
            items.add(new SizedItem(null, 0) {

                @Override
                public boolean onSelect(PlanController controller) {
                    // A new VerifyTagsCommand is created for each selection.
                    controller.setTool(new VerifyTagsCommand());
                    return true;
                }

                @Override
                public int getIconRes() {
                    return R.drawable.ic_tag_verify;
                }

                @Override
                public int getTitleRes() {
                    return R.string.command_verify_tags;
                }
            });
            items.add(new SizedItem(null, 0) {

                @Override
                public boolean onSelect(PlanController controller) {
                    // FindFarthestCommand shares its icon with the find-by-tag item below. Only
                    // the titles differ.
                    controller.setTool(new FindFarthestCommand());
                    return true;
                }

                @Override
                public int getIconRes() {
                    return R.drawable.ic_search_big;
                }

                @Override
                public int getTitleRes() {
                    return R.string.command_find_farthest;
                }
            });
            items.add(new SizedItem(null, 0) {

                @Override
                public boolean onSelect(PlanController controller) {
                    controller.setTool(new FindByTagCommand(null, true, null));
                    return true;
                }

                @Override
                public int getIconRes() {
                    return R.drawable.ic_search_big;
                }

                @Override
                public int getTitleRes() {
                    return R.string.command_find_bytag;
                }
            });
            items.add(new SizedItem(null, 0) {

                @Override
                public boolean onSelect(PlanController controller) {
                    // This item installs DeleteAllCommand. What that command removes is decided
                    // inside the command, not here.
                    controller.setTool(new DeleteAllCommand());
                    return true;
                }

                @Override
                public int getIconRes() {
                    return R.drawable.ic_delete_sweep_big;
                }

                @Override
                public int getTitleRes() {
                    return R.string.command_stuff_delete_all;
                }
            });
            // getLabelsVisible is filled from hasRtk in StateTracker.update. When it is true, the
            // heatmap radius item is appended as the fifth entry.
            if (state.getLabelsVisible()) {
                items.add(new SizedItem(null, 0) {

                    @Override
                    public boolean onSelect(PlanController controller) {
                        controller.setTool(new HeatmapRadiusCommand());
                        return true;
                    }

                    @Override
                    public int getIconRes() {
                        return R.drawable.ic_adjust;
                    }

                    @Override
                    public int getTitleRes() {
                        return R.string.command_set_heatmap_radius;
                    }
                });
            }
            // The result has 4 items, or 5 when the labels flag is set.
            return new ItemArray(items.toArray(new SymbolItem[items.size()]));
        }
    },
    /**
     * Id 15. This is the only category that returns an existing shared object instead of a new
     * list.
     */
    USERLIB(15, R.string.symbol_category_user, false) {
        @Override
        public ItemList createItems(final StateTracker state, final CommandHost commandHost) {
            // Platform.userSymbols is a shared static. The host from the latest call replaces
            // any earlier one, and the controller itself is returned instead of a new list.
            Platform.userSymbols.setChangeListener(commandHost);
            return Platform.userSymbols;
        }
    };

    /**
     * Ids are not taken from the ordinal. Every constant passes its own id, so reordering the
     * constants leaves stored ids valid.
     */
    private SymbolCategory(int id, int labelRes, boolean expandable) {
        this.id = id;
        this.labelRes = labelRes;
        this.expandable = expandable;
    }

    /**
     * Looks up a category by its id.
     *
     * @return The matching category. Defaults to {@link #STRUCTURE}.
     */
    public static SymbolCategory fromId(int categoryId) {
        // This is a linear scan in declaration order. The ids 0 to 15 are unique, so the first
        // match is the only match.
        for (final SymbolCategory sc : values()) {
            if (sc.id == categoryId) {
                return sc;
            }
        }
        // Any unknown id falls back here. For example, fromId(9) returns KITCHEN, while fromId(16)
        // or fromId(-1) returns STRUCTURE.
        return STRUCTURE;
    }

    /**
     * Implementations may read the state to choose their items and may keep the host in anonymous
     * items that enable or disable it later. USERLIB also registers the host as a change listener.
     */
    public abstract ItemList createItems(StateTracker state, final CommandHost commandHost);
    /**
     * This value is what fromId matches on. It currently equals each constant's ordinal, from 0 to
     * 15.
     */
    public final int id;
    /**
     * String resource used as the category's display label.
     */
    public final int labelRes;
    /**
     * This flag is true only for ANNOTATION and TOOLS, the two categories whose item lists depend
     * on state.
     */
    public final boolean expandable;
}
