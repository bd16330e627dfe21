/*
 * Builds and applies the property sheets for a project, room, wall, furniture shape, door or
 * level. A static factory creates a command for each kind. Its PropertyBuilder lists the object's
 * current values as typed Property entries, each with a codec, and onPress hands that list to
 * controller.saveSnapshot along with kind, id, header resource and list kind. The edited list
 * comes back through the public constructor as a second command. Its onPress finds the object by
 * kind and id and writes each property back, matching on the property name. The names in each
 * builder must therefore match the names the apply branch checks.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.Filter;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ItemVisitor.ListKind;
import com.ml.planik.c.measure.ValueCodec.DoubleRangeCodec;
import com.ml.planik.c.measure.ValueCodec.DoubleTripleCodec;
import com.ml.planik.c.measure.ValueCodec.NormalizedDoubleCodec;
import com.ml.planik.c.measure.ValueCodec.NullCodec;
import com.ml.planik.c.measure.ValueCodec.RoundedDoubleCodec;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.furniture.NumberMarker;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Two modes. With a builder, apply collects the current values and passes them to saveSnapshot.
 * Without one, apply writes the edited list back to the object of the given kind whose getId()
 * equals id.
 */
public class PropertiesCommand extends DefaultCommand {
	/**
	 * Fills a given list with entries and returns that same list; only the factory methods supply
	 * implementations.
	 */
	private interface PropertyBuilder {
		ArrayList<Property> build(ArrayList<Property> properties);
	}

	private final PropertyBuilder propertyBuilder;
	/**
	 * The edited values for the apply mode; factories pass null here.
	 */
	private final ArrayList<? extends Property> properties;
	private final String kind;
	private final int id;
	/**
	 * Zero for commands made by the public constructor; the factories store the header string
	 * resource here.
	 */
	private final int flags;
	/**
	 * The code of the ListKind, which is MEASUREMENT_POINT only for NumberMarker shapes and
	 * GENERIC otherwise.
	 */
	private final int typeCode;

	private PropertiesCommand(PropertyBuilder propertyBuilder,
			ArrayList<? extends Property> properties, String kind, int id, int flags) {
		this(propertyBuilder, properties, kind, id, flags, ListKind.GENERIC);
	}

	private PropertiesCommand(PropertyBuilder propertyBuilder,
			ArrayList<? extends Property> properties, String kind, int id, int flags, ListKind type) {
		this.propertyBuilder = propertyBuilder;
		this.properties = properties;
		this.kind = kind;
		this.id = id;
		this.flags = flags;
		this.typeCode = type.code;
	}

	public PropertiesCommand(ArrayList<? extends Property> properties,
			String kind, int id) {
		this(null, properties, kind, id, 0);
	}

