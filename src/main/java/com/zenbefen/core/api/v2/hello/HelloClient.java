/*
 * SayHello is a unary call, and SayHelloStream is a streaming call over HelloRequest and
 * HelloResponse messages.
 */
package com.zenbefen.core.api.v2.hello;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.GrpcStreamingCall;
import com.squareup.wire.Service;

/** The core's hello.Hello gRPC service. */
public interface HelloClient extends Service {
    GrpcCall<HelloRequest, HelloResponse> SayHello();

    GrpcStreamingCall<HelloRequest, HelloResponse> SayHelloStream();
}
