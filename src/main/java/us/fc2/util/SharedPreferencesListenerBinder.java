/*
 * Keeps one listener registered with one SharedPreferences object no more than once, so bind and
 * unbind can be called at matching lifecycle points.
 */
package us.fc2.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

/**
 * {@link OnSharedPreferenceChangeListener} 登録ヘルパ。
 * bind() unbind() で クラスのスコーピングを厳密にできる。
 */
public class SharedPreferencesListenerBinder {

    private SharedPreferences mPreferences;
    private OnSharedPreferenceChangeListener mListener;
    /**
     * Only ever 0 or 1, because bind acts only at zero and unbind only above zero; a second bind
     * does not register twice, and an unbind without a bind does nothing.
     */
    private int mCount;
    
    public SharedPreferencesListenerBinder(SharedPreferences sp, OnSharedPreferenceChangeListener listener) {
        mPreferences = sp;
        mListener = listener;
        mCount = 0;
    }

    public void bind() {
        if (getBindCount()<=0) {
            mPreferences.registerOnSharedPreferenceChangeListener(mListener);
            mCount++;
        }
    }
    
    public void unbind() {
        if (getBindCount()>0) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(mListener);
            mCount--;
        }
    }
    
    private int getBindCount() {
        return mCount;
    }
    
}
