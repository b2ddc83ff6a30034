package us.fc2.talk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import us.fc2.talk.R;

/**
 * Dialog preference holding an EditText with a character counter and an optional validator. The OK
 * button is disabled while the validator rejects the text.
 */
public class CountableEditTextPreference extends DialogPreference implements TextWatcher {
	private static final int COLOR_INVALID = Color.RED;
	private static final String DEFAULT_HINT = "";
	private static final int DEFAULT_INPUT_TYPE = EditorInfo.TYPE_CLASS_TEXT;
	private static final String DEFAULT_COUNTER_FORMAT = "%1$s/%2$s"; // %1$s : count of entered characters, %2$s : max of characters
	/**
	 * With this default, both the stored value and any typed text are cut to zero characters
	 * unless a max is given in XML.
	 */
	private static final int DEFAULT_COUNTER_MAX = 0;
	private EditText mValueField;
	private TextView mCounterView;
	private int mColorValid = 0;
	private int mCounterValueMax;
	private Validater mValidater = null;
	// The format to show the number of characters. Users can customize this by using xml. The format must contain %1$s for the entered number of characters and %2$s for the maximum of characters.
	private String mCounterValueFormat;
	private int mInputType;
	private String mHint;


	public interface Validater {
		boolean isValid(Editable s);
		String getErrorMessage(Context context, Editable s);
	}

	public CountableEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read a set of attributes from attrs.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CountableEditTextPreference);

		// Get max of characters
		mCounterValueMax = a.getInt(1, DEFAULT_COUNTER_MAX);

		// Get counter format. If null or empty string is put, set default format.
		mCounterValueFormat = a.getString(2);
		if(mCounterValueFormat == null || mCounterValueFormat.length() == 0) {
			mCounterValueFormat = DEFAULT_COUNTER_FORMAT;
		}

		// A format missing either placeholder falls back to the default, so String.format always
		// receives both values. With the default format, 5 characters typed and a max of 20 show
		// "5/20".
		if(!mCounterValueFormat.contains("%1$s") || !mCounterValueFormat.contains("%2$s")) {
			mCounterValueFormat = DEFAULT_COUNTER_FORMAT;
		}

		// Get inputType
		mInputType = a.getInt(0, DEFAULT_INPUT_TYPE);

		// Get hint
		mHint = a.getString(3);
		if(mHint == null || mHint.length() == 0) {
			mHint = DEFAULT_HINT;
		}

		a.recycle();
	}

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext()
    	                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Set a layout of not-pushed-preference.
        View mPreferenceView = mInflater.inflate(R.layout.preference_child, null);
        // Set a resource id of the widget.
        setLayoutResource(android.R.id.widget_frame);
        return mPreferenceView;
    }

	@Override
	protected View onCreateDialogView() {
		LayoutInflater mInflater = (LayoutInflater) getContext()
		                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mInflater.inflate(R.layout.countable_edit_text, null);

		// Get value field.
		mValueField = (EditText) mView.findViewById(R.id.field_value);
		mValueField.setInputType(mInputType);
		if(mHint != null && mHint.length() > 0) {
			mValueField.setHint(mHint);
		}

		// Get the value already stored in preference.
		final SharedPreferences mSharedPreferences = getSharedPreferences();
		// Without SharedPreferences the field starts empty.
		final String defaultValue = (mSharedPreferences == null)
		                             ? ""
		                             : mSharedPreferences.getString(getKey(), "");
		// Check max characters.
		final String value = (defaultValue.length() > mCounterValueMax) ?
				defaultValue.substring(0, mCounterValueMax) : defaultValue;
		// Put the value in value field.
		mValueField.setText(value);
		// Set position ot the caret to the end of value.
		mValueField.setSelection(mValueField.length());

		// The listener is attached after setText, so filling in the stored value does not run the
		// length or validator check.
		mValueField.addTextChangedListener(this);

		// Get counter.
		mCounterView = (TextView) mView.findViewById(R.id.text_count);

		mCounterView.setText(String.format(mCounterValueFormat, mValueField.length(), mCounterValueMax));


		// The layout's own counter color is captured so it can be restored after the red error
		// state.
		mColorValid = mCounterView.getCurrentTextColor();

		return mView;
	}


	/**
	 * Invoked when a dialog is closed.
	 * If the OK button is pushed, saves the entered value to configured SharedPreference.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult) {
			String value = mValueField.getText().toString();
			if(value == null || value.length() == 0) {
				// Set empty string instead of null.
				value = "";
			}
			// Save preference.
			getEditor().putString(getKey(), value).commit();
		}
	}

	// The text in the EditText is restored by the system, but the counter
	// TextView is not, so the counter is refreshed from the EditText's text.
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		if (getDialog() != null) {
			if(getDialog().findViewById(R.id.field_value)!=null) {
				afterTextChanged(((EditText)getDialog().findViewById(R.id.field_value)).getText());
			}
		}
	}

	public void setValidater(Validater validater) {
		mValidater  = validater;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Does nothing until the dialog and its positive button (android.R.id.button1) exist.
		if (s == null || getDialog() == null || getDialog().findViewById(android.R.id.button1) == null) {
			return;
		}
		if (s.length() > mCounterValueMax) {
			// Deleting from the Editable calls this method again. The second pass finds the length
			// within the max and updates the counter.
			s.delete(mCounterValueMax, s.length());
		}
		// The validator sees the already-trimmed text, and its message replaces the counter while
		// the text is invalid.
		if (mValidater != null && ! mValidater.isValid(s)) {
			mCounterView.setText(mValidater.getErrorMessage(getContext(), s));
			mCounterView.setTextColor(COLOR_INVALID);
			getDialog().findViewById(android.R.id.button1).setEnabled(false);
		} else{
			mCounterView.setText(String.format(mCounterValueFormat, s.length(), mCounterValueMax));
			mCounterView.setTextColor(mColorValid);
			getDialog().findViewById(android.R.id.button1).setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
