package com.soltatra.cypher.tools.licensegen.mint;

/**
 * Versions of licence files that determine if optional fields are included. Since we have to keep backward compatibility we need this functionality.
 */
public enum LicenseVersion {

    /**
     * Declaration order drives isAtLeast through compareTo, so new versions must be added in
     * ascending order.
     */
    BEFORE_VERSION_FIELD_INTRODUCED("1.0"),
    VERSION_FIELD_INTRODUCED("3.0"),
    CONSOLE_ID_INTRODUCED("4.0");

    private final String version;

    LicenseVersion(String version) {
        this.version = version;
    }

    public static LicenseVersion createFrom(String versionValue) {
        for (LicenseVersion version : LicenseVersion.values()) {
            if (version.version().equals(versionValue)) {
                return version;
            }
        }

        // Matching is by exact string: "4.0" matches, but "4" or "4.00" throw.
        throw new IllegalArgumentException("Unknown version: " + versionValue);
    }

    public String version() {
        return version;
    }

    public boolean supportsConsoleId() {
        return isAtLeast(LicenseVersion.CONSOLE_ID_INTRODUCED);
    }

    public boolean supportsVersionField() {
        return isAtLeast(LicenseVersion.VERSION_FIELD_INTRODUCED);
    }

    private boolean isAtLeast(LicenseVersion other) {
        return this.compareTo(other) >= 0;
    }
}
