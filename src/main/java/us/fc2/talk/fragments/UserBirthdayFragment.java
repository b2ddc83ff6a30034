/*
 * Wizard step where the user picks a birthday and chooses privacy settings for the birthday and
 * the age. The chosen date is kept in mCalendar. It is seeded from the account's birthday the
 * first time the view is built, or set by restoreValues, and the date button shows it in the long
 * date format. The date picker is bounded by a static range, and isValid checks the same range,
 * with onInvalid showing an age-limit toast. getValues writes the date and both privacy choices
 * under the keys bDay, bDayDisp and ageDisp, the same keys restoreValues reads back.
 */
package us.fc2.talk.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;
import us.fc2.talk.data.Account;
import us.fc2.util.DatePickerDialogFragment;

public class UserBirthdayFragment extends AbsWizardFragment implements View.OnClickListener {
	public static final int AGE_LIMIT = 0;
	// アクションをセットするViewのId
	private static final int[] sActionIds = {
		R.id.btn_date_pick
	};
	public static final String TAG_FRAGMENT = "UserBirthdayFragment";
	public static final String EXTRA_BIRTHDAY = "birthday";

	private Spinner mSpinnerBirthdayDisp;
	private Spinner mSpinnerAgeDisp;
	/**
	 * Privacy values from restoreValues. The next onCreateView uses them once to select the
	 * spinners and then clears them, and null means the account's values are used instead.
	 */
	private String mBirthdayDispValue;
	private String mAgeDispValue;
	private Calendar mCalendar;
	/**
	 * Earliest allowed birthday: midnight of today's date 130 years back, plus one day. It is
	 * computed once, when the class is loaded.
	 */
	private static Calendar mCalendarMin = Calendar.getInstance();
	/**
	 * Latest allowed birthday: midnight yesterday, also fixed when the class is loaded.
	 */
	private static Calendar mCalendarMax;
	static {
		clearTime(mCalendarMin);
		mCalendarMin.add(Calendar.YEAR, -130); // 130才以下
		mCalendarMin.add(Calendar.DAY_OF_MONTH, 1); // 130才の誕生日以降

		mCalendarMax = Calendar.getInstance();
		clearTime(mCalendarMax);
		mCalendarMax.add(Calendar.DAY_OF_MONTH, -1); // 昨日以前
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, 
			final ViewGroup container, final Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wizard_user_birthday, null);
		for (int id : sActionIds) {
			parent.findViewById(id).setOnClickListener(this);
		}
		mSpinnerBirthdayDisp = (Spinner) parent.findViewById(R.id.spinner_birthday_privacy);
		mSpinnerAgeDisp = (Spinner) parent.findViewById(R.id.spinner_age_privacy);

		// Only the first view creation seeds the date, so a date picked or restored earlier
		// survives when the view is rebuilt.
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
			Calendar t = Fc2Talk.account.getBirthday();
			if (t != null) {
				mCalendar = t;
			}
			clearTime(mCalendar);
		}

		String disp = mBirthdayDispValue;
		if (disp == null) {
			disp = Fc2Talk.account.getBirthdayDisp();
		}
		// Selects the index whose Privacies entry equals the value; with no match the spinner
		// keeps its default selection.
		for (int i = 0; i < WizardActivity.Privacies.length; i++) {
			if (WizardActivity.Privacies[i].equals(disp)) {
				mSpinnerBirthdayDisp.setSelection(i);
			}
		}
		mBirthdayDispValue = null;

		disp = mAgeDispValue;
		if (disp == null) {
			disp = Fc2Talk.account.getAgeDisp();
		}
		for (int i = 0; i < WizardActivity.Privacies.length; i++) {
			if (WizardActivity.Privacies[i].equals(disp)) {
				mSpinnerAgeDisp.setSelection(i);
			}
		}
		mAgeDispValue = null;

		return parent;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView() is null inside onCreateView, so the label is drawn here, once the view exists.
		showButtonLabel(mCalendar.getTime());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_date_pick) {
			showDatePickDialog();
		}
	}

	@Override
	public boolean isValid() {
		// Both bounds are inclusive. For example, if today is the 10th, a birthday on the 10th is
		// after the maximum and is rejected, while the 9th passes.
		return ((mCalendarMin.before(mCalendar) || mCalendarMin.equals(mCalendar))
				&& (mCalendarMax.after(mCalendar) || mCalendarMax.equals(mCalendar)));
	}

	@Override
	public void onInvalid() {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.error_age_limit, Toast.LENGTH_SHORT).show();
		}
	}

	private void showDatePickDialog() {
		DatePickerDialogFragment picker = DatePickerDialogFragment.newInstanse(
				mCalendar,
				mCalendarMin,
				mCalendarMax, 
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day change, so mCalendar keeps whatever time of day it
				// already had.
				mCalendar.set(year, monthOfYear, dayOfMonth);
				showButtonLabel(mCalendar.getTime());
			}
		});
		picker.show(getFragmentManager(), "");
	}

	private void showButtonLabel(Date date) {
		// Does nothing before the view exists, for instance when restoreValues runs before
		// onCreateView.
		View parent = getView();
		if (parent != null) {
			DateFormat format = android.text.format.DateFormat.getLongDateFormat(getActivity());
			String text = format.format(date);
			Button pick = (Button) parent.findViewById(R.id.btn_date_pick);
			pick.setText(text);
		}
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> map = new HashMap<String, String>();
		// Spinner positions index WizardActivity.Privacies directly, so both spinners must list
		// their entries in that array's order.
		map.put("bDay", Account.BIRTHDAY_FORMAT.format(mCalendar.getTime()));
		int pos = mSpinnerBirthdayDisp.getSelectedItemPosition();
		map.put("bDayDisp", WizardActivity.Privacies[pos]);
		pos = mSpinnerAgeDisp.getSelectedItemPosition();
		map.put("ageDisp", WizardActivity.Privacies[pos]);
		return map;
	}

	/**
	 * HOUR_OF_DAY is set to 0 and the smaller fields are cleared, which leaves the date at
	 * midnight.
	 */
	private static void clearTime(Calendar time) {
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.clear(Calendar.MINUTE);
		time.clear(Calendar.SECOND);
		time.clear(Calendar.MILLISECOND);
	}

	@Override
	public boolean isEnabled(WizardActivity activity) {
		// This step is always part of the wizard.
		return true;
	}

	@Override
	public void restoreValues(Bundle params) {
		try {
			// mCalendar is replaced before parsing, so a failed parse leaves it at the current
			// moment and skips the label update.
			mCalendar = Calendar.getInstance();
			mCalendar.setTime(Account.BIRTHDAY_FORMAT.parse(params.getString("bDay")));
			showButtonLabel(mCalendar.getTime());
		} catch (ParseException e) {
			// ignore
		}
		// These stay stored until the next onCreateView applies them to the spinners.
		mBirthdayDispValue = params.getString("bDayDisp");
		mAgeDispValue = params.getString("ageDisp");
	}
}
