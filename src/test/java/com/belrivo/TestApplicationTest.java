/*
 * Reads what the channel SDK stubs log under the ChannelSdk tag to check the launch order:
 * AppConfig.init gets the base context first, then the adapter's onApplicationInit gets the
 * application itself.
 */
package com.belrivo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Launch run: Robolectric boots the application that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class TestApplicationTest {

    @Test
    public void launchHandsTheSdkTheBaseContextThenTheApplication() {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();

        List<String> sdkCalls = ShadowLog.getLogsForTag("ChannelSdk").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // Exactly two entries, so a repeated or extra SDK call also fails.
        assertEquals(2, sdkCalls.size());
        assertEquals("AppConfig.init: context=" + app.getBaseContext(), sdkCalls.get(0));
        assertEquals("onApplicationInit: application=" + app, sdkCalls.get(1));
    }
}
