// Stand-in for ML Kit's obfuscated check whether the bundled ("thick") barcode model is linked.
package app.scan;

public final class ModelSupport {
    private ModelSupport() {
    }

    public static boolean isAvailable() {
        try {
            Class.forName("com.google.mlkit.vision.barcode.bundled.internal.ThickBarcodeScannerCreator");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
