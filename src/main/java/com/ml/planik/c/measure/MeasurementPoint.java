/*
 * Backs an item editor for one measurement point, whose state is a JSON object read from the
 * selection's "data" property and written back as a string when the editor closes. The point view
 * collects header fields (material, method, place, depth, height) and lists stored measurements in
 * a table. Adding a measurement or tapping a table row switches to a form. Saving the form copies
 * its values into the "m" array and derives absolute humidity and dew point when both relative
 * humidity and temperature are present. The material and method pick, through two static lookup
 * tables, which methods are offered, which inputs the form shows and which columns the table has.
 */
package com.ml.planik.c.measure;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Model;
import com.ml.planik.measure.HumidityState;
import com.ml.planik.platform.ScriptApi;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one point's JSON and the current view mode between editor callbacks, so each callback
 * changes the mode or data first and then calls applyTitle to rebuild the whole editor for the new
 * state.
 */
public class MeasurementPoint implements ItemVisitor {

    /**
     * Maps a material code to the methods offered for it; each ChoiceCodec pairs a label resource
     * array with an index-aligned array of method codes, which are what end up stored under
     * "method".
     */
    private static final Map<String, ValueCodec.ChoiceCodec> methodsByMaterial = new HashMap<>();
    /**
     * Keyed by material code, a hyphen and method code, as built by currentLayout; each entry
     * fixes the form inputs and the table columns for that combination.
     */
    public final static Map<String, MethodFields> layoutsByMaterialMethod = new HashMap<>();

