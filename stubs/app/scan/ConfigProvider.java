// Stand-in for ML Kit's obfuscated provider of the barcode scanner's client configuration.
package app.scan;

import app.values.TaggedValue;

public interface ConfigProvider {
    TaggedValue buildConfig();
}
