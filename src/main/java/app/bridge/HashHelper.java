package app.bridge;

/**
 * Small static helpers that R8 outlined from the app's code (string building, data-class hash
 * steps, failure throws). Each caller names the member it needs.
 */
public final class HashHelper {
    private HashHelper() {
    }
}
