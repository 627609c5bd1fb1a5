/*
 * Exposes the hello service's two RPCs over a Wire client. Both send HelloRequest and decode
 * HelloResponse, so they differ only in path and in call type: a single unary call versus a
 * streaming call.
 */
package com.zenbefen.core.api.v2.hello;

import com.squareup.wire.internal.RealGrpcStreamingCall;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.GrpcClient;
import com.squareup.wire.GrpcMethod;
import com.squareup.wire.GrpcStreamingCall;
import com.squareup.wire.WireGrpcClient;

public final class GrpcHelloClient implements HelloClient {
    private final GrpcClient client;

    public GrpcHelloClient(GrpcClient client) {
        this.client = client;
    }

    @Override
    public GrpcCall SayHello() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Returns an unexecuted unary call, and the caller decides whether to run it blocking or
        // asynchronously.
        GrpcMethod method = new GrpcMethod("/hello.Hello/SayHello", HelloRequest.ADAPTER, HelloResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcStreamingCall SayHelloStream() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Uses the same adapters as SayHello, so each streamed message is one HelloRequest or
        // HelloResponse.
        GrpcMethod method = new GrpcMethod("/hello.Hello/SayHelloStream", HelloRequest.ADAPTER, HelloResponse.ADAPTER);
        // The streaming variant is built as a RealGrpcStreamingCall rather than through
        // newCall like the unary one.
        return new RealGrpcStreamingCall(grpcClient, method);
    }
}
