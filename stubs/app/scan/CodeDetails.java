// Stand-in for the second, obfuscated copy of ML Kit's BarcodeSource interface that the barcode
// module keeps beside the public one.
package app.scan;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

public interface CodeDetails extends BarcodeSource {
}
