package com.zenbefen.zenbefen.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's Robolectric sandbox: runs StartScript on standard input. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    @Test
    public void run() throws Exception {
        new StartScript(System.in).run();
    }
}
