/*
 * A fragment reports an OK or canceled result, together with an Intent, through this callback.
 */
package us.fc2.util;

import android.content.Intent;

public interface FragmentFinishListener {
    public static enum Result {OK, CANCELED}
    void onFragmentFinish(Result result, Intent intent);
}
