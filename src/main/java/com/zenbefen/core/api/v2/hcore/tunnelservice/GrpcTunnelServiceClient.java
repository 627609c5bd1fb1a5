/*
 * Wraps the four tunnel-service RPCs as Wire gRPC calls. Each method casts the shared client to
 * WireGrpcClient, describes the RPC as a GrpcMethod made of a path, a request adapter and a
 * response adapter, and returns a new call that is not yet executed.
 */
package com.zenbefen.core.api.v2.hcore.tunnelservice;

import com.zenbefen.core.api.v2.hcommon.Empty;
import com.zenbefen.core.api.v2.tunnelservice.TunnelResponse;
import com.zenbefen.core.api.v2.tunnelservice.TunnelStartRequest;
import com.squareup.wire.GrpcCall;
import com.squareup.wire.GrpcClient;
import com.squareup.wire.GrpcMethod;
import com.squareup.wire.WireGrpcClient;

public final class GrpcTunnelServiceClient implements TunnelServiceClient {
    /**
     * Must be a WireGrpcClient at runtime, since every method casts it.
     */
    private final GrpcClient client;

    public GrpcTunnelServiceClient(GrpcClient client) {
        this.client = client;
    }

    @Override
    public GrpcCall Exit() {
        // A GrpcClient of any other type makes this cast throw ClassCastException when the method
        // is called, not when the object is constructed.
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        GrpcMethod method = new GrpcMethod("/tunnelservice.TunnelService/Exit", Empty.ADAPTER, TunnelResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall Start() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Start is the only tunnel RPC whose request carries data; Exit, Status and Stop send
        // Empty, and all four decode a TunnelResponse.
        GrpcMethod method = new GrpcMethod("/tunnelservice.TunnelService/Start", TunnelStartRequest.ADAPTER, TunnelResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall Status() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        GrpcMethod method = new GrpcMethod("/tunnelservice.TunnelService/Status", Empty.ADAPTER, TunnelResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall Stop() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        GrpcMethod method = new GrpcMethod("/tunnelservice.TunnelService/Stop", Empty.ADAPTER, TunnelResponse.ADAPTER);
        return grpcClient.newCall(method);
    }
}
