/*
 * Exposes the seven profile-service RPCs as Wire gRPC calls. Every method casts the stored client
 * to WireGrpcClient, pairs the RPC path with request and response adapters in a GrpcMethod, and
 * returns a new unexecuted call. The request types split into three groups: Empty for the getters
 * that take no input, ProfileRequest for calls that address one profile, and the request or entity
 * message for adding and updating.
 */
package com.zenbefen.core.api.v2.profile;

import com.zenbefen.core.api.v2.hcommon.Empty;
import com.zenbefen.core.api.v2.hcommon.Response;
import com.squareup.wire.GrpcCall;
import com.squareup.wire.GrpcClient;
import com.squareup.wire.GrpcMethod;
import com.squareup.wire.WireGrpcClient;

public final class GrpcProfileServiceClient implements ProfileServiceClient {
    private final GrpcClient client;

    public GrpcProfileServiceClient(GrpcClient client) {
        this.client = client;
    }

    @Override
    public GrpcCall AddProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Adding sends an AddProfileRequest and gets back a ProfileResponse.
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/AddProfile", AddProfileRequest.ADAPTER, ProfileResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall DeleteProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Deleting and SetActiveProfile both answer with the shared Response message, not a
        // ProfileResponse.
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/DeleteProfile", ProfileRequest.ADAPTER, Response.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall GetActiveProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // The active profile is asked for with no input.
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/GetActiveProfile", Empty.ADAPTER, ProfileResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall GetAllProfiles() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // The only RPC whose reply is a MultiProfilesResponse.
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/GetAllProfiles", Empty.ADAPTER, MultiProfilesResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall GetProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/GetProfile", ProfileRequest.ADAPTER, ProfileResponse.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall SetActiveProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/SetActiveProfile", ProfileRequest.ADAPTER, Response.ADAPTER);
        return grpcClient.newCall(method);
    }

    @Override
    public GrpcCall UpdateProfile() {
        WireGrpcClient grpcClient = (WireGrpcClient) this.client;
        // Sends a whole ProfileEntity as the request instead of a ProfileRequest.
        GrpcMethod method = new GrpcMethod("/profile.ProfileService/UpdateProfile", ProfileEntity.ADAPTER, ProfileResponse.ADAPTER);
        return grpcClient.newCall(method);
    }
}
