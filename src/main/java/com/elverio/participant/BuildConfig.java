package com.elverio.participant;

/**
 * Build-time constants for this variant.
 */
public final class BuildConfig {

    /** Gradle's {@code BuildConfig.VERSION_NAME} – user-facing version. */
    public static final String VERSION_NAME = "1.0.69";

    /** Gradle's {@code BuildConfig.VERSION_CODE} – integer for upgrade checks. */
    public static final int VERSION_CODE = 17;

    /** URL of the release manifest JSON. */
    public static final String RELEASE_URL =
            "https://releases.example/participant-release.json";

    /** Personal playlist search URL; blank in this build. */
    public static final String PERSONAL_SEARCH_URL = "";

    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    /** Application id (matches the manifest package). */
    public static final String APPLICATION_ID = "com.elverio.participant";

    /** Build type. */
    public static final String BUILD_TYPE = "release";
}
