package us.fc2.util;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Works around the weak default seeding of the OpenSSL random generator on Android 4.1 to 4.3
 * (API 16 to 18) by seeding it from /dev/urandom. Other versions need nothing, so apply does
 * nothing there.
 */
public final class PrngFixes {

    private static final int SEED_LENGTH = 1024;

    private PrngFixes() {
    }

    /**
     * Seeds the OpenSSL generator on API 16 to 18. Failures are only logged.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
            return;
        }
        byte[] seed = new byte[SEED_LENGTH];
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream("/dev/urandom"));
            in.readFully(seed);
            Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
        } catch (Exception e) {
            Logger.e("PRNG seeding failed", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
