/*
 * Starts AppActivity with and without a launch link and reads what OpenInstallHelper kept. A
 * link's channelCode and bindData become both the install and the deep-link data. A plain launch
 * gives empty install data, keeps the deep-link values already held and logs an OpError.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenInstallHelperTest {

    @Test
    public void aLaunchLinkGivesInstallAndDeepLinkData() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?channelCode=ch7&bindData=room42"));
        Robolectric.buildActivity(AppActivity.class, link).setup();

        assertEquals("ch7", OpenInstallHelper.getInstallChannelCode());
        assertEquals("room42", OpenInstallHelper.getInstallBindData());
        assertEquals("ch7", OpenInstallHelper.getDeepLinkChannelCode());
        assertEquals("room42", OpenInstallHelper.getDeepLinkBindData());
        assertEquals("REPLACE_WITH_APP_KEY", OpenInstallHelper.getOpenInstallKey());
    }

    @Test
    public void aLaunchWithNoLinkIsOrganicAndKeepsTheLastDeepLink() {
        // The helper's fields are static, so the values left by any earlier launch in this process
        // are read first.
        String channelCode = OpenInstallHelper.getDeepLinkChannelCode();
        String bindData = OpenInstallHelper.getDeepLinkBindData();
        Robolectric.buildActivity(AppActivity.class).setup();

        assertEquals("", OpenInstallHelper.getInstallChannelCode());
        assertEquals("", OpenInstallHelper.getInstallBindData());
        assertEquals(channelCode, OpenInstallHelper.getDeepLinkChannelCode());
        assertEquals(bindData, OpenInstallHelper.getDeepLinkBindData());
        // A launch with no link makes the deep-link query fail, and the helper logs that error
        // under its tag.
        assertTrue(ShadowLog.getLogsForTag("---OpenInstallHelper---").stream()
                .anyMatch(log -> log.msg.startsWith("OpError")));
    }
}
