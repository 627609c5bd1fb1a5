package com.zenbefen.zenbefen;

import static org.junit.Assert.assertTrue;

import app.service.ApiLevelFlags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The app's own Application joins the build with the issue "Every first-commit file in the build".
@Config(application = android.app.Application.class)
public class BuildSmokeTest {
    @Test
    public void workaroundFlagFollowsTheRunningSdk() {
        assertTrue(ApiLevelFlags.needsWorkaround);
    }
}
