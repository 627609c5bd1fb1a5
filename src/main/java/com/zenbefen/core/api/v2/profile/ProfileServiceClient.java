/*
 * Seven profile.ProfileService calls. DeleteProfile and SetActiveProfile pick a profile by
 * ProfileRequest and reply with the generic Response, GetAllProfiles returns
 * MultiProfilesResponse, and the other calls return ProfileResponse.
 */
package com.zenbefen.core.api.v2.profile;

import com.squareup.wire.GrpcCall;
import com.squareup.wire.Service;

import com.zenbefen.core.api.v2.hcommon.Empty;
import com.zenbefen.core.api.v2.hcommon.Response;

/** The core's profile.ProfileService gRPC service. */
public interface ProfileServiceClient extends Service {
    GrpcCall<AddProfileRequest, ProfileResponse> AddProfile();

    GrpcCall<ProfileRequest, Response> DeleteProfile();

    GrpcCall<Empty, ProfileResponse> GetActiveProfile();

    GrpcCall<Empty, MultiProfilesResponse> GetAllProfiles();

    GrpcCall<ProfileRequest, ProfileResponse> GetProfile();

    GrpcCall<ProfileRequest, Response> SetActiveProfile();

    GrpcCall<ProfileEntity, ProfileResponse> UpdateProfile();
}
