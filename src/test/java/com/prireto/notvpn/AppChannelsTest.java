/*
 * Drives a set-up MainActivity's method-channel handlers through AppStart.Host, which delivers
 * each call, waits on the activity's executor and main looper, and runs any NvtVpnService intents
 * started. Tests read the Reply's answered flag, value or error code.
 * ShadowVpnService.setPrepareResult(null) makes VpnService.prepare report consent as given, so
 * tests needing a granted VPN set it first.
 */
package com.prireto.notvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.CarrierFixtures;
import unnamed.MirrorServer;

/** The app's jobs through the channels that MainActivity registers (AppStart plays the host). */
@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {
    /**
     * Channel names the activity's handlers are looked up under; an unregistered name gets
     * notImplemented from Host.
     */
    private static final String CONSENT = "com.prireto.notvpn/permission";
    private static final String VPN = "com.prireto.notvpn/vpn";
    /**
     * mirror(KEY) allows this key's SHA-256 hex, so connects with it may fetch the generation.
     */
    private static final String KEY = "test-access-key";

    private MainActivity activity;
    private AppStart.Host host;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = new AppStart.Host(activity);
    }

    private AppStart.Reply call(String channel, String method, Map<String, Object> arguments) throws Exception {
        return host.call(channel, method, arguments);
    }

    @Test
    public void consentIsAskedOnceAndAnsweredByTheActivityResult() throws Exception {
        // Consent hasn't been given yet, so request leaves its reply open and a second request
        // meanwhile is refused with busy.
        assertEquals(false, call(CONSENT, "isGranted", null).value);
        AppStart.Reply pending = call(CONSENT, "request", null);
        assertFalse(pending.answered);
        assertEquals("busy", call(CONSENT, "request", null).code);

        // RESULT_OK for the consent request code answers the pending reply with true and clears
        // permissionResult.
        shadowOf(activity).callOnActivityResult(MainActivity.VPN_CONSENT_REQUEST, Activity.RESULT_OK, null);
        assertEquals(true, pending.value);
        assertNull(activity.permissionResult);

        // Once prepare returns null, request answers true at once without a dialog.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call(CONSENT, "isGranted", null).value);
        assertEquals(true, call(CONSENT, "request", null).value);
    }

    @Test
    public void notificationSettingsOpenForThisApp() throws Exception {
        assertTrue(call("com.prireto.notvpn/notifications", "openNotificationSettings", null).answered);
        // The started intent must open notification settings for this very package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void appListOffersInstalledAppsButNotThisOne() throws Exception {
        // installApp registers the package with the shadowed PackageManager; the list must show it
        // as a packageName/label map and leave this app out.
        AppStart.installApp("com.example.browser", "Browser");
        List<Map<String, Object>> apps = (List<Map<String, Object>>) call("com.prireto.notvpn/apps", "list", null).value;
        assertTrue(apps.contains(Map.of("packageName", "com.example.browser", "label", "Browser")));
        assertTrue(apps.stream().noneMatch(app -> app.get("packageName").equals(activity.getPackageName())));
    }

    @Test
    public void connectNeedsConsentThenAKey() throws Exception {
        // Missing consent fails first with permissionDenied; with consent, an empty key gives
        // unknown, and neither call starts the service.
        assertEquals("permissionDenied", call(VPN, "connect", Map.of("key", KEY)).code);
        ShadowVpnService.setPrepareResult(null);
        assertEquals("unknown", call(VPN, "connect", Map.of("key", "")).code);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void connectStartsEnginesAndRuntimeAndDisconnectStopsThem() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        CarrierFixtures.installEngines(RuntimeEnvironment.getApplication());
        try (MirrorServer mirror = AppStart.mirror(KEY)) {
            Map<String, Object> arguments = Map.of("key", KEY, "excludedApps", List.of("com.example.browser"));
            assertTrue(call(VPN, "connect", arguments).answered);
            assertEquals(Map.of("state", "connected"), call(VPN, "getStatus", null).value);
            // At least three live child processes while connected; after disconnect none may
            // remain.
            assertTrue(ProcessHandle.current().children().filter(ProcessHandle::isAlive).count() >= 3);
            // host.service is the controller Host built for the started service; it must be in the
            // foreground with a notification.
            assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());

            call(VPN, "disconnect", null);
            assertEquals(Map.of("state", "disconnected"), call(VPN, "getStatus", null).value);
            assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
            assertTrue(shadowOf(host.service.get()).isForegroundStopped());

            // The system ends the VPN (a revoke) while it is connected.
            call(VPN, "connect", arguments);
            // destroy() ends the service without a disconnect intent; awaitStatus(true) polls
            // every 100 ms, for about two minutes at most, until disconnected.
            host.service.destroy();
            AppStart.Host.awaitStatus(true);
            assertEquals(Map.of("state", "disconnected"), call(VPN, "getStatus", null).value);
            assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
        }
    }

    @Test
    public void getStatusReportsAFailedStart() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        try (MirrorServer mirror = AppStart.mirror(KEY)) {
            // No engines are installed, so the service cannot start them.
            call(VPN, "connect", Map.of("key", KEY));
            // Host already waited for the connect to settle, so getStatus shows failed with reason
            // startFailed.
            assertEquals(Map.of("state", "failed", "reason", "startFailed"), call(VPN, "getStatus", null).value);
        }
    }
}
