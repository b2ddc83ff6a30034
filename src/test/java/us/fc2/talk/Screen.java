package us.fc2.talk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a person would: lets time pass, reads the screen, follows started screens. */
final class Screen {
    private Screen() {}

    /**
     * Runs the main looper while background work (network, databases) goes on, for ms
     * milliseconds; the looper's clock moves on with the real one, so delayed posts come due.
     */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ms milliseconds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(50);
        }
        return true;
    }

    /** The texts of the views that are shown, one a line. */
    static String text(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The texts shown in a dialog's window, one a line. */
    static String text(android.app.Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The texts of a view and its children, shown or not, one an entry. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first view of the type in the tree under {@code root} (root included), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap at (x, y) on the view: down, and up 50 ms later. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent lift = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(lift);
        down.recycle();
        lift.recycle();
    }

    /** The dialog of the dialog fragment with the tag, or null. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : ((DialogFragment) f).getDialog();
    }

    /** The dialog's positive button; its listener runs from the main looper. */
    static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
    }

    /** The preference with the key, or null while the screen has none. */
    @SuppressWarnings("deprecation")
    static Preference pref(PreferenceActivity screen, int key) {
        return screen.getPreferenceScreen() == null ? null : screen.findPreference(screen.getString(key));
    }

    /** Taps the row of the preference whose key or title is this string, as a finger would. */
    static void clickPreference(PreferenceActivity screen, int keyOrTitle) {
        String s = screen.getString(keyOrTitle);
        ListView rows = screen.getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && (s.equals(((Preference) item).getKey())
                    || s.equals(String.valueOf(((Preference) item).getTitle())))) {
                rows.performItemClick(null, i, adapter.getItemId(i));
                settle(0);
                return;
            }
        }
        throw new AssertionError("no preference " + s);
    }

    /** Types the text into the preference's editor dialog and presses OK. */
    static void editText(PreferenceActivity screen, int key, String text) {
        clickPreference(screen, key);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) pref(screen, key)).getDialog();
        ((EditText) dialog.findViewById(R.id.field_value)).setText(text);
        positive(dialog);
    }

    /** The intent of the activity that {@code from} started last. */
    static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, next);
        return next;
    }

    /** Starts the activity of the intent as the system would (create, start, resume); returns its controller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    static <T extends Activity> T follow(Activity from) {
        return Screen.<T>start(started(from)).get();
    }

    /** Waits until {@code from} has started an activity, starts it and lets it settle; returns its controller. */
    static <T extends Activity> ActivityController<T> open(Activity from) {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10_000));
        ActivityController<T> c = start(started(from));
        settle(0);
        return c;
    }
}
