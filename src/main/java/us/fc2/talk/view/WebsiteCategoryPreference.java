/*
 * Provides a list preference whose collapsed row and dialog both use the category row layout. When
 * the dialog opens, a fresh LIST-mode WebsiteCategoryAdapter supplies the dialog rows, the entry
 * names and the entry values, and the current summary text picks the checked row. The icon given
 * through the setters is stored and drawn on the next bind.
 */
package us.fc2.talk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import us.fc2.talk.R;

public class WebsiteCategoryPreference extends ListPreference {
	private WebsiteCategoryAdapter mAdapter = null;
	private Drawable mIconDrawable = null;
	
	public WebsiteCategoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconDrawable(Drawable icon) {
		mIconDrawable = icon;
		// notifyChanged makes the preference rebind, so the new icon appears without waiting for
		// another refresh.
		notifyChanged();
	}

	public void setIconBitmap(Bitmap icon) {
		// Wrapping with the context's resources lets the drawable scale for the screen density.
		BitmapDrawable bmd = new BitmapDrawable(getContext().getResources(), icon);
		mIconDrawable = bmd;
		notifyChanged();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reuses the adapter's row layout, so the collapsed preference looks like one of the
		// dialog's rows.
		View layout = inflater.inflate(R.layout.websitemap_category_list_row, null);
		return layout;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView touzi = (TextView)view.findViewById(android.R.id.title);
		
		CharSequence summary = getSummary();
		if (summary != null) {
			// The summary, not the preference title, fills the title view; with no summary the
			// layout's own text stays.
			touzi.setText(summary);
		}
		
		ImageView imageView = (ImageView)view.findViewById(android.R.id.icon);
		if (mIconDrawable != null) {
			imageView.setImageDrawable(mIconDrawable);
			imageView.setVisibility(View.VISIBLE);
		}
		
		// The shared row layout includes a radio button, which is hidden on the collapsed
		// preference.
		View rb = view.findViewById(R.id.radioButton1);
		rb.setVisibility(View.GONE);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A new adapter for every dialog picks up changes in which categories are enabled since
		// the last opening.
		mAdapter = new WebsiteCategoryAdapter(getContext(), WebsiteCategoryAdapter.ViewMode.LIST);

		builder.setAdapter(mAdapter, this);
		
		// Entries and values are set before calling super, because ListPreference will not build
		// its dialog without them.
		setEntries(mAdapter.getEntryNames());
		setEntryValues(mAdapter.getEntryIds());
		
		// The checked row is found by comparing the summary with the category names, so the
		// summary must hold the selected category's name.
		mAdapter.setSelectedIndex(findIndex(getSummary()));
		
		super.onPrepareDialogBuilder(builder);
	}
	
	private int findIndex(CharSequence summary) {
		CharSequence[] entries = mAdapter.getEntryNames();
		int index = 0;
		
		// -1 means no match, which leaves every radio button unchecked.
		if (summary == null || entries == null) return -1; 
		
		for (CharSequence entry: entries) {
			if (entry.equals(summary)) return index;
			++index;
		}
		
		return -1;
	}
}
