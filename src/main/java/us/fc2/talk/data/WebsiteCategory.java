/*
 * Describes one website category: an id, a display name, an icon URL fragment, an enabled flag, a
 * dummy flag, and downloaded bitmaps keyed by IconType. Each IconType pairs two string resources:
 * one builds its download URL from the fragment, and the other builds a local file name from the
 * id. serialize and deserialize carry only the id and the fragment through JSON. The name, the
 * enabled flag, the dummy flag and the bitmaps are not included.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.EnumMap;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.net.Servers;
import us.fc2.talk.R;

public class WebsiteCategory {
    /**
     * The two resource ids of each constant are used as format templates, by getIconUrl and
     * getIconPath respectively.
     */
    public static enum IconType {
        MAP_MARKER  (
                R.string.websitemap_category_mapicon_url,
                R.string.websitemap_category_mapicon),
        MAP_LIST    (
                R.string.websitemap_category_maplisticon_url,
                R.string.websitemap_category_maplisticon),
        SETTING_LIST(
                R.string.websitemap_category_listicon_url,
                R.string.websitemap_category_listicon);
        private int mUrlBase;
        private int mLocalPathBase;

        private IconType(int urlBase, int localpathBase) {
            mUrlBase = urlBase;
            mLocalPathBase = localpathBase;
        }

        public int getUrlId() {
            return mUrlBase;
        }

        public int getLocalPathId() {
            return mLocalPathBase;
        }
    }

    private int mId;
    private String mName;
    private String mIconUrlParts;
    private boolean mEnable;
    private boolean mDummy;

    /**
     * setParams creates this map on first use and empties it on later calls, so bitmaps set under
     * earlier parameters are dropped.
     */
    private EnumMap<IconType, Bitmap> mIconMap = null;

    /**
     * The result has id 0, an empty name and fragment, and is disabled. Because it is not a dummy,
     * isValid reports it invalid until setParams fills it.
     */
    public WebsiteCategory() {
        mDummy = false;
        setParams(0, "", "", false);
    }

    /**
     * A dummy category is enabled with an empty icon fragment, yet isValid accepts it.
     */
    public WebsiteCategory(int id, String name) {
        setParams(id, name, "", true);
        mDummy = true;
    }

    public WebsiteCategory(int id, String name, String iconUrlBase, boolean enable) {
        mDummy = false;
        setParams(id, name, iconUrlBase, enable);
    }

    public void setParams(int id, String name, String iconBase, boolean enable) {
        mId = id;
        mName = name;
        mIconUrlParts = iconBase;
        mEnable = enable;
        if (mIconMap == null) {
            mIconMap = new EnumMap<IconType, Bitmap>(IconType.class);
        } else {
            mIconMap.clear();
        }
    }
    
    public void setIcon(IconType iconType, Bitmap bitmap) {
        mIconMap.put(iconType, bitmap);        
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIconUrlParts() {
        return mIconUrlParts;
    }

    public String getIconUrl(Context context, IconType type) {
        // The fragment is the template's format argument, and the formatted result is then passed
        // to Servers.getApiUrl.
        String partsUrl = context.getString(type.getUrlId(), getIconUrlParts());
        return Servers.getApiUrl(partsUrl);
    }

    /**
     * Get icon path that can be found from Files dir.
     * @param context
     * @param type
     * @return icon file name
     */
    public String getIconPath(Context context, IconType type) {
        // Only the id fills the template, so the local file name does not depend on the icon
        // fragment.
        String fname = context.getString(type.getLocalPathId(), getId());
        return fname;
    }
    
    public Bitmap getIcon(IconType type) {
        return mIconMap.get(type);
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public String serialize() {
        JSONObject obj;
        String json = "";

        try {
            obj = new JSONObject();

            obj.put("wscId", mId);
            obj.put("icon", mIconUrlParts);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads only wscId and icon, and leaves the name, the flags and the bitmaps untouched. If the
     * text does not parse, nothing changes. If a key is missing, fields already read keep their
     * new values; for example, a present wscId with a missing icon updates the id but keeps the
     * old fragment.
     */
    public void deserialize(String json) {
        JSONObject obj;

        try {
            obj = new JSONObject(json);

            mId = obj.getInt("wscId");
            mIconUrlParts = obj.getString("icon");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public boolean isValid() {
        // A non-dummy needs a non-empty name and a non-empty fragment. A null value does not equal
        // "", so a null passes this check.
        if (!mDummy && ("".equals(getName()) || "".equals(getIconUrlParts()))) {
            return false;
        } 
        return true;
    }
}