	public static PropertiesCommand forProject(final Model m, final FeatureManager fm,
			Preferences pref, Unit unit) {

		// This scan finds one shared thickness over the walls of every room that is not a balcony.
		// The first wall sets the value. Any later mismatch sets it to 0, and it then stays 0
		// because every later comparison resets it to 0. For example, walls of 30, 30 and 25 give
		// 30 and then 0.
		double wallThickness = -1;
		boolean noWalls = true;
		for (Level l : m.getLevels()) {
			for (Room r : l.rooms) {
				if (r.isBalcony()) {
					continue;
				}
				for (Wall2 wall : r.edges) {
					if (noWalls) {
						wallThickness = wall.getTime();
						noWalls = false;
					}
					else if (wallThickness != wall.getTime()) {
						wallThickness = 0;
						// Leaves only this room's edge loop; the scan goes on with the next room.
						break;
					}
				}
			}
		}
		if (noWalls) {
			// no exterior walls yet: use the stored default
			wallThickness = pref.getFloat("exteriorWallThickness",
					unit.imperial ? 16.51f : 37);
		}
		// Built once in the factory, outside the builder, so build only adds this same instance.
		final Property exteriorThickness = new Property(ValueType.LENGTH,
				"exteriorThickness", wallThickness,
				R.string.project_settings_wall_thickness, new NormalizedDoubleCodec());
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				properties.add(new Property(ValueType.BOOL, "readonly", m
						.isReadonly(), R.string.project_settings_readonly,
						new NullCodec()));
				properties.add(new Property(ValueType.TEXT, "title", m
						.getTitle(), R.string.project_settings_title,
						new NullCodec()));
				properties.add(exteriorThickness);
				properties.add(new Property(ValueType.LENGTH, "interiorSnap",
						m.getInteriorSnap(),
						R.string.project_settings_wall_thickness_interior,
						new RoundedDoubleCodec()));
				properties.add(new Property(ValueType.BOOL, "hideBack", m
						.getHideBackground(),
						R.string.project_settings_background, new NullCodec()));
				properties.add(new Property(ValueType.COLOR, "wallFill", m
						.getWallFillColor(),
						R.string.project_settings_wallFill_color,
						new NullCodec()));
				// The two heatmap entries appear only when the FeatureManager reports hasRtk.
				if (fm.hasRtk()) {
					properties.add(new Property(ValueType.BOOL, "hideHeatmap", m
							.isHideHeatmap(),
							R.string.project_settings_heatmap, new NullCodec()));
					properties.add(new Property(ValueType.BOOL,
							"hideHeatmapMarker", m.isHideHeatmapMarker(),
							R.string.project_settings_heatmap_marker,
							new NullCodec()));
				}
				return properties;
			}
		}, null, "project", m.getId(),
				R.string.project_settings_header);
	}

	public static PropertiesCommand forRoom(final Room room) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				// A balcony gets only the note entry.
				if (!room.isBalcony()) {
					// Stored as the inverse of the room's ignore-area flag; the apply branch
					// inverts it again.
					properties.add(new Property(ValueType.BOOL, "useArea", !room
							.isIgnoreArea(), R.string.props_room_useArea,
							new NullCodec()));
					properties.add(new Property(ValueType.BOOL, "showCeiling", !room
							.isHideCeiling(), R.string.props_room_ceiling,
							new NullCodec()));
					properties.add(new Property(ValueType.LENGTH, "loweredCeiling", room
							.getLoweredCeiling(), R.string.props_room_ceiling_lowered,
							new DoubleRangeCodec(0, room.getPlan().getHeight() - 5)));
				}
				properties.add(new Property(ValueType.TEXT, "note", room
						.getNote(), R.string.props_note, new NullCodec()));
				return properties;
			}
		}, null, "room", room.getId(), R.string.props_room);
	}

	public static PropertiesCommand forWall(final Wall wall) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				properties.add(new Property(ValueType.LENGTH, "height", wall
						.getHeight(), R.string.props_wall_height,
						new DoubleTripleCodec(0, 950, wall.getOwner().getPlan()
								.getHeight())));
				return properties;
			}
		}, null, "wall", wall.getId(), R.string.props_wall);
	}

	public static PropertiesCommand forFurniture(final Shape s) {
		// Background shapes get no property sheet, so callers must handle a null command.
		if (s.isBackground()) {
			return null;
		}
		final ListKind listKind = s instanceof NumberMarker ? ListKind.MEASUREMENT_POINT : ListKind.GENERIC;
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				// Each of the top and height entries is added only when its range has room to
				// vary.
				if (s.getTopLimit() > s.getLowerBound()) {
					properties.add(new Property(ValueType.LENGTH, "top", s
							.getTop(), R.string.props_symbol_top,
							new DoubleRangeCodec(-1000, 1000)));
				}
				if (s.getHeightMax() > s.getHeightMin()) {
					properties.add(new Property(ValueType.LENGTH, "height", s
							.getTop() - s.getBottom(),
							R.string.props_symbol_height, new DoubleRangeCodec(
									s.getHeightMin(), 950)));
				}
				properties.add(new Property(ValueType.TEXT, "customName", s
						.getCustomName(), R.string.props_customName, new NullCodec()));
				// The shape inserts its own entries here; in apply, any names not recognised there
				// are collected and returned to the shape through collectComponents.
				s.setComponents(properties);
				properties.add(new Property(ValueType.TEXT, "tag", s
						.getTag(), R.string.props_tag, new NullCodec()));
				properties.add(new Property(ValueType.TEXT, "note", s.getNote(),
						R.string.props_note, new NullCodec()));
				return properties;
			}
		}, null, "furniture", s.getId(), R.string.props_symbol, listKind);
	}

	public static PropertiesCommand forDoor(final Door door) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				properties.add(new Property(ValueType.LENGTH, "top", door
						.getTop(), R.string.props_door_top, new DoubleRangeCodec(
						20, 950)));
				properties.add(new Property(ValueType.LENGTH, "height", door
						.getTop()
						- door.getBottom(), R.string.props_door_height,
						new DoubleRangeCodec(20, 950)));
				// Door-specific entries go here, and apply passes every unrecognised name to
				// door.setProperty.
				door.collectProperties(properties);
				properties.add(new Property(ValueType.TEXT, "tag", door
						.getTag(), R.string.props_tag, new NullCodec()));
				properties.add(new Property(ValueType.TEXT, "note", door
						.getNote(), R.string.props_note, new NullCodec()));
				return properties;
			}
		}, null, "door", door.getId(), door.getDoorType().isWindow ? R.string.props_door_window : R.string.props_door);
	}

	public static PropertiesCommand forLevel(final Level level) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<Property> build(ArrayList<Property> properties) {
				properties.add(new Property(ValueType.LENGTH, "height", level
						.getHeight(), R.string.props_level_height, new DoubleRangeCodec(0, 950)));
				properties.add(new Property(ValueType.LENGTH, "ceilingThickness", level
						.getCeilingThickness(),
						R.string.props_level_ceiling_thickness, new DoubleRangeCodec(0, 500)));
				properties.add(new Property(ValueType.LENGTH, "yOffset", level
						.getYOffset(),
						R.string.props_level_yOffset, new DoubleRangeCodec(-10000, 10000)));
				return properties;
			}
		}, null, "level", level.getId(), R.string.props_level);
	}

	/**
	 * Find Room object based on id.
	 * 
	 * @return null if no room was found
	 */
	private Room findRoom(Model m) {
		// Levels are walked in the model's iteration order, and the first room with a matching id
		// is returned.
		for (Level l : m) {
			for (Room r : l.rooms) {
				if (r.getId() == id) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Find Wall object based on id.
	 * 
	 * @return null if no wall was found
	 */
	private Wall findWall(Model m) {
		for (Level l : m) {
			for (Room r : l.rooms) {
				for (Wall w : r.walls) {
					if (w.getId() == id) {
						return w;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Find Door object based on id.
	 * 
	 * @return null if no door was found
	 */
	private Door findDoor(Model m) {
		// The one-element array lets the anonymous filter hand its match back to this method.
		final Door[] result = new Door[1];
		for (Level l : m) {
			new Filter<Door>() {
				@Override
				public boolean matches(Door door) {
					if (door.getId() == id) {
						result[0] = door;
						return true;
					}
					return false;
				}
			}.applyTo(l.itemObserver);
		}
		return result[0];
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_settings;
	}

	@Override
	public boolean onEvent(Tool.Trigger trigger) {
		// True only for commands made by the public constructor, whose flags are 0.
		return flags == 0;
	}

	@Override
	public boolean onPress(PlanController controller, Model m,
			Level level, PlanView view, HitResult[] hits) {
		if (propertyBuilder != null) {
			// The list starts empty with room for five entries and is filled by the builder before
			// it is handed to the controller.
			controller.saveSnapshot(propertyBuilder
					.build(new ArrayList<Property>(5)), kind, id, flags, typeCode);
		}
		else if ("project".equals(kind)) {
			for (final Property property : properties) {
				if ("title".equals(property.name)) {
					// The title value is passed to the model's hashString.
					m.hashString((String) property.value);
				}
				else if ("exteriorThickness".equals(property.name)) {
					final double d = (Double) property.value;
					// A value of 0, which is what the factory shows for mixed wall thicknesses,
					// leaves every wall unchanged.
					if (d > 0) {
						for (final Level l : m.getLevels()) {
							for (final Room r : l.rooms) {
								if (r.isBalcony()){
									continue;
								}
								for (final Wall2 wall : r.edges) {
									wall.setExteriorThickness(d);
								}
							}
						}
						for (final Level l : m.getLevels()) {
							// Run after all walls are updated, so each level's sorted points are
							// reset against the new thickness.
							XmlElement.resetAll(l.sortedPoints.items());
						}
						// Stored under the key that forProject reads when the plan has no walls.
						controller.document.setFloat("exteriorWallThickness",
								(float) ((Double) property.value).doubleValue());
					}
				}
				else if ("interiorSnap".equals(property.name)) {
					m.setInteriorSnap((Double) property.value);
				}
				else if ("hideBack".equals(property.name)) {
					m.setHideBackground((Boolean) property.value);
				}
				else if ("readonly".equals(property.name)) {
					m.setReadonly((Boolean) property.value);
				}
				else if ("hideHeatmap".equals(property.name)) {
					m.setHideHeatmap((Boolean) property.value);
				}
				else if ("hideHeatmapMarker".equals(property.name)) {
					m.setHideHeatmapMarker((Boolean) property.value);
				}
				else if ("wallFill".equals(property.name)) {
					m.setWallFillColor((Integer) property.value);
				}
			}
		}
		else if ("level".equals(kind)) {
			final Level l1 = m.findLevel(id);
			if (l1 != null) {
				for (Property property : properties) {
					if ("height".equals(property.name)) {
						l1.setHeight((Double) property.value);
					}
					else if ("ceilingThickness".equals(property.name)) {
						l1.setCeilingThickness((Double) property.value);
					}
					else if ("yOffset".equals(property.name)) {
						l1.setYOffset((Double) property.value);
					}
				}
				// Room measures are invalidated after all three level values are written, so they
				// are recomputed with the new values.
				for (Room r : l1.rooms) {
					r.invalidateMeasures();
				}
			}
		}
		else if ("room".equals(kind)) {
			final Room room = findRoom(m);
			if (room != null) {
				for (Property property : properties) {
					if ("useArea".equals(property.name)) {
						room.setIgnoreArea(!((Boolean) property.value));
					}
					else if ("note".equals(property.name)) {
						room.hashString((String) property.value);
					}
					else if ("showCeiling".equals(property.name)) {
						room.setHideCeiling(!((Boolean) property.value));
					}
					else if ("loweredCeiling".equals(property.name)) {
						room.setLoweredCeiling((Double) property.value);
					}
				}
			}
		}
		else if ("wall".equals(kind)) {
			final Wall w = findWall(m);
			if (w != null) {
				for (Property property : properties) {
					if ("height".equals(property.name)) {
						w.setHeight((Double) property.value);
					}
				}
			}
		}
		else if ("furniture".equals(kind)) {
			// Every shape on every level with a matching id is updated, and each one is reattached
			// to its own level.
			for (Level l : m) {
				for (Shape s : l.items.getShapes()) {
					if (s.getId() == id) {
						// Collects the entries this branch does not handle, which are those that
						// setComponents inserted.
						List<Property> rest = new ArrayList<Property>(properties
								.size());
						for (Property property : properties) {
							if ("top".equals(property.name)) {
								s.setDepth((Double) property.value);
							}
							else if ("height".equals(property.name)) {
								s.setSymbolHeight((Double) property.value);
							}
							else if ("note".equals(property.name)) {
								s.setNote((String) property.value);
							}
							else if ("tag".equals(property.name)) {
								// The tag is set, and openings are marked dirty, only when the old
								// and new tags differ according to equalsOrBlank.
								if (!GeometryUtils.equalsOrBlank(s.getTag(), (String) property.value)) {
									s.setTag((String) property.value);
									l.openings.markDirty();
								}
							}
							else if ("customName".equals(property.name)) {
								s.setCustomName((String) property.value);
							}
							else {
								rest.add(property);
							}
						}
						if (!rest.isEmpty()) {
							// Skipped when the list is empty, so collectComponents runs only when
							// the shape had entries of its own.
							s.collectComponents(rest, l, controller);
						}
						// The shape is reattached with the PROPERTIES action even when no value
						// changed.
						s.attachTo(l, ToolAction.PROPERTIES);
					}
				}
			}
		}
		else if ("door".equals(kind)) {
			Door door = findDoor(m);
			if (door != null) {
				for (Property property : properties) {
					if ("top".equals(property.name)) {
						final double d = (Double) property.value;
						// The top is stored as the type's default only when setTop returns true.
						if (door.setTop(d)) {
							controller.document.setFloat(door.getDoorType().topKey, (float) d);
						}
					}
					else if ("height".equals(property.name)) {
						double value = (Double) property.value;
						// The new height is compared with top minus bottom, using the top as it
						// stands after the top entry, which the builder lists first. If they
						// differ, the height is saved as the door type's default.
						if (value != (door.getTop() - door.getBottom())) {
							controller.document.setFloat(door.getDoorType().heightKey,
									(float) value);
						}
						// The bottom is derived from the top; for example, a top of 210 and a
						// height of 200 give a bottom of 10.
						door.setBottom(door.getTop()
								- ((Double) property.value).doubleValue());
					}
					else if ("note".equals(property.name)) {
						door.setNote((String) property.value);
					}
					else if ("tag".equals(property.name)) {
						if (!GeometryUtils.equalsOrBlank(door.getTag(), (String) property.value)) {
							door.setTag((String) property.value);
							// Marks the openings of the level passed to onPress, not the level
							// that was searched.
							level.openings.markDirty();
						}
					}
					else {
						door.setProperty(property.name, property.value);
					}
				}
				// After all entries are applied, the door's wall and the plan part from its
				// geometry are marked dirty; the part may be null.
				door.getWall().markDirty();
				PlanPart part = door.getGeometry(m, level).getPart();
				if (part != null) {
					part.markDirty();
				}
			}
		}
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_properties;
	}

}
