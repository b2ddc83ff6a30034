/*
 * Shows the platform date picker as a dialog fragment, opening on a date given as a Calendar and
 * optionally bounded by minimum and maximum dates. Every newInstanse overload ends in the
 * four-argument one. That one packs year, zero-based month and day, plus any bounds as epoch
 * milliseconds, into the fragment arguments. onCreateDialog unpacks them to build the dialog, with
 * this fragment as its date-set listener, and onDateSet forwards the chosen date to a listener
 * kept in a static field. Because that field is static, the listener from the most recent
 * newInstanse call receives the callback of any instance.
 */
package us.fc2.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

/**
 * 日付選択用ダイアログフラグメント
 */
public class DatePickerDialogFragment extends SherlockDialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH_OF_YEAR = "month";
    private static final String KEY_DAY_OF_MONTH = "day";
    private static final String KEY_MIN_DATE = "min_date";
    private static final String KEY_MAX_DATE = "max_date";
    /**
     * Holds the instance created by the latest newInstanse call and is shared by every instance of
     * the class.
     */
    private static DatePickerDialogFragment sDatePicker;
    /**
     * Set on every newInstanse call, and set to null when an overload without a listener is used,
     * so each call replaces any earlier listener.
     */
    private static OnDateSetListener sListener;

    public static DatePickerDialogFragment newInstanse() {
        // Calendar.getInstance gives the current date and time, so the dialog opens on today.
        Calendar c = Calendar.getInstance();
        return newInstanse(c);
    }

    public static DatePickerDialogFragment newInstanse(Calendar calendar) {
        return newInstanse(calendar, null, null, null);
    }

    public static DatePickerDialogFragment newInstanse(Calendar calendar, OnDateSetListener listener) {
        return newInstanse(calendar, null, null, listener);
    }

    public static DatePickerDialogFragment newInstanse(Calendar calendar, Calendar minDate, Calendar maxDate) {
        return newInstanse(calendar, minDate, maxDate, null);
    }

    public static DatePickerDialogFragment newInstanse(Calendar calendar, Calendar minDate, Calendar maxDate, OnDateSetListener listener) {
        sDatePicker = new DatePickerDialogFragment();
        sListener = listener;
        final int year = calendar.get(Calendar.YEAR);
        final int monthOfYear = calendar.get(Calendar.MONTH);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH_OF_YEAR, monthOfYear);
        args.putInt(KEY_DAY_OF_MONTH, dayOfMonth);
        // A bound is stored only when one is given, and onCreateDialog reads an absent key as no
        // bound.
        if (minDate != null) {
            args.putLong(KEY_MIN_DATE, minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            args.putLong(KEY_MAX_DATE, maxDate.getTimeInMillis());
        }
        sDatePicker.setArguments(args);
        return sDatePicker;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int year = args.getInt(KEY_YEAR);
        final int monthOfYear = args.getInt(KEY_MONTH_OF_YEAR);
        final int dayOfMonth = args.getInt(KEY_DAY_OF_MONTH);
        final DatePickerDialog dlg = new DatePickerDialog(getSherlockActivity(), this, year, monthOfYear, dayOfMonth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Long.MIN_VALUE is returned for a missing key, so a bound is applied only if the
            // factory stored one. getDatePicker, setMinDate and setMaxDate exist only from API
            // level 11, which is why the version check is needed; on older devices the bounds are
            // ignored.
            if (args.getLong(KEY_MIN_DATE, Long.MIN_VALUE)!=Long.MIN_VALUE) {
                dlg.getDatePicker().setMinDate(args.getLong(KEY_MIN_DATE));
            }
            if (args.getLong(KEY_MAX_DATE, Long.MIN_VALUE)!=Long.MIN_VALUE) {
                dlg.getDatePicker().setMaxDate(args.getLong(KEY_MAX_DATE));
            }
        }
        return dlg;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (sListener!=null) {
            sListener.onDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }
}
