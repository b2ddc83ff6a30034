/*
 * Writes to the Android log with a tag naming the calling source file and line, and can show debug
 * toasts. The public LOG_ENABLE flag switches all of this on or off at run time.
 */
package us.fc2.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Logger {

    public static boolean LOG_ENABLE = true;
    
    private Logger(){}

    public static final void v(String message) {
        if (LOG_ENABLE) {
            // A null message is logged as the text NULL!.
            Log.v(getTag(), message==null? "NULL!":message );
        }
    }

    public static final void d(String message) {
        if (LOG_ENABLE) {
            Log.d(getTag(), message==null? "NULL!":message );
        }
    }

    public static final void i(String message) {
        if (LOG_ENABLE) {
            Log.i(getTag(), message==null? "NULL!":message );
        }
    }

    public static final void w(String message) {
        if (LOG_ENABLE) {
            Log.w(getTag(), message==null? "NULL!":message );
        }
    }

    public static final void e(String message) {
        if (LOG_ENABLE) {
            Log.e(getTag(), message==null? "NULL!":message );
        }
    }
    
    public static final void e(String message, Throwable tr) {
        if (LOG_ENABLE) {
            Log.e(getTag(), message==null? "NULL!":message, tr );
        }
    }

    private static final String getTag() {
        final StackTraceElement ste = new Throwable().getStackTrace()[2];
        return ste.getFileName() + " : " + ste.getLineNumber();
    }
    
    public static final void toast(Context oontext, String message) {
        if (LOG_ENABLE) {
            Toast.makeText(oontext, message, Toast.LENGTH_LONG).show();
        }
    }

}
