/*
 * Builds the rows for choosing a website category: a list of the enabled categories from the
 * shared category manager, with an optional synthetic "all" entry first. The constructor takes one
 * snapshot of that list, and every lookup, label array and row view reads from the snapshot by
 * index. The ViewMode decides whether rows show a radio button and whether the "all" entry is
 * added. The selected index shared with getView is set at construction or later through
 * setSelectedIndex or setSelectedId, and it takes effect on the next redraw.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.data.WebsiteCategoryManager;

public class WebsiteCategoryAdapter extends BaseAdapter {
	/**
	 * Snapshot taken in the constructor; categories enabled or disabled later are not seen until a
	 * new adapter is built.
	 */
	private List<WebsiteCategory> mEnableCategories;
	private LayoutInflater mInflater;
	private ViewMode mMode = ViewMode.LIST;
	/**
	 * Position in mEnableCategories whose radio button is checked; -1 or any out-of-range value
	 * leaves every row unchecked.
	 */
	private int mSelectedIndex = 0;
	
	/**
	 * Id given to the synthetic "all" row, and also returned by getItemId for positions with no
	 * category.
	 */
	public static final int WEBSITE_CATEGORY_ID_ALL = -1;

	/**
	 * LIST shows radio buttons without "all", DROPDOWN shows neither, and MAP_LIST shows both.
	 */
	public enum ViewMode {
		LIST(true, false),
		DROPDOWN(false, false),
		MAP_LIST(true, true);
		
		public boolean needRadioButton() {
			return mNeedRadioButton;
		}
		
		public boolean needAll() {
			return mNeedAll;
		}
		
		private boolean mNeedRadioButton;
		private boolean mNeedAll;
		
		private ViewMode(boolean need_radio_button, boolean need_all) {
			mNeedRadioButton = need_radio_button;
			mNeedAll = need_all;
		}
	}
	
	static class ViewHolder {
		TextView titleView;
		ImageView iconView;
		RadioButton radioButton;
	}
	
	public WebsiteCategoryAdapter(Context context, ViewMode mode) {
		this(context, mode, 0);
	}
	
	public WebsiteCategoryAdapter(Context context, ViewMode mode, int selectedIndex) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMode = mode;
		mSelectedIndex = selectedIndex;
		
		mEnableCategories = new ArrayList<WebsiteCategory>();
		
		// The "all" entry goes in before the manager's categories, so in MAP_LIST every real
		// category sits one index later than in the other modes.
		if (mMode.needAll()) {
			mEnableCategories.add(new WebsiteCategory(WEBSITE_CATEGORY_ID_ALL, context.getString(R.string.websitemap_category_all)));
		}
		
		WebsiteCategoryManager manager = Fc2Talk.websiteCategoryManager;
		int num = manager.getCategoryNum();

		// Only enabled categories are kept, in manager order; disabled ones leave no gap, so
		// adapter positions do not match manager indices.
		for (int i = 0; i < num; ++i) {
			WebsiteCategory category = manager.getCategory(i);
			if (category.isEnable()) {
				mEnableCategories.add(category);
			}
		}
	}
	
	/**
	 * Returns null rather than an empty array when there are no rows; callers must handle null.
	 */
	public CharSequence[] getEntryNames() {
		int count = getCount();
		
		CharSequence[] entries = null;
		if (count > 0) {
			entries = new CharSequence[count];
			
			for (int i = 0; i < count; ++i) {
				WebsiteCategory category = mEnableCategories.get(i);
				entries[i] = category.getName();
			}
		}
		
		return entries;
	}

	/**
	 * Ids are turned into strings in the same order as getEntryNames, so index i of both arrays
	 * describes the same row; for example, "all" gives "-1".
	 */
	public CharSequence[] getEntryIds() {
		int count = getCount();
		
		CharSequence[] entries = null;
		if (count > 0) {
			entries = new CharSequence[count];
			
			for (int i = 0; i < count; ++i) {
				WebsiteCategory category = mEnableCategories.get(i);
				entries[i] = Integer.toString(category.getId());
			}
		}
		
		return entries;
	}
	
	/**
	 * Positions at or past the end yield null instead of throwing.
	 */
	public WebsiteCategory getCategoryByIndex(int position) {
		WebsiteCategory category = null;
		
		if (position < getCount()) {
			category = mEnableCategories.get(position);
		}
		
		return category;
	}

	public WebsiteCategory findCategoryById(int id) {
		WebsiteCategory category = null;
		
		// Linear search; on duplicate ids the first match wins.
		Iterator<WebsiteCategory> i = mEnableCategories.iterator();
		
		while (i.hasNext()) {
			category = i.next();
			
			if (category.getId() == id) {
				break;
			}
			// Reset on each mismatch so that a search that finds nothing returns null rather than
			// the last element visited.
			category = null;
		}
		
		return category;
	}

	@Override
	public int getCount() {
		return mEnableCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return getCategoryByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		WebsiteCategory category = getCategoryByIndex(position);

		// An out-of-range position reports -1, the same id as the "all" row.
		return (category != null) ? category.getId() : WEBSITE_CATEGORY_ID_ALL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		
		// Each new row caches its child views in a ViewHolder tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.websitemap_category_list_row, null);
			
			holder = new ViewHolder();
			holder.titleView = (TextView)view.findViewById(android.R.id.title);
			holder.iconView = (ImageView)view.findViewById(android.R.id.icon);
			holder.radioButton = (RadioButton)view.findViewById(R.id.radioButton1);
			// The row's click selects the item, so the radio button only mirrors mSelectedIndex
			// and must not toggle on its own.
			holder.radioButton.setClickable(false);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		// If the position is out of range, the view is returned without being rebound.
		if (getCount() > position) {
			WebsiteCategory category = getCategoryByIndex(position);
			
			holder.titleView.setText(category.getName());

			Bitmap bmp = category.getIcon(WebsiteCategory.IconType.SETTING_LIST);
			if (bmp != null) {
				holder.iconView.setImageBitmap(bmp);
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps titles aligned whether or not a category has an
				// icon.
				holder.iconView.setVisibility(View.INVISIBLE);
			}

			if (mMode.needRadioButton()) {
				holder.radioButton.setChecked(mSelectedIndex == position);
				holder.radioButton.setVisibility(View.VISIBLE);
			} else {
				holder.radioButton.setVisibility(View.GONE);
			}
		}

		return view;
	}
	
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	/**
	 * Falls back to index 0 when the id is absent; for example, with ids [-1, 3, 7], 7 selects
	 * index 2 and 9 selects index 0.
	 */
	public void setSelectedId(int id) {
		int index = 0;
		mSelectedIndex = 0;
		
		for (WebsiteCategory category: mEnableCategories) {
			if (category.getId() == id) {
				mSelectedIndex = index;
				break;
			}
			++index;
		}
	}
}
