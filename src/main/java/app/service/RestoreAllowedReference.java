/*
 * Wraps a call to VpnSessionManager.canRestoreSession as a no-argument function that returns a
 * boxed Boolean. The service, tag, config, mode and transport are captured when the reference is
 * built. The superclass receives arity 0 plus a name and signature string that describe the
 * referenced function.
 */
package app.service;

import com.zenbefen.zenbefen.ManagedMode;
import com.zenbefen.zenbefen.TransportVariant;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class RestoreAllowedReference extends FunctionReferenceImpl implements Function0 {
    public final VpnSessionManager this$0;
    public final String $tag;
    public final ActiveOwnedConfig $config;
    public final ManagedMode $mode;
    public final TransportVariant $transport;

    public RestoreAllowedReference(VpnSessionManager service, String tag, ActiveOwnedConfig config, ManagedMode mode, TransportVariant transport) {
        super(0, Intrinsics.Kotlin.class, "restoreAllowed",
                "replaceTransport$restoreAllowed(Lcom/zenbefen/zenbefen/bg/BoxService;Ljava/lang/String;Lcom/zenbefen/zenbefen/bg/BoxService$ActiveOwnedConfig;Lcom/zenbefen/zenbefen/BarkModeStore$ManagedMode;Lcom/zenbefen/zenbefen/BarkModeStore$TransportVariant;)Z",
                0);
        this.this$0 = service;
        this.$tag = tag;
        this.$config = config;
        this.$mode = mode;
        this.$transport = transport;
    }

    @Override
    public final Object invoke() {
        boolean canRestoreSession = VpnSessionManager.canRestoreSession(this.this$0, this.$tag, this.$config, this.$mode, this.$transport);
        return Boolean.valueOf(canRestoreSession);
    }
}
