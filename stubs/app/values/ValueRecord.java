// Stand-in for ML Kit's obfuscated barcode client-configuration record (model type and options).
package app.values;

import app.core.ModelType;
import app.core.OptionsWrapper;

public final class ValueRecord {
    public ModelType type;
    public OptionsWrapper options;
}
