package com.zenbefen.core.api.v2.hcore;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.Service;

/** The core's hcore.Core gRPC service, as the app calls it. */
public interface CoreClient extends Service {
    GrpcCall<ChangeZenbefenSettingsRequest, CoreInfoResponse> ChangeZenbefenSettings();

    GrpcCall<StartRequest, CoreInfoResponse> Start();
}
