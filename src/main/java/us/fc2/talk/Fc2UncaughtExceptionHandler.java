/*
 * Decorates the previous default uncaught-exception handler. Each crash is re-wrapped in a
 * throwable that keeps the original as its cause and carries a message with locale and device
 * build details, then it is passed on. It tries to rebuild the same exception class through a
 * public (String, Throwable) constructor so the reported type is kept, and falls back to
 * RuntimeException.
 */
package us.fc2.talk;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class Fc2UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    public Fc2UncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Throwable wrapped;
        Class<?> clazz = ex.getClass();

        try {
            Constructor<?> constructor = clazz.getConstructor(String.class, Throwable.class);
            wrapped = (Throwable) constructor.newInstance(getInfo(ex), ex);
        } catch (Exception e) {
            // Any reflection failure, such as a missing constructor or one that throws, ends up
            // here.
            wrapped = new RuntimeException(getInfo(ex), ex);
        }

        uncaughtExceptionHandler.uncaughtException(thread, wrapped);
    }

    /**
     * Starts with the original message, which becomes the text "null" when the exception has none,
     * followed by tab-indented language, country, fingerprint and model lines.
     */
    protected String getInfo(Throwable ex) {
        return ex.getMessage() + "\n"
                + "\tLanguage : " + Locale.getDefault().getLanguage() + ", "
                + "Country : " + Locale.getDefault().getCountry() + "\n"
                + "\tFINGERPRINT=" + Build.FINGERPRINT + "\n"
                + "\tMODEL=" + Build.MANUFACTURER + " " + Build.MODEL + "("
                + Build.ID + ", " + Build.BOARD + ", " + Build.PRODUCT + ", " + Build.DEVICE + ") by " + Build.BRAND + "\n";
    }
}
