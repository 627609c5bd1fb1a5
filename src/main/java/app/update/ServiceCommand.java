/*
 * Lists the service commands, each paired with a lowercase, underscore-separated method string
 * that getMethod returns.
 */
package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceCommand {
   Setup("setup"),
   Start("start"),
   Stop("stop"),
   Restart("restart"),
   AddGrpcClientPublicKey("add_grpc_client_public_key"),
   GetGrpcServerPublicKey("get_grpc_server_public_key");
   
   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
   private final String method;

   ServiceCommand(String method) {
      this.method = method;
   }

   public final String getMethod() {
      return this.method;
   }
}
