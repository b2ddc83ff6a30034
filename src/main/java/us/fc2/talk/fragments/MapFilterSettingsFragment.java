/*
 * Saves the map filter chosen in two spinners: pressing Save ORs the bits for the selected sex
 * entry and data-type entry into one int and writes it to preferences under pref_key_map_filter.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import us.fc2.talk.R;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

public class MapFilterSettingsFragment extends SherlockFragment implements View.OnClickListener {
	// filter bits for each sex spinner entry
	private static final int [] SEX_ENTRY_VALUES = new int[]{
		0,
		16,
		32,
		64
	};

	// filter bits for each data type spinner entry
	private static final int [] DATA_TYPE_ENTRY_VALUES = new int[] {
		0,
		1,
		2
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i("+ onCreateView(LayoutInflater, ViewGroup, Bundle)");
		final View parent = inflater.inflate(R.layout.map_filter, null);
		parent.findViewById(R.id.btn_save).setOnClickListener(this);
		return parent;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			writeParams();
		}
	}
	
	/**
	 * The two tables use disjoint bits, so OR keeps both choices: sex position 2 (32) with type
	 * position 1 (1) gives 33, logged as 0x21. Each spinner's selected position must be a valid
	 * index into its table.
	 */
	private void writeParams() {
		final View parent = getView();
		if (parent != null) {
			int value = 0;
			
			final Spinner sexSpin = (Spinner)parent.findViewById(R.id.spinner_sex);
			value |= SEX_ENTRY_VALUES[sexSpin.getSelectedItemPosition()];
			final Spinner typeSpin = (Spinner)parent.findViewById(R.id.spinner_user_type);
			value |= DATA_TYPE_ENTRY_VALUES[typeSpin.getSelectedItemPosition()];
			
			new PreferenceProvider(getActivity()).writeInt(R.string.pref_key_map_filter, value);
			Logger.d("  write filter : 0x" + Integer.toHexString(value));
		}
	}
}
