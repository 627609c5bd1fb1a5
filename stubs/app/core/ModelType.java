// Stand-in for ML Kit's obfuscated barcode model-type enum (bundled "thick" model or the Play
// services "thin" one), as the scanner client-options copy in app.bridge2.MultiAdapter picks it.
package app.core;

public enum ModelType {
    TYPE_THICK,
    TYPE_THIN
}
