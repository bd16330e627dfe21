/*
 * Serialises a model to JSON. buildingsToJson emits one object per level with its rooms, each
 * room's doors, windows and labels, and the level's measurement points. measurementPointsToJson
 * builds those points from the number markers on the level: it parses each marker's stored data
 * string and flattens its measurement entries into detail attributes. It names them through
 * fieldNames, in the order given by the layout for the marker's material and method. A JSON error
 * aborts buildingsToJson with IllegalStateException, while measurementPointsToJson prints the
 * error and returns an object without measurementPoints.
 */
package com.ml.planik.measure;

import com.ml.planik.GeometryUtils;
import com.ml.planik.c.measure.MeasurementPoint;
import com.ml.planik.furniture.NumberMarker;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementJsonExporter {

	/**
	 * Maps the keys used in marker data to the attribute names written into each measurement's
	 * details; a key with no entry gets a null name.
	 */
	private static final Map<String, String> fieldNames = new HashMap<>();

	static {
		fieldNames.put("rh", "percentrh");
		fieldNames.put("cm", "percentcm");
		fieldNames.put("note", "note");
		fieldNames.put("dewTemp", "dewtemperature");
		fieldNames.put("ah", "user_def20");
		fieldNames.put("digit", "digit");
		
		fieldNames.put("value", "user_def2");
		fieldNames.put("unit", "user_def21");
		fieldNames.put("wme", "user_def22");
		fieldNames.put("hcl", "weightperarea");
		fieldNames.put("temp", "temperature");
		fieldNames.put("speed", "distancepertime");
	}

	
	public static JSONArray buildingsToJson(Model model) {
		JSONArray buildings = new JSONArray();
		try {
			for(Level level: model.getLevels()) {
				JSONObject building = new JSONObject();
				building.put("id", level.getId());
				building.put("order", level.getIndex() );
				building.put("name",  level.getLabel() );
				// Heights and lengths are written as 10 times the model value, and the area as
				// 0.0001 times it.
				building.put("height", level.getHeight() * 10);
				building.put("id",  level.getId() );
				
				JSONArray rooms = new JSONArray();
				for(Room room: level.rooms) {
					JSONObject roomObject = new JSONObject();
					roomObject.put("id", room.getId());
					roomObject.put("balcony", room.isBalcony());
					
					roomObject.put("width", room.getMeasures().width() * 10);
					roomObject.put("length", room.getMeasures().height() * 10);
					roomObject.put("height", level.getHeight() * 10);
					roomObject.put("circumference", room.getMeasures().perimeter() * 10);
					roomObject.put("area", room.getMeasures().area() * 0.0001);

					JSONArray doorsArray = new JSONArray();
					JSONArray windowsArray = new JSONArray();
					// Every item on every edge of the room is listed, as a window when its door
					// type says so and as a door otherwise. Its height is top minus bottom.
					for(Wall2 wall : room.edges) {
						for(Door part : wall.getItemIndex().items()) {
							JSONObject door = new JSONObject();
							door.put("width", part.getWidth() * 10);
							door.put("height", (part.getTop() - part.getBottom()) * 10);
							if(part.getDoorType().isWindow) {
								windowsArray.put(door);
							} else {
								doorsArray.put(door);
							}
						}
					}
					roomObject.put("doors", doorsArray);
					roomObject.put("windows", windowsArray);

					JSONArray labels = new JSONArray();
					for(StyledLabel label: room.labels) {
						// Label text is rendered in millimetres for this level.
						labels.put(label.getText(Model.Unit.MM, level));
					}
					roomObject.put("labels", labels);
			
					rooms.put(roomObject);
				}
				building.put("rooms", rooms);
				
				// If measurementPointsToJson failed and returned an object without the key, get
				// throws JSONException, which the catch below turns into IllegalStateException.
				building.put("measurementPoints", measurementPointsToJson(level).get("measurementPoints"));
				
				buildings.put(building);
			}
		} catch (JSONException e) {
			// On a JSON error, the export fails with an unchecked exception instead of returning
			// a partial result.
			throw new IllegalStateException(e);
		}
		return buildings;
	}
	
	public static JSONObject measurementPointsToJson(Level model) {
		JSONObject object = new JSONObject();
		JSONArray points = new JSONArray();
		// Formats in the JVM's default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			for(Shape shape : model.items.getAll()) {
				if(shape instanceof NumberMarker) {
					NumberMarker marker = (NumberMarker) shape;
					JSONObject point = new JSONObject();
					point.put("id", marker.getNumberText());
					JSONArray measurements = new JSONArray();
					// As in the point editor, a marker with no data (placed, but its properties
					// sheet never saved or that save undone) reads as an empty object, and a
					// missing material, method or place as the default the editor shows.
					JSONObject data = GeometryUtils.isBlank(marker.getData()) ? new JSONObject() : new JSONObject(marker.getData());
					String material = data.optString("material", "concrete");
					String otherMaterial = data.optString("materialOther");
					String method = data.optString("method", "rhtemp");
					String place = data.optString("place", "floor");
					double depth = data.optDouble("depth", 0.0d);
					double height = data.optDouble("height", 0.0d);
					JSONArray measurementArray = data.optJSONArray("m");
					if(measurementArray != null) {
						for(int i = 0; i < measurementArray.length(); i++) {
							JSONObject json = measurementArray.getJSONObject(i);
							JSONObject measurement = new JSONObject();
							// The free-text material replaces the material name only when material
							// is "other" and that text is not blank.
							String type = "other".equals(material) && !GeometryUtils.isBlank(otherMaterial) ? otherMaterial : material;
							measurement.put("type", type);
							measurement.put("method", method);
							// get throws if the entry has no sign, which ends the whole loop
							// through the catch below.
							measurement.put("sign", json.get("sign"));
							measurement.put("place", place);
							measurement.put("depth", depth);
							measurement.put("height", height);
							// The date field is read as epoch milliseconds and written as
							// yyyy-MM-dd.
							measurement.put("date", df.format(new Date(json.getLong("date"))));

							JSONArray details = new JSONArray();
							// The layout is looked up by "material-method", for example
							// "concrete-rhtemp" with the defaults. A pair with no layout makes get
							// return null and this loop throw NullPointerException, which the JSON
							// catch does not handle.
							for(String field : MeasurementPoint.layoutsByMaterialMethod.get(material + "-" + method).jsonKeys) {
								JSONObject attr = new JSONObject();
								attr.put("name", fieldNames.get(field));
								// opt yields null for a missing field, and putting null removes
								// the key, so the attribute then carries only its name.
								attr.put("value", json.opt(field));
								details.put(attr);
							}
							// The note is appended after the layout fields for every measurement,
							// whether or not the layout lists it.
							JSONObject attr = new JSONObject();
							attr.put("name", fieldNames.get("note"));
							attr.put("value", json.opt("note"));
							details.put(attr);
							measurement.put("details", details);
							measurements.put(measurement);
						}
					}
					point.put("measurements", measurements);
					points.put(point);
				}
			}
			// The array is attached only after every marker succeeded, so on an error the returned
			// object has no measurementPoints.
			object.put("measurementPoints", points);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
