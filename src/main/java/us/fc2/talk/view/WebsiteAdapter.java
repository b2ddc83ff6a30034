/*
 * Lists websites shown on a map, backed by a list passed in at construction or created empty.
 * getView reuses a convert view through a ViewHolder. It fills the icon and category name from the
 * category that Fc2Talk.websiteCategoryManager finds by the site's category id, plus the title,
 * owner name and relative update time. addWebsite appends without calling notifyDataSetChanged.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc2.util.shortTime.ShortTimeAgo;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.data.WebsiteOnMap;

public class WebsiteAdapter extends BaseAdapter {
	private Context mContext;
	private List<WebsiteOnMap> mWebsiteList;
	private LayoutInflater mInflator;

	public WebsiteAdapter(Context context) {
		this(context, new ArrayList<WebsiteOnMap>());
	}
	/**
	 * The list is kept by reference, so changes made to it elsewhere also appear in this adapter.
	 */
	public WebsiteAdapter(Context context, List<WebsiteOnMap> websiteList) {
		this.mContext = context;
		this.mWebsiteList = websiteList;
		mInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addWebsite(WebsiteOnMap contact) {
		this.mWebsiteList.add(contact);
	}
	public WebsiteOnMap getWebsite(int location) {
		// An out-of-range position throws from List.get rather than returning null.
		return (mWebsiteList == null) ? null : this.mWebsiteList.get(location);
	}
	
	@Override
	public int getCount() {
		// Returns -1 only when the list is null. Otherwise it returns the list's current size.
		return (mWebsiteList == null) ? -1 : this.mWebsiteList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getWebsite(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View holder, ViewGroup parent) {
		ViewHolder h;
		View v = holder;
		if (v == null) {
			// Reuses the website dialog layout and hides its header_dummy view so it fits as a
			// list row.
			v = mInflator.inflate(R.layout.website_data_dialog, null);
			v.setFocusable(false);
			h = new ViewHolder();
			h.titleView = (TextView)v.findViewById(R.id.text_website_name);
			h.ownerNameView = (TextView)v.findViewById(R.id.text_owner_name);
			h.categoryNameView = (TextView)v.findViewById(R.id.text_category);
			h.checkInTextView = (TextView)v.findViewById(R.id.text_last_check_in);
			h.checkInIconView = (ImageView)v.findViewById(R.id.image_clock);
			h.iconView = (ImageView)v.findViewById(R.id.image_website_icon);
			v.findViewById(R.id.header_dummy).setVisibility(View.GONE);
			v.setTag(h);
		} else {
			h = (ViewHolder)v.getTag();
		}
		final WebsiteOnMap site = getWebsite(position);
		// The category is looked up again on every bind. Its icon and name both come from this
		// lookup.
		final WebsiteCategory category = Fc2Talk.websiteCategoryManager.findCategoryById(site.getCategoryId());
		h.iconView.setImageBitmap(category.getIcon(WebsiteCategory.IconType.MAP_LIST));
		h.titleView.setText(site.getTitle());
		h.ownerNameView.setText(site.getOwnerName());
		h.categoryNameView.setText(category.getName());
		final long checkIn = site.getSettingUpdateTime();
		// An update time of 0 hides both the text and the clock icon. Otherwise both are made
		// visible again, so a recycled row never keeps them hidden.
		if (checkIn == 0L) {
			h.checkInTextView.setVisibility(View.GONE);
			h.checkInIconView.setVisibility(View.GONE);
		} else {
			final String checkInText = ShortTimeAgo.getShortTime(mContext, checkIn);
			h.checkInTextView.setText(checkInText);
			h.checkInTextView.setVisibility(View.VISIBLE);
			h.checkInIconView.setVisibility(View.VISIBLE);
		}
		return v;
	}
	
	/**
	 * Holds the child views found once in getView, so each rebind skips findViewById.
	 */
	class ViewHolder {
		TextView titleView;
		TextView ownerNameView;
		TextView categoryNameView;
		TextView checkInTextView;
		ImageView checkInIconView;
		ImageView iconView;
	}

}
