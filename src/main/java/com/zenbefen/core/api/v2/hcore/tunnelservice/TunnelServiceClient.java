/*
 * Start sends a TunnelStartRequest, while Exit, Status and Stop send Empty. All four calls answer
 * with a TunnelResponse.
 */
package com.zenbefen.core.api.v2.hcore.tunnelservice;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.Service;

import com.zenbefen.core.api.v2.hcommon.Empty;
import com.zenbefen.core.api.v2.tunnelservice.TunnelResponse;
import com.zenbefen.core.api.v2.tunnelservice.TunnelStartRequest;

/** The core's tunnelservice.TunnelService gRPC service. */
public interface TunnelServiceClient extends Service {
    GrpcCall<Empty, TunnelResponse> Exit();

    GrpcCall<TunnelStartRequest, TunnelResponse> Start();

    GrpcCall<Empty, TunnelResponse> Status();

    GrpcCall<Empty, TunnelResponse> Stop();
}
