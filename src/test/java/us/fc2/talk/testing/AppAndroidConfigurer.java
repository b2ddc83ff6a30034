package us.fc2.talk.testing;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all (SDK 35) still carries 22 classes of Android's old Apache HTTP
 * (org.apache.http.params.HttpParams, HttpConnectionParams, conn.ssl.SSLSocketFactory, ...).
 * Robolectric's sandbox loads android-all first, so those would win over
 * httpclient 4.5.14 / httpcore 4.4.16 and https via DefaultHttpClient dies with
 * IncompatibleClassChangeError. Keeping the whole package out of the sandbox makes
 * every org.apache.http class come from httpclient/httpcore on the test class path.
 *
 * The stand-in server (stubs/server, Jetty) is kept out of the sandbox too, so one server serves
 * every test of the JVM.
 *
 * Picked up for every RobolectricTestRunner via
 * src/test/resources/META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class AppAndroidConfigurer extends AndroidConfigurer {
    @Inject
    public AppAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        // the stand-in server runs in the test JVM outside the sandbox: one instance for every test
        builder.doNotAcquirePackage("stubs.server.");
        builder.doNotAcquirePackage("org.eclipse.jetty.");
    }
}
