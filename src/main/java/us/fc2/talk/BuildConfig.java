package us.fc2.talk;

/**
 * Build constants. Written by hand because this build has no Gradle to generate them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
