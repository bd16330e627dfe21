package com.ml.planik.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baas.tg302.R;
import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.c.measure.ValueCodec;

/**
 * Preference for a length value.
 */
public class LengthPreference extends DialogPreference implements KeypadController.KeypadListener {

	/**
	 * Customizes the value, summary and shortcut icon of the preference.
	 */
	public interface LengthHook {

		/**
		 * Convert persisted value to value to display
		 */
		double toDisplayValue(double value);

		/**
		 * Get the widget layout resource ID or 0.
		 */
		int getWidgetLayoutRes();

		/**
		 * Get icon resource ID to use in shortcut.
		 */
		int getIconRes();

		/**
		 * Whether the shortcut icon is shown for the given value.
		 */
		boolean isIconVisible(double persistedLength);

		/**
		 * Get summary text for persisted value.
		 */
		String formatSummary(double value, Unit unit, Context context);

		/**
		 * Passed to the keypad together with the {@code allowZero} attribute.
		 */
		boolean isEditable();

		/**
		 * User clicked on the shortcut icon.
		 * 
		 * @return {@code true} if the preference should be refreshed.
		 */
		boolean onIconClicked(LengthPreference preference);

		/**
		 * Passed to the keypad configuration.
		 */
		boolean hasExtraRow();

	}

	/**
	 * Gets notified of unit changes and of the keypad of the dialog.
	 */
	public interface LengthDialogListener {

		/**
		 * User selected a new unit.
		 */
		void onUnitSelected(Unit selectedUnit, LengthPreference forPreference);

		/**
		 * Called with the keypad when the dialog is bound and with {@code null} when it closes.
		 */
		void onDialogBound(KeypadController planDialog);
	}

	/**
	 * Default hook that changes nothing.
	 */
	public static class DefaultLengthHook implements LengthHook {
		public DefaultLengthHook() {
			super();
		}

		@Override
		public int getIconRes() {
			return 0;
		}

		@Override
		public boolean isIconVisible(double persistedLength) {
			return false;
		}

		@Override
		public boolean onIconClicked(LengthPreference preference) {
			return false;
		}

		@Override
		public int getWidgetLayoutRes() {
			return 0;
		}

		@Override
		public String formatSummary(double value, Unit unit, Context context) {
			return unit.formatWholeWithUnit(value, true);
		}

		@Override
		public boolean isEditable() {
			return false;
		}

		@Override
		public double toDisplayValue(double value) {
			return value;
		}

		@Override
		public boolean hasExtraRow() {
			return false;
		}
	}

	/**
	 * Chooses the compact formatter for the summary when no hook is set, and is passed on to the
	 * keypad.
	 */
	private boolean compactFormat;

	/** Default length; because this is a float, it is used -1 => null */
	private double defaultLength = -1;

	/** Current preference unit */
	private Unit unit;

	/** Current preference value */
	private double length;

	private Context context;

	/** Button that closed the dialog, used when the dialog is dismissed */
	private int dialogResult;

	/** Read from the {@code allowZero} attribute. */
	private boolean allowZero = false;

	private KeypadController planDialog;

	private LengthHook hook;

	private LengthDialogListener listener;

	private ValueCodec lengthModel;


	public LengthPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public LengthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public LengthPreference(Context context) {
		super(context, null);
		readAttributes(context, null);
	}

