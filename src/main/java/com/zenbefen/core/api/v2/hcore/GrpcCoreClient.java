/*
 * Implements CoreClient by building a Wire GrpcMethod for each hcore.Core path and asking the
 * shared GrpcClient for a new call. Each invocation returns a fresh GrpcCall, and the request and
 * response adapters in the method decide how messages are encoded.
 */
package com.zenbefen.core.api.v2.hcore;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.GrpcClient;
import com.squareup.wire.GrpcMethod;

/**
 * Builds the calls for hcore.Core. Both methods reply with a CoreInfoResponse carrying the core's
 * state after the request.
 */
public final class GrpcCoreClient implements CoreClient {
    private final GrpcClient client;

    public GrpcCoreClient(GrpcClient client) {
        this.client = client;
    }

    @Override
    public GrpcCall<ChangeZenbefenSettingsRequest, CoreInfoResponse> ChangeZenbefenSettings() {
        // The path must match the server's "/package.Service/Method" route exactly, or the call
        // reaches no handler.
        GrpcMethod<ChangeZenbefenSettingsRequest, CoreInfoResponse> method = new GrpcMethod<>("/hcore.Core/ChangeZenbefenSettings", ChangeZenbefenSettingsRequest.ADAPTER, CoreInfoResponse.ADAPTER);
        return this.client.newCall(method);
    }

    @Override
    public GrpcCall<StartRequest, CoreInfoResponse> Start() {
        GrpcMethod<StartRequest, CoreInfoResponse> method = new GrpcMethod<>("/hcore.Core/Start", StartRequest.ADAPTER, CoreInfoResponse.ADAPTER);
        return this.client.newCall(method);
    }
}
