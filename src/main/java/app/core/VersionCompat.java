package app.core;

import java.util.regex.Pattern;

/**
 * Checks for the two parts of a black-box credential: the access token and the app build it was
 * issued for ("1.6.1+161": version, '+', build number).
 */
public final class VersionCompat {
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern BUILD =
            Pattern.compile("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}\\+[0-9]{1,9}");

    private VersionCompat() {
    }

    /** 32 to 512 ASCII letters, digits, '_' and '-': the rule KeyValidationJob applies too. */
    public static boolean isValidToken(String token) {
        int length = token.length();
        return 32 <= length && length < 513 && TOKEN.matcher(token).matches();
    }

    public static boolean isValidBuild(String build) {
        return BUILD.matcher(build).matches();
    }
}
