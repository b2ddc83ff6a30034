/*
 * One step of the website-map wizard, where the user picks a category from a spinner. The starting
 * position comes from the fragment arguments. onCompleteInput reports the chosen category id, its
 * position and this step's tag to the host activity, which must implement FragmentFinishListener.
 * Any selection is accepted as valid.
 */
package us.fc2.talk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import us.fc2.talk.R;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.view.WebsiteCategoryAdapter;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.WebsiteMapWizardStep;

public class WebsiteMapCategoryFragment extends SherlockFragment implements WebsiteMapWizardStep {
	public static final String TAG_FRAGMENT = "Category";
	public static final String KEY_TAG = "Tag";

	public static final String KEY_CATEGORY = "wscId";
	public static final String KEY_CATEGORY_INDEX = "wscId_index";

	private Spinner mSpinnerCategory;
	private WebsiteCategoryAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.websitemap_wizard_category, null);

		mSpinnerCategory = (Spinner)parent.findViewById(R.id.spinner_category);

		Bundle bundle = getArguments();
		// Defaults to 0, the first entry, when the argument is absent.
		int selectedIndex = bundle.getInt(KEY_CATEGORY_INDEX);
		mAdapter = new WebsiteCategoryAdapter(getActivity(), WebsiteCategoryAdapter.ViewMode.DROPDOWN, selectedIndex);

		// setAdapterで選択位置が先頭に戻るため、アダプタ設定後に選択する
		mSpinnerCategory.setAdapter(mAdapter);
		// setAdapter resets the selection to the first item, so the saved position must be applied
		// afterwards.
		mSpinnerCategory.setSelection(selectedIndex);

		return parent;
	}

	@Override
	public boolean isValidInput() {
		return true;
	}

	@Override
	public void onCompleteInput() {
		int position = mSpinnerCategory.getSelectedItemPosition();
		// Converts the spinner position back into a category through the same adapter that filled
		// the spinner.
		WebsiteCategory category = mAdapter.getCategoryByIndex(position);

		Intent intent = new Intent();
		intent.putExtra(KEY_TAG, TAG_FRAGMENT);
		intent.putExtra(KEY_CATEGORY, category.getId());
		// The position is returned too, so the wizard can restore this selection the next time
		// this step opens.
		intent.putExtra(KEY_CATEGORY_INDEX, position);

		// The cast throws ClassCastException if the host does not implement
		// FragmentFinishListener.
		FragmentFinishListener listener = (FragmentFinishListener)getSherlockActivity();
		listener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
	}

	@Override
	public void onInvalidInput() {
	}
}
