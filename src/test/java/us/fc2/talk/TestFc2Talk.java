package us.fc2.talk;

import java.lang.reflect.Field;

/**
 * The application under test (robolectric.properties names it). Robolectric runs every test in
 * one JVM with a new Application; a device starts a new process. So the app's process-wide
 * singletons are cleared first, as a new process has them, and then the app starts as usual.
 */
public class TestFc2Talk extends Fc2Talk {
    private static final String[][] SINGLETONS = {
        {"us.fc2.talk.data.Account", "sAccount"},
        {"us.fc2.talk.data.EmoticonsDatabase", "sSingleton"},
        {"us.fc2.talk.view.EmoticonHelper", "sEmoticonHelper"},
        {"us.fc2.talk.view.EmoticonHelper", "sEmoticonPattern"},
        {"us.fc2.talk.GCMRegistrar", "sPref"},
        {"us.fc2.talk.fragments.ContactsListFragment", "sFragment"},
        {"com.google.android.gms.gcm.GoogleCloudMessaging", "sInstance"},
        {"com.google.android.gms.analytics.GoogleAnalytics", "sInstance"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] s : SINGLETONS) {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            Field flag = SplashLogoActivity.class.getDeclaredField("mForceFinishFlag");
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