    static {
        // The label ids and codes are matched by position, so adding a method means inserting into
        // both arrays at the same index.
        methodsByMaterial.put("concrete", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann, R.string.poly_method_aquaboy, R.string.poly_method_rhtemp, R.string.poly_method_other},
                new String[]{"carbid", "gann", "aquaboy", "rhtemp", "other"}));

        methodsByMaterial.put("air", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_rhtemp, R.string.poly_method_other},
                new String[]{"rhtemp", "other"}));

        methodsByMaterial.put("insulation", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_rhtemp, R.string.poly_method_airspeed, R.string.poly_method_other},
                new String[]{"rhtemp", "airspeed", "other"}));

        methodsByMaterial.put("chloride", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_hcl, R.string.poly_method_other},
                new String[]{"hcl", "other"}));

        methodsByMaterial.put("wood", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_bollman, R.string.poly_method_protimeter, R.string.poly_method_other},
                new String[]{"bollman", "protimeter", "other"}));

        methodsByMaterial.put("cementscreed", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("anhydritefloor", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("aeratedconcrete", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("giboblock", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("masonrystone", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("gypsum", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("plaster", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));
        methodsByMaterial.put("linoleum", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_gann},
                new String[]{"gann"}));
        methodsByMaterial.put("marmoleum", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_gann},
                new String[]{"gann"}));
        methodsByMaterial.put("castfloor", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
                new String[]{"carbid", "gann"}));

        // The "other" material offers every method, so each of its codes needs an "other-<method>"
        // entry in layoutsByMaterialMethod below.
        methodsByMaterial.put("other", new ValueCodec.ChoiceCodec(
                new int[]{R.string.poly_method_carbid, R.string.poly_method_gann, R.string.poly_method_aquaboy, R.string.poly_method_rhtemp, R.string.poly_method_airspeed, R.string.poly_method_hcl, R.string.poly_method_bollman, R.string.poly_method_protimeter, R.string.poly_method_other},
                new String[]{"carbid", "gann", "aquaboy", "rhtemp", "airspeed", "hcl", "bollman", "protimeter", "other"}));


        // The key here is "concrete-carbid", the same string currentLayout produces for material
        // "concrete" and method "carbid".
        layoutsByMaterialMethod.put("concrete-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("concrete-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));
        layoutsByMaterialMethod.put("concrete-" + "aquaboy", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));
        // Two inputs but four columns: "ah" and "dewTemp" are never typed in; putValues derives
        // them from rh and temp on save, so they appear only in the table.
        layoutsByMaterialMethod.put("concrete-" + "rhtemp", new MethodFields(
                new String[]{"rh", "temp"},
                new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
                new String[]{"rh", "temp", "ah", "dewTemp"}));
        // The free "other" method stores a bare number plus a user-typed unit text.
        layoutsByMaterialMethod.put("concrete-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));

        layoutsByMaterialMethod.put("air-" + "rhtemp", new MethodFields(
                new String[]{"rh", "temp"},
                new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
                new String[]{"rh", "temp", "ah", "dewTemp"}));
        layoutsByMaterialMethod.put("air-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));

        layoutsByMaterialMethod.put("insulation-" + "rhtemp", new MethodFields(
                new String[]{"rh", "temp"},
                new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
                new String[]{"rh", "temp", "ah", "dewTemp"}));
        layoutsByMaterialMethod.put("insulation-" + "airspeed", new MethodFields(
                new String[]{"speed"},
                new int[]{R.string.poly_airspeed},
                new String[]{"speed"}));
        layoutsByMaterialMethod.put("insulation-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));

        layoutsByMaterialMethod.put("chloride-" + "hcl", new MethodFields(
                new String[]{"hcl"},
                new int[]{R.string.poly_hcl},
                new String[]{"hcl"}));
        layoutsByMaterialMethod.put("chloride-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));

        layoutsByMaterialMethod.put("wood-" + "bollman", new MethodFields(
                new String[]{"wme"},
                new int[]{R.string.poly_wme},
                new String[]{"wme"}));
        layoutsByMaterialMethod.put("wood-" + "protimeter", new MethodFields(
                new String[]{"wme"},
                new int[]{R.string.poly_wme},
                new String[]{"wme"}));
        layoutsByMaterialMethod.put("wood-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));

        layoutsByMaterialMethod.put("cementscreed-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("cementscreed-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("anhydritefloor-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("anhydritefloor-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("aeratedconcrete-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("aeratedconcrete-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("giboblock-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("giboblock-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("masonrystone-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("masonrystone-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("gypsum-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("gypsum-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("plaster-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("plaster-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("linoleum-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("marmoleum-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("castfloor-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("castfloor-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));

        layoutsByMaterialMethod.put("other-" + "carbid", new MethodFields(
                new String[]{"cm"},
                new int[]{R.string.poly_cm},
                new String[]{"cm"}));
        layoutsByMaterialMethod.put("other-" + "gann", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));
        layoutsByMaterialMethod.put("other-" + "aquaboy", new MethodFields(
                new String[]{"digit"},
                new int[]{R.string.poly_digit},
                new String[]{"digit"}));
        layoutsByMaterialMethod.put("other-" + "rhtemp", new MethodFields(
                new String[]{"rh", "temp"},
                new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
                new String[]{"rh", "temp", "ah", "dewTemp"}));
        layoutsByMaterialMethod.put("other-" + "airspeed", new MethodFields(
                new String[]{"speed"},
                new int[]{R.string.poly_airspeed},
                new String[]{"speed"}));
        layoutsByMaterialMethod.put("other-" + "hcl", new MethodFields(
                new String[]{"hcl"},
                new int[]{R.string.poly_hcl},
                new String[]{"hcl"}));
        layoutsByMaterialMethod.put("other-" + "bollman", new MethodFields(
                new String[]{"wme"},
                new int[]{R.string.poly_wme},
                new String[]{"wme"}));
        layoutsByMaterialMethod.put("other-" + "protimeter", new MethodFields(
                new String[]{"wme"},
                new int[]{R.string.poly_wme},
                new String[]{"wme"}));
        // With this entry every method listed for "other" in methodsByMaterial has a layout.
        layoutsByMaterialMethod.put("other-" + "other", new MethodFields(
                new String[]{"value", "unit"},
                new int[]{R.string.poly_value, R.string.poly_unit},
                new String[]{"value", "unit"}));
    }

    private int mode = 0; // 0 - normal, 1 - add, 2 - edit
    /**
     * Keys used are material, materialOther, method, place, depth, height and "m", an array of
     * measurement objects that each carry date, sign, note and the method's value keys.
     */
    private JSONObject data;
    /**
     * Taken from the selection's "n" property and used only in the point view's title.
     */
    private String pointLabel;
    /**
     * Position in the "m" array of the measurement being edited; -1 while adding, which addFields
     * reads as a request for a blank form.
     */
    private int editIndex;

    /**
     * Scans the selection for the "data" property (a JSON string, blank meaning an empty object)
     * and the "n" label; unparsable JSON aborts construction with a RuntimeException.
     */
    MeasurementPoint(ArrayList<? extends Property> selection) {
        for (Property p : selection) {
            if ("data".equals(p.name)) {
                String jsonData = (String) p.value;
                try {
                    data = GeometryUtils.isBlank(jsonData) ? new JSONObject() : new JSONObject(jsonData);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else if ("n".equals(p.name)) {
                pointLabel = (String) p.value;
            }
        }
    }

    /**
     * Rebuilds the editor's items, flags and choices from mode and data; every mode change in this
     * class ends in a call here, so it must not depend on leftover editor state.
     */
    @Override
    public void applyTitle(final ItemEditor editor) {
        List<Property> items = new ArrayList<>();
        List<ItemEditor.Choice> choices = new ArrayList<>();
        switch (mode) {
            case 0:
                editor.setTitle("Measurement point " + pointLabel);
                // The stored measurements; absent and empty are treated alike as a new point.
                JSONArray measurements = data.optJSONArray("m");
                boolean neww = measurements == null || measurements.length() == 0;
                String materialCode = material();
                String materialOtherCode = materialOther();
                // Compares the same stored material as materialCode.
                boolean materialOther = "other".equals(material());
                // A new point shows the material selector, plus the free-text material field once
                // "other" is chosen; a point with measurements and a named other material shows
                // only that text; otherwise the selector alone is shown.
                if (neww) {
                    items.add(createMaterialItem(materialCode, editor));
                    if (materialOther) {
                        items.add(createMaterialOtherItem(materialOtherCode));
                    }
                } else if (materialOther && !GeometryUtils.isBlank(materialOtherCode)) {
                    items.add(createMaterialOtherItem(materialOtherCode));
                } else {
                    items.add(createMaterialItem(materialCode, editor));
                }
                // The method options come from the current material, so a material change must
                // also refresh this item (see applyMethodOptions) or a full rebuild.
                items.add(new Property(ValueType.SELECT_ONE, "method", this.method(), R.string.poly_method, methodsByMaterial.get(materialCode)));
                items.add(new Property(ValueType.SELECT_ONE, "place", this.place(), R.string.poly_place, new ValueCodec.IntPairCodec(R.array.polyPlaceLabels, R.array.polyPlaceValues, null)));
                items.add(new Property(ValueType.LENGTH, "depth", data.optDouble("depth", 0), R.string.poly_depth, new ValueCodec.NullCodec()));
                items.add(new Property(ValueType.LENGTH, "height", data.optDouble("height", 0), R.string.poly_height, new ValueCodec.NullCodec()));
                // The table appears only once at least one measurement exists, since its columns
                // and rows come from the stored array.
                if (!neww) {
                    items.add(new Property(ValueType.TABLE, null, null, 0, createTableItem(measurements, editor)));
                }
                editor.setItems(items);
                // Each header field's flag gets the same value: true while the point has no
                // measurements and false after, keyed by the field names used in saveFields.
                editor.setFlag("material", neww);
                editor.setFlag("materialOther", neww);
                editor.setFlag("method", neww);
                editor.setFlag("place", neww);
                editor.setFlag("depth", neww);
                editor.setFlag("height", neww);
                // The point view's action is "add", which applyProperty turns into add mode.
                choices.add(new ItemEditor.Choice("add", R.string.poly_add, R.drawable.ic_action_content_new_light));
                editor.setStyle(Model.Unit.CM);
                break;
            case 1:
                editor.setTitle("Add measurement");
                // Add and edit share the same form; they differ only in title, the loaded values
                // (editIndex) and the extra delete action.
                addFields(items);
                editor.setItems(items);
                choices.add(new ItemEditor.Choice("save", R.string.poly_save, R.drawable.ic_save_light));
                break;
            case 2:
                editor.setTitle("Edit measurement");
                addFields(items);
                editor.setItems(items);
                // Delete appears only in edit mode, because in add mode nothing has been stored
                // yet.
                choices.add(new ItemEditor.Choice("delete", R.string.command_deleteDim, R.drawable.ic_delete_light));
                choices.add(new ItemEditor.Choice("save", R.string.poly_save, R.drawable.ic_save_light));
                break;
        }
        editor.setChoices(choices);
    }

    /**
     * Renders one stored value for a table cell according to its key; the unit text in each
     * pattern is quoted so DecimalFormat prints it literally.
     */
    private static String formatValue(String key, Object value) {
        DecimalFormat f;
        switch (key) {
            case "rh":
            case "wme":
            case "cm":
                // Quoting the percent sign stops DecimalFormat from multiplying by 100; 45.67
                // under key "rh" becomes "45.7%".
                f = new DecimalFormat("#.#'%'");
                break;
            case "temp":
            case "dewTemp":
                f = new DecimalFormat("#.##'\u00b0C'");
                break;
            case "ah":
                f = new DecimalFormat("#.###'g/m\u00b3'");
                break;
            case "digit":
                // Whole numbers only, so a digit reading of 12.6 is shown as "13".
                f = new DecimalFormat("#");
                break;
            case "value":
                f = new DecimalFormat("#.####");
                break;
            case "speed":
                f = new DecimalFormat("#.#'m/s'");
                break;
            case "hcl":
                f = new DecimalFormat("#.#'\u00b5g/cm\u00b2'");
                break;
            default:
                // Keys without a number pattern, such as "unit", are shown as text, with null as
                // an empty cell.
                return value == null ? "" : value.toString();
        }
        return f.format(value);
    }

    /**
     * Builds the table codec: column labels from the current layout, one row of formatted strings
     * per stored measurement, and a row-click handler that opens that measurement for editing.
     */
    private ValueCodec.TableCodec createTableItem(JSONArray measurements, final ItemEditor editor) {
        final MethodFields layout = currentLayout();
        // Date and sign come first, the layout's columns next, and note last; for "rhtemp" that is
        // 3 + 4 = 7 headers: date, sign, rh, temp, humidity, dew and note.
        int[] headers = new int[3 + layout.labelIds.length];
        headers[0] = R.string.poly_date;
        headers[1] = R.string.poly_sign;
        {
            int i = 2;
            for (int labelId : layout.labelIds) {
                headers[i++] = labelId;
            }
            headers[i++] = R.string.poly_note;
        }
        // Each row is sized 3 + jsonKeys.length, which matches the header count only because
        // labelIds and jsonKeys have equal lengths in every layout.
        String[][] table = new String[measurements.length()][];
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (int idx = 0; idx < measurements.length(); idx++) {
                table[idx] = new String[3 + layout.jsonKeys.length];
                JSONObject row = measurements.getJSONObject(idx);
                // Dates are stored as epoch milliseconds and shown as year-month-day only.
                table[idx][0] = df.format(new Date(row.getLong("date")));
                table[idx][1] = row.optString("sign");
                int i = 2;
                for (String key : layout.jsonKeys) {
                    table[idx][i++] = formatValue(key, row.get(key));
                }
                table[idx][i++] = row.optString("note");
            }
        } catch (JSONException e) {
            // ignore
        }
        // Saves the header fields still in the editor before switching, since applyTitle rebuilds
        // the items from data and would otherwise drop unsaved header changes.
        ScriptApi.IntCallback intCallback = new ScriptApi.IntCallback() {
            @Override
            public void accept(int index) {
                saveFields(editor.getDelegate());
                mode = 2;
                editIndex = index;
                applyTitle(editor);
            }
        };
        return new ValueCodec.TableCodec(headers, table, intCallback);
    }

    /**
     * Dispatches the editor's action choices: "add" opens a blank form, "save" stores the form and
     * returns to the point view, and "delete" removes the edited measurement after confirmation.
     */
    @Override
    public void applyProperty(String property, final ItemEditor editor) {
        if ("add".equals(property)) {
            // The header fields are saved first for the same reason as in the table callback:
            // rebuilding the view discards whatever was typed but not stored.
            saveFields(editor.getDelegate());
            mode = 1;
            editIndex = -1;
            applyTitle(editor);
        } else if ("save".equals(property)) {
            // saveMeasurement reads mode to decide between appending and updating, so it has to
            // run before mode is reset to 0.
            saveMeasurement(editor);
            mode = 0;
            applyTitle(editor);
        } else if ("delete".equals(property)) {
            // In add mode there is nothing to remove, so delete just returns to the point view.
            if (mode == 1) {
                mode = 0;
                applyTitle(editor);
            } else if (mode == 2) {
                // Removal happens only if the user confirms; on cancel the edit form stays open
                // unchanged.
                Platform.textCodec.confirm(R.string.poly_delete_message, R.string.poly_delete_ok, R.string.poly_delete_cancel, new DialogService.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean r) {
                        if (r) {
                            try {
                                JSONArray measurements = data.getJSONArray("m");
                                // Builds a new array that keeps every entry except the one at
                                // editIndex, then replaces "m" with it.
                                JSONArray newMeasurements = new JSONArray();
                                for (int i = 0; i < measurements.length(); i++) {
                                    if (i != editIndex) {
                                        newMeasurements.put(measurements.getJSONObject(i));
                                    }
                                }
                                data.put("m", newMeasurements);
                            } catch (JSONException e) {
                                // ignore and continue
                            }
                            mode = 0;
                            applyTitle(editor);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    /**
     * Closing a measurement form discards its unsaved values and returns to the point view;
     * closing the point view stores the header fields and hands the whole JSON back as the single
     * "data" property, the same property the constructor reads.
     */
    @Override
    public void applyFooter(ItemEditor editor) {
        switch (mode) {
            case 1:
            case 2:
                mode = 0;
                applyTitle(editor);
                break;
            case 0:
                saveFields(editor.getDelegate());
                List<Property> result = new ArrayList<>();
                // Only "data" is returned, so the "n" label is passed back unchanged by this
                // editor.
                result.add(new Property(ValueType.TEXT, "data", data.toString(), 0, new ValueCodec.NullCodec()));
                editor.setSelection(result);
                break;
        }
    }

    /**
     * Defaults to "rhtemp" when no method is stored, so an empty point resolves to the
     * "concrete-rhtemp" layout.
     */
    private String method() {
        return data.optString("method", "rhtemp");
    }


    private String place() {
        return data.optString("place", "floor");
    }

    /**
     * Defaults to "concrete" so a new point has a method list and a layout before anything is
     * chosen.
     */
    private String material() {
        return data.optString("material", "concrete");
    }

    private String materialOther() {
        return data.optString("materialOther", "");
    }

    /**
     * Copies the header fields from the editor's current properties into data by name; other
     * properties, such as the table, are skipped.
     */
    private void saveFields(List<? extends Property> items) {
        try {
            for (Property p : items) {
                if ("material".equals(p.name)) {
                    data.put("material", p.value);
                    continue;
                }
                if ("materialOther".equals(p.name)) {
                    data.put("materialOther", p.value);
                    continue;
                }
                if ("method".equals(p.name)) {
                    data.put("method", p.value);
                    continue;
                }
                if ("place".equals(p.name)) {
                    data.put("place", p.value);
                    continue;
                }
                if ("depth".equals(p.name)) {
                    data.put("depth", p.value);
                    continue;
                }
                if ("height".equals(p.name)) {
                    data.put("height", p.value);
                    continue;
                }
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Stores only the material code, leaving the other header fields to saveFields.
     */
    private void saveMaterial(String material) {
        try {
            data.put("material", material);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Builds the lookup key from the stored material and method; for material "wood" and method
     * "bollman" it is "wood-bollman", whose layout has a single "wme" field.
     */
    private MethodFields currentLayout() {
        return layoutsByMaterialMethod.get(material() + '-' + method());
    }

    /**
     * Swaps the method item's options for the given material without rebuilding the editor or
     * writing to data.
     */
    private void applyMethodOptions(ItemEditor editor, String material) {
        editor.setProperty("method", methodsByMaterial.get(material));
    }

    /**
     * Appends the measurement form: the layout's inputs, then date, sign and note, prefilled from
     * the measurement at editIndex or from an empty object when adding.
     */
    private void addFields(List<Property> items) {
        JSONObject m = null;
        try {
            // -1 means a new measurement; any other value indexes into the stored "m" array.
            if (editIndex != -1) {
                m = data.getJSONArray("m").getJSONObject(editIndex);
            } else {
                m = new JSONObject();
            }
        } catch (JSONException e) {
            // ignore
        }
        MethodFields layout = currentLayout();
        addFieldItems(items, m, layout.fieldNames);
        // A new measurement's date defaults to the current time in epoch milliseconds, the form
        // the table's date column later parses.
        items.add(new Property(ValueType.DATE, "date", m.optLong("date", new Date().getTime()), R.string.poly_date, new ValueCodec.NullCodec()));
        items.add(new Property(ValueType.TEXT, "sign", m.optString("sign"), R.string.poly_sign, new ValueCodec.NullCodec()));
        items.add(new Property(ValueType.TEXT, "note", m.optString("note"), R.string.poly_note, new ValueCodec.NullCodec()));
    }

    /**
     * Creates the material selector; its callback reacts to a pick at once instead of waiting for
     * the form to be saved.
     */
    private Property createMaterialItem(final String material, final ItemEditor editor) {
        return new Property(ValueType.SELECT_ONE, "material", material, R.string.poly_material,
                new ValueCodec.IntPairCodec(R.array.polyMaterialLabels, R.array.polyMaterialValues, new ScriptApi.PairCallback() {
            @Override
            public void accept(String label, String value) {
                // Picking "other" stores the choice and rebuilds the view so the free-text
                // material field appears; any other pick only refreshes the method options.
                if ("other".equals(label) || "other".equals(value)) {
                    saveFields(editor.getDelegate());
                    saveMaterial(label);
                    applyTitle(editor);
                } else {
                    applyMethodOptions(editor, label);
                }
            }
        })
        );
    }

    /**
     * Free-text material name, shown under the same label as the selector.
     */
    private Property createMaterialOtherItem(String materialOtherOld) {
        return new Property(ValueType.TEXT, "materialOther", materialOtherOld, R.string.poly_material, new ValueCodec.NullCodec());
    }

    /**
     * Adds one input per requested field name with the default used when the measurement has no
     * value; each layout's fieldNames must be handled by a case here, since any other name throws.
     */
    private void addFieldItems(List<Property> items, JSONObject m, String... fields) {
        for (String f : fields) {
            switch (f) {
                case "rh":
                    // A new form starts at 20 for relative humidity, with 0.0 and 100.0 passed to
                    // the codec.
                    items.add(new Property(ValueType.NUMBER, "rh", m.optDouble("rh", 20), R.string.poly_rh, new ValueCodec.BoundedDoubleCodec(true, false, "#.#'%'", 0.0, 100.0)));
                    break;
                case "temp":
                    // Temperature also starts at 20, with -100.0 and 373.0 passed to the codec.
                    items.add(new Property(ValueType.NUMBER, "temp", m.optDouble("temp", 20), R.string.poly_temp, new ValueCodec.BoundedDoubleCodec(true, true, "#.#'\u00b0C'", -100.0, 373.0)));
                    break;
                case "cm":
                    items.add(new Property(ValueType.PERCENT, "cm", m.optDouble("cm", 0), R.string.poly_cm, new ValueCodec.DoubleRangeCodec(0.0, 100.0)));
                    break;
                case "value":
                    items.add(new Property(ValueType.NUMBER, "value", m.optDouble("value", 0), R.string.poly_value, new ValueCodec.BoundedDoubleCodec(true, true, "#.###")));
                    break;
                case "unit":
                    items.add(new Property(ValueType.TEXT, "unit", m.optString("unit"), R.string.poly_unit, new ValueCodec.NullCodec()));
                    break;
                case "digit":
                    items.add(new Property(ValueType.NUMBER, "digit", m.optDouble("digit", 0), R.string.poly_digit, new ValueCodec.BoundedDoubleCodec(true, true, "#")));
                    break;
                case "speed":
                    items.add(new Property(ValueType.NUMBER, "speed", m.optDouble("speed", 0), R.string.poly_airspeed, new ValueCodec.BoundedDoubleCodec(true, false, "#.#'m/s'")));
                    break;
                case "hcl":
                    items.add(new Property(ValueType.NUMBER, "hcl", m.optDouble("hcl", 0), R.string.poly_hcl, new ValueCodec.BoundedDoubleCodec(true, false, "#.#'\u00b5g/cm\u00b2'")));
                    break;
                case "wme":
                    items.add(new Property(ValueType.NUMBER, "wme", m.optDouble("wme", 0), R.string.poly_wme, new ValueCodec.BoundedDoubleCodec(true, false, "#.#'%'", 0.0, 100.0)));
                    break;
                default:
                    // Reached only for a field name that no case handles.
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Writes every form property into the measurement under its own name, then adds the derived
     * humidity values when the form had both rh and temp.
     */
    private void putValues(JSONObject measurement, List<? extends Property> items) {
        try {
            // Double.MAX_VALUE marks a value that never appeared in the form, so layouts without
            // rh or temp get no derived keys.
            double rh = Double.MAX_VALUE, temp = Double.MAX_VALUE;
            for (Property i : items) {
                // The date, sign and note items are copied here as well, under the keys the table
                // reads.
                measurement.put(i.name, i.value);
                if ("rh".equals(i.name)) {
                    rh = (Double) i.value;
                } else if ("temp".equals(i.name)) {
                    temp = (Double) i.value;
                }
            }
            // With rh 60.0 and temp 20.0 both set, a HumidityState built from them supplies the
            // values stored as "ah" and "dewTemp".
            if (rh != Double.MAX_VALUE && temp != Double.MAX_VALUE) {
                HumidityState humidityState = new HumidityState(rh, temp);
                measurement.put("ah", humidityState.absoluteHumidity);
                measurement.put("dewTemp", humidityState.dewPoint);
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Stores the form in the "m" array, appending a new object in add mode or updating the one at
     * editIndex in place otherwise, then re-sorts the array by date.
     */
    private void saveMeasurement(final ItemEditor editor) {
        JSONArray measurements = data.optJSONArray("m");
        if (measurements == null) {
            measurements = new JSONArray();
        }
        try {
            JSONObject measurement;
            // The object is picked before values are written so that an edit changes the stored
            // entry directly and needs no re-insert.
            if (mode == 1) {
                measurement = new JSONObject();
            } else {
                measurement = measurements.getJSONObject(editIndex);
            }
            putValues(measurement, editor.getDelegate());
            // Only a new measurement is appended; an edited one is already in the array.
            if (mode == 1) {
                measurements.put(measurement);
            }
            // Sorting is skipped for a single entry; otherwise the objects are copied into a list,
            // sorted and put into a fresh array.
            if (measurements.length() > 1) {
                // sort by date, newest first
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < measurements.length(); i++) {
                    l.add(measurements.getJSONObject(i));
                }
                //noinspection unchecked
                Collections.sort(l, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByDate((JSONObject) o1, (JSONObject) o2);
                    }

                    // Orders by date descending: dates 100 and 200 give 1, putting 200 first; a
                    // missing date counts as 0 and sorts last.
                    public int compareByDate(JSONObject a, JSONObject b) {
                        long as = a.optLong("date", 0);
                        long bs = b.optLong("date", 0);
                        if (as < bs) {
                            return 1;
                        }
                        if (as > bs) {
                            return -1;
                        }
                        return 0;
                    }
                });
                // The sorted order replaces the array, so editIndex values from before the save no
                // longer match; mode is reset to 0 by the caller right after.
                measurements = new JSONArray();
                for (JSONObject item : l) {
                    measurements.put(item);
                }
            }
            // Written back even when no sort happened, which stores the newly created array for a
            // point's first measurement.
            data.put("m", measurements);
        } catch (JSONException e) {
            // ignore and continue
        }

    }

    /**
     * Describes one material and method combination: the inputs the form shows and the columns the
     * table shows.
     */
    public static final class MethodFields {
        /**
         * Names of the editable inputs, each of which must be handled in addFieldItems.
         */
        private final String[] fieldNames;
        /**
         * Keys read from each stored measurement for the table cells, in column order; it may
         * include derived keys that have no input.
         */
        public final String[] jsonKeys;
        /**
         * Column header resources, index-aligned with jsonKeys and of the same length.
         */
        private final int[] labelIds;

        private MethodFields(String[] fieldNames, int[] labelIds, String[] jsonKeys) {
            this.fieldNames = fieldNames;
            this.labelIds = labelIds;
            this.jsonKeys = jsonKeys;
        }
    }
}
