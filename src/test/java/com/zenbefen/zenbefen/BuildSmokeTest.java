package com.zenbefen.zenbefen;

import static org.junit.Assert.assertTrue;

import app.service.ApiLevelFlags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void workaroundFlagFollowsTheRunningSdk() {
        assertTrue(ApiLevelFlags.needsWorkaround);
    }
}
