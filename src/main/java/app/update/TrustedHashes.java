/*
 * Fixed set of three 64-character hexadecimal strings, held in one static field and built once
 * when the class loads.
 */
package app.update;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class TrustedHashes {
    public static final Set<String> hashes = SetsKt.setOf(new String[]{"6e72df573ad21ef0eda7b1ba9d1c7cae42779caeb12f05ddaf269758338bed2a", "e33010320711b8044c89928dcc4e9248c5fed774b9e0ea999637f544844852f2", "bf1dd54ca1d1c0f3988e3ad5e3fc98c96d71c3af3c5dce5f6f5b6898db42bfd4"});
}
