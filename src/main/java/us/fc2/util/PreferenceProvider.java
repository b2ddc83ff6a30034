package us.fc2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Reads and writes one SharedPreferences file. Int keys are string resource ids and resolve to
 * the resource text, the same key the preference screens use; String keys are used as they are.
 * Writes use apply(): the in-memory map is shared by every instance in the process, so a value
 * is visible to any reader at once.
 */
public class PreferenceProvider {

    private final Resources mResources;
    private final SharedPreferences mPreferences;

    /**
     * Opens the default preferences file of the application.
     */
    public PreferenceProvider(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Opens the named private preferences file.
     */
    public PreferenceProvider(Context context, String name) {
        this(context, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Wraps the given preferences.
     */
    public PreferenceProvider(Context context, SharedPreferences preferences) {
        mResources = context.getResources();
        mPreferences = preferences;
    }

    private String key(int resId) {
        return mResources.getString(resId);
    }

    /**
     * @return the stored text, or "" when the key is absent.
     */
    public String readString(int key) {
        return readString(key, "");
    }

    public String readString(int key, String defValue) {
        return readString(key(key), defValue);
    }

    public String readString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void writeString(int key, String value) {
        writeString(key(key), value);
    }

    public void writeString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean readBoolean(int key, boolean defValue) {
        return readBoolean(key(key), defValue);
    }

    public boolean readBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void writeBoolean(int key, boolean value) {
        writeBoolean(key(key), value);
    }

    public void writeBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int readInt(int key, int defValue) {
        return readInt(key(key), defValue);
    }

    public int readInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    /**
     * Like readInt, but a value stored with another type (such as the text a preference screen
     * writes) is converted, and one that cannot be converted gives defValue.
     */
    public int safeReadInt(int key, int defValue) {
        String k = key(key);
        try {
            return mPreferences.getInt(k, defValue);
        } catch (ClassCastException e) {
            Object value = mPreferences.getAll().get(k);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException nfe) {
                return defValue;
            }
        }
    }

    public void writeInt(int key, int value) {
        writeInt(key(key), value);
    }

    public void writeInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * @return the stored value, or 0 when the key is absent.
     */
    public long readLong(int key) {
        return readLong(key, 0L);
    }

    public long readLong(int key, long defValue) {
        return mPreferences.getLong(key(key), defValue);
    }

    public void writeLong(int key, long value) {
        mPreferences.edit().putLong(key(key), value).apply();
    }

    /**
     * @return the stored value, or 0 when the key is absent.
     */
    public float readFloat(int key) {
        return readFloat(key, 0f);
    }

    public float readFloat(int key, float defValue) {
        return mPreferences.getFloat(key(key), defValue);
    }

    public void writeFloat(int key, float value) {
        mPreferences.edit().putFloat(key(key), value).apply();
    }

    public boolean contains(int key) {
        return mPreferences.contains(key(key));
    }

    public void clear(int key) {
        clear(key(key));
    }

    public void clear(String key) {
        mPreferences.edit().remove(key).apply();
    }

    /**
     * Removes every key of this file.
     */
    public void clearAll() {
        mPreferences.edit().clear().apply();
    }
}