	public LengthPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(context, attrs);
	}

	/**
	 * Read all custom attributes. Note the {@code AttributeSet} may be {@code null} to read no attributes.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		// The unit comes from the shared "units" setting and falls back to the CM key when that
		// setting is unset.
		unit = Unit.fromKey(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("units", Unit.CM.key));
		this.context = context;

		// Reset before the loop, so with no attribute set zero stays disallowed.
		allowZero = false;

		if (attrs != null)
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				String name = attrs.getAttributeName(i);
				String value = attrs.getAttributeValue(i);

				// Matched by raw attribute name, and only the literal value "true" turns it on, so
				// a resource reference leaves it false.
				if ("allowZero".equals(name))
					allowZero = "true".equals(value);
			}
	}

	/**
	 * Bind the dialog view so we can fill in the edit box and unit, etc.
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Defaults to negative, so closing by back or an outside touch counts as cancel; onClick
		// overwrites it for real buttons.
		dialogResult = DialogInterface.BUTTON_NEGATIVE;
		planDialog = new KeypadController(context, view, this, false);
		// Zero is allowed either by the attribute or by an editable hook.
		planDialog.configure(unit, compactFormat, allowZero || (hook != null && hook.isEditable()),
				hook != null && hook.hasExtraRow());

		if (listener != null)
			listener.onDialogBound(planDialog);
	}

	@Override
	public double adjustValue(double value) {
		// Stored narrowed to float, matching what persistFloat later saves; the caller still gets
		// the value as passed.
		this.length = (float) value;
		return value;
	}

	@Override
	public double getValue(boolean persistedOnly) {
		// Only persisted-only reads go through the hook's display conversion.
		if (persistedOnly && hook != null)
			return hook.toDisplayValue(length);

		return length;
	}

	@Override
	public void onBluetooth() {
		// nothing to do
	}

	@Override
	public void onCancel() {
		// nothing to do
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// remember which button was clicked, onDismiss needs it
		dialogResult = which;
		super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Saved as float, so precision beyond float is lost.
			persistFloat((float) length);
			notifyChanged();
		}
		if (listener != null)
			listener.onDialogBound(null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
			// The keypad gets the ok key before validation, since the check below reads length.
			planDialog.onKey("ok");
			if (lengthModel != null) {
				ValueCodec.DecodeResult result = lengthModel.validate(Double.valueOf(length));
				// length takes the model's returned value even when it is not valid.
				length = (Double) result.value;
				// An invalid value closes the dialog as negative, so onDialogClosed persists
				// nothing and the listener is still told the dialog closed.
				if (!result.valid) {
					// model does not accept this value
					super.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		}

		super.onDismiss(dialog);

		if (listener != null)
			listener.onDialogBound(null);
	}

	/**
	 * Read value from the XML. This is called only when reading defaults.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// -1 stands for "no default", matching defaultLength.
		return a.getFloat(index, -1);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// defaultValue is the Float from onGetDefaultValue; when restoring, the stored value is
		// read later in getSummary.
		if (!restoreValue)
			defaultLength = ((Float) defaultValue).floatValue();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (hook != null && hook.getWidgetLayoutRes() != 0) {
			// The hook's widget layout must contain this image view.
			final ImageView icon = (ImageView) view.findViewById(R.id.iconPreferenceImage);

			if (hook.isIconVisible(length)) {
				icon.setImageResource(hook.getIconRes());
				icon.setVisibility(View.VISIBLE);
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The preference is refreshed only when the hook asks for it.
						if (hook.onIconClicked(LengthPreference.this))
							notifyChanged();
					}
				});
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		// will get default value if needed
		if (isPersistent())
			length = getPersistedFloat((float) defaultLength);

		String summary;
		if (hook == null)
			summary = compactFormat ? unit.formatWithUnit(length, true) : unit.formatWholeWithUnit(length, true);
		else
			summary = hook.formatSummary(length, unit, context);

		return summary;
	}

	/**
	 * Set callbacks to customize widget.
	 */
	public void setHook(LengthHook hook) {
		this.hook = hook;
		// A null hook or a 0 layout leaves the current widget layout in place.
		int res = hook == null ? 0 : hook.getWidgetLayoutRes();
		if (0 != res)
			setWidgetLayoutResource(res);
	}

	/**
	 * Set change listener to update other widgets when the unit is changed.
	 */
	public void setListener(LengthDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Change unit of the preference and notify the listener if requested.
	 */
	@Override
	public void setUnit(Unit defaultUnit, boolean auto) {
		unit = defaultUnit;
		// Redraws the summary in the new unit.
		notifyChanged();
		// Only an automatic change is reported to the listener.
		if (listener != null && auto)
			listener.onUnitSelected(unit, this);
	}

	/**
	 * Set value model to check validity before closing the dialog.
	 */
	public void setLengthModel(ValueCodec lengthModel) {
		this.lengthModel = lengthModel;
		// describe() must return a LengthHook, or this cast throws.
		setHook(lengthModel != null ? (LengthHook) lengthModel.describe() : null);
	}

	public void setCompactFormat(boolean compactFormat) {
		this.compactFormat = compactFormat;
	}

}
