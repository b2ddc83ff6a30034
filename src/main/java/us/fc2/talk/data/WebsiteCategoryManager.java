/*
 * Keeps the website categories in a map keyed by id. The map is filled from local storage when the
 * manager is built, then matched against a server response in setupCategories and written back to
 * storage. For each category and each requested icon type, the icon is either downloaded through
 * Volley and saved to an internal file, or decoded from the saved file. After each icon arrives,
 * isAllIconLoaded checks every valid category. Once all requested icons are present,
 * onIconLoadFinish notifies the listener and stops the request queue. Fc2Talk.account must be
 * usable before construction.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.WebsiteCategory.IconType;
import us.fc2.util.InternalFileManager;
import us.fc2.util.Logger;

public class WebsiteCategoryManager {
	/**
	 * SparseArray keeps its keys sorted, so index-based access through getCategory walks the
	 * categories in ascending id order.
	 */
	private SparseArray<WebsiteCategory> mCategories;
	private int mCategoriesNum;
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	/**
	 * Icon types requested by the last setupCategories call. While it is null, isAllIconLoaded
	 * returns false whenever at least one category is counted.
	 */
	private EnumSet<WebsiteCategory.IconType> mLoadIconSet; 
	/**
	 * Set to true only when a setupCategories run finishes without a JSON error.
	 */
	private boolean mHasCategories;
	
	public interface OnCompleteListener {
		public void onComplete();
	};
	/**
	 * Called from onIconLoadFinish; it may be null, in which case completion is only logged.
	 */
	private OnCompleteListener mListener;
	
	public WebsiteCategoryManager() {
		mCategoriesNum = 0;
		mQueue = null;
		mImageLoader = null;
		mLoadIconSet = null;
		mHasCategories = false;
		mListener = null;
		
		mCategories = new SparseArray<WebsiteCategory>();
		loadCategories();
	}
	
	public void setOnCompleteListener(OnCompleteListener listener) {
		mListener = listener;
	}
	
	public boolean hasCategoriesFromServer() {
		return mHasCategories;
	}
	
	/**
	 * SparseArray returns a negative value when the id is not present.
	 */
	public final int getCategoryIndexById(int categoryId) {
		return mCategories.indexOfKey(categoryId);
	}
	
	public final WebsiteCategory findCategoryById(int categoryId) {
		return mCategories.get(categoryId);
	}
	
	public final WebsiteCategory getCategory(int index) {
		return mCategories.valueAt(index);
	}
	
	/**
	 * Stays 0 after the constructor's load from storage until setupCategories runs. It then equals
	 * the number of stored categories.
	 */
	public final int getCategoryNum() {
		return mCategoriesNum;
	}
	
	public void clearCategories() {
		mCategories.clear();
		mCategoriesNum = 0;		
	}
	
	/**
	 * Reconciles the map with the response's "data" array and starts loading the icon types in
	 * loadIconFlag for each listed category. Icons may finish loading after this method returns.
	 */
	public void setupCategories(Response response, EnumSet<WebsiteCategory.IconType> loadIconFlag) {
		mLoadIconSet = loadIconFlag;

		JSONArray dataArray = response.getJsonArray("data");
		int dataNum = dataArray.length();
		
		// Set before the loop so isAllIconLoaded, which loadIcon can call during the loop, checks
		// up to this many entries. It is replaced by the real map size once stale entries are
		// removed.
		mCategoriesNum = dataNum;
		
		try {
			// Starts as every stored category. Each id found in the response is removed from it,
			// so what is left is the set to delete.
			SparseArray<WebsiteCategory> unusedCategories = mCategories.clone();
			for (int i = 0; i < dataNum; ++i) {
				JSONObject data = dataArray.getJSONObject(i);
				
				int id = data.getInt("wscId");
				String name = data.getString("name");
		 		String url = data.getString("icon");
		 		int disabled = data.getInt("disabled");
		 		
		 		WebsiteCategory category = findCategoryById(id);
		 		boolean needDownloadIcon = false;
		 		
		 		if (category == null) {
		 			category = new WebsiteCategory();
		 			category.setParams(id, name, url, (disabled == 0));
		 			mCategories.put(id, category);
		 			needDownloadIcon = true;
				} else {
					unusedCategories.delete(id);
					// With an unchanged url the stored icon can be reused. Example: if both icon
					// files exist, they are decoded from storage; if one is missing, it is
					// downloaded.
					if (url.equals(category.getIconUrlParts())) {
						category.setParams(id, name, category.getIconUrlParts(), (disabled == 0));
					} else {
						category.setParams(id, name, url, (disabled == 0));
						needDownloadIcon = true;
					}
				}
		 		
		 		Context context = Fc2Talk.account.getContext();
		 		for (IconType type : IconType.values()) {
					if (loadIconFlag.contains(type)) {
						String filename = category.getIconPath(context, type);
						
				 		// needDownloadIcon is never reset inside this loop. Once one type's file
				 		// is missing, every later type in IconType order for this category is
				 		// downloaded too.
				 		if ( !needDownloadIcon && !InternalFileManager.isExist(context, filename)) {
				 			needDownloadIcon = true;
						}
				 		
				 		if (needDownloadIcon) {
				 			downloadStartIcon(category, type);				 			
				 		} else {
				 			loadIcon(category, type);				 			
						}
					}
				}
		 		
		 		// Invalid categories are disabled, and isAllIconLoaded skips them when checking
		 		// for completion.
		 		if ( !category.isValid()) {
		 			category.setEnable(false);
		 		}
			}
			
			/** レスポンスに含まれなかったカテゴリは削除 */
			for (int i = 0; i < unusedCategories.size(); ++i) {
				WebsiteCategory category = unusedCategories.valueAt(i);
				mCategories.delete(category.getId());				
			}
			// From here the count matches the map size, which saveCategories relies on.
			mCategoriesNum = mCategories.size();
			
			saveCategories();
			mHasCategories = true;
			
		} catch (JSONException e) {
			// On a JSON error the loop stops midway: stale categories are kept, nothing is saved
			// and hasCategoriesFromServer stays false, while mCategoriesNum is reset to the stored
			// entry count.
			e.printStackTrace();
			mCategoriesNum = mCategories.size();
		}
	}

	private void loadCategories() {
		/** ローカルストレージから読み込み */
		WebsiteCategory[] categories = Fc2Talk.account.getWebsiteMapCategories();
		for (WebsiteCategory category : categories) {
			mCategories.put(category.getId(), category);
		}
	}
	
	private void saveCategories() {
		// Copies entries 0..mCategoriesNum-1 in ascending id order; this needs mCategoriesNum
		// equal to mCategories.size().
		WebsiteCategory[] categories = new WebsiteCategory[mCategoriesNum];
		for (int i =0; i < mCategoriesNum; ++i) {
			categories[i] = getCategory(i);
		}
		
		/** ローカルストレージに保存 */
		Fc2Talk.account.setWebsiteMapCategories(categories);
	}
	
	private void downloadStartIcon(final WebsiteCategory category, final IconType loadIconType) {

		ImageListener imageListener = new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On error the default drawable is set only in memory and no file is written. A
				// later setupCategories with the same url finds no file and downloads again.
				Bitmap icon = BitmapFactory.decodeResource(Fc2Talk.account.getContext().getResources(), 
						R.drawable.popup_default_thumb_website);
				category.setIcon(loadIconType, icon);
				
				if (isAllIconLoaded()) {
					onIconLoadFinish();
				}
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				Bitmap resBitmap = response.getBitmap();
				// Volley's ImageLoader may first call onResponse with a null bitmap while the
				// request is still pending. Only a non-null bitmap is saved, stored and checked
				// for completion.
				if (resBitmap != null) {					
					saveIcon(category, loadIconType, resBitmap);
					category.setIcon(loadIconType, resBitmap);

					if (isAllIconLoaded()) {
						onIconLoadFinish();
					}
				}
			}
		};
		
		String urlParts = category.getIconUrlParts();
		
		// With no icon url the default icon is set synchronously, and completion is checked as
		// for any other icon.
		if ("".equals(urlParts)) {
			imageListener.onErrorResponse(null);
		} else {
			// onIconLoadFinish stops the queue and nulls mQueue but keeps mImageLoader, so the
			// next download sees a null queue and builds both again.
			if ((mQueue == null) || (mImageLoader == null)) {
				if (mQueue != null) {
					mQueue.stop();
				}
				Context context = Fc2Talk.account.getContext();
				mQueue = Volley.newRequestQueue(context);
				mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
			}
			
			Context context = Fc2Talk.account.getContext();
			
			String url = category.getIconUrl(context, loadIconType);
			// The url is built per icon type by the category. The result comes back through
			// imageListener.
			mImageLoader.get(url, imageListener);
			
		}
	}
	
	private void loadIcon(WebsiteCategory category, IconType loadIconType) {
		Context context = Fc2Talk.account.getContext();
		String filename = category.getIconPath(context, loadIconType);
		
		// A missing file is only logged, and no completion check is made for this icon.
		if ( !InternalFileManager.isExist(context, filename)) {
			Logger.e("File not found. " + filename);
		} else {
			try {
				FileInputStream in = context.openFileInput(filename);
				// If decoding fails, the icon stays null, so isAllIconLoaded keeps returning false
				// for this category.
				category.setIcon(loadIconType, BitmapFactory.decodeStream(in));				
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			if (isAllIconLoaded()) {
				onIconLoadFinish();
			}
		}
	}
	
	private void saveIcon(WebsiteCategory category, IconType saveIconType, Bitmap icon) {
		Context context = Fc2Talk.account.getContext();
		
		String filename = category.getIconPath(context, saveIconType);
		
		try {
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value is ignored for it.
			icon.compress(CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void onIconLoadFinish() {
		Logger.d("All Category icon loaded.");
		
		if (mListener != null) {
			mListener.onComplete();
		}
		
		if (mQueue != null) {
			mQueue.stop();
			mQueue = null;
		}
	}
	
	private boolean isAllIconLoaded() {
		// Both bounds keep the index valid while mCategoriesNum and the map size differ during
		// setupCategories. Example: with 5 categories in the response but 3 in the map so far,
		// only indexes 0..2 are checked.
		for (int i = 0; i < mCategoriesNum && i < mCategories.size(); ++i) {
			WebsiteCategory category = getCategory(i);
			if (mLoadIconSet == null) {
				return false;
			} else if ( !category.isValid()) {
				// 無効なカテゴリは何もしない(アイコン取得しない)
			} else {
				for (IconType type : IconType.values()) {
					if (mLoadIconSet.contains(type) 
						&& (category.getIcon(type) == null)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
