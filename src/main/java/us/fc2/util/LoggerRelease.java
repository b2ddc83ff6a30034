/*
 * Mirrors the logging methods of Logger but with empty bodies, so calls sent here log nothing; no
 * method in this class reads LOG_ENABLE or TAG.
 */
package us.fc2.util;

public class LoggerRelease {

    private LoggerRelease(){}

    public static final boolean LOG_ENABLE = true;
    public static final String TAG = "FC2TalkLIb";

    public static final void v(String message) {
    }

    public static final void d(String message) {
    }

    public static final void i(String message) {
    }

    public static final void w(String message) {
    }

    public static final void e(String message) {
    }
    
    public static final void e(String message, Throwable tr) {
    }
}
