/*
 * Tests the monitoring service under Robolectric: the boot broadcast starts it, it posts
 * foreground notification 420 while "foreground" is not turned off, and on a weak connection it
 * prompts with notification 36 or switches with enableNetwork. Each test seeds the preferred list
 * with Office's BSSID, so Office5G at -50 is the candidate to switch to. The service acts from a
 * timer thread, so assertions poll through await rather than checking at once.
 */
package com.galvario.autowifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSwitchServiceTest {

    private static final String HOME = "00:11:22:33:44:55";
    private static final String OFFICE = "66:77:88:99:aa:bb";

    private Application app;
    private WifiManager wifiManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No activity is launched here, so the store is opened directly under the name
        // MainActivity uses.
        preferences().edit().putString("usable", "[\"" + OFFICE + "\"]").commit();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("WifiSwitcher", Context.MODE_PRIVATE);
    }

    // Connected to "Home" at the given RSSI; the scan finds Home there and the preferred Office5G at -50.
    private void connectToHome(int rssi) {
        // An active, connected Wi-Fi network, so the service sees a current connection whose
        // signal it can compare.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(rssi);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                Launcher.scanResult("Home", HOME, 2437, rssi), Launcher.scanResult("Office5G", OFFICE, 5180, -50)));
    }

    private int configure(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Android keeps configured SSIDs in double quotes. The returned network id is what
        // getLastEnabledNetwork reports later.
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    // The start the manifest's boot receiver makes.
    private Intent boot() {
        // Idling delivers the boot broadcast to the manifest receiver, and the intent it starts is
        // returned for the test to run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static WifiSwitchService start(Intent intent) {
        // One create followed by one start command with start id 1.
        return Robolectric.buildService(WifiSwitchService.class, intent).create().startCommand(0, 1).get();
    }

    // The timer's first tick runs at once on its own thread; what it posts reaches the main looper.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time,
        // and fails if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private long scanReceivers() {
        // Counts only the service's own scan receivers among all those registered for scan
        // results.
        return shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).stream()
                .filter(r -> r instanceof WifiSwitchService.WifiScanReceiver).count();
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, and the count covers the whole
        // JVM, so tests compare it with a baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private boolean scanDelivered() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction()));
    }

    @Test
    public void bootStartsTheService() {
        assertEquals(WifiSwitchService.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void monitoringStartPostsTheForegroundNotificationUntilTurnedOffAndDestroyReleasesIt() throws Exception {
        // Baseline count, taken before this test's service creates its timer.
        long timers = timerThreads();
        ServiceController<WifiSwitchService> controller = Robolectric.buildService(WifiSwitchService.class, boot()).create().startCommand(0, 1);
        WifiSwitchService service = controller.get();
        assertTrue(WifiSwitchService.isRunning);
        assertEquals(1, scanReceivers());
        // The timer's first tick may take the foreground step and post it a moment later.
        await(() -> shadowOf(service).getLastForegroundNotificationId() == 420);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Auto Wifi Switcher", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        preferences().edit().putBoolean("foreground", false).commit();
        // A second start, after foreground was turned off, has to drop the foreground
        // notification.
        controller.startCommand(0, 2);
        await(() -> shadowOf(service).isForegroundStopped());
        // A repeated start keeps one receiver and one timer; destroying the service releases both.
        assertEquals(1, scanReceivers());
        await(() -> timerThreads() == timers + 1);

        controller.destroy();
        assertEquals(0, scanReceivers());
        await(() -> timerThreads() == timers);
        assertFalse(WifiSwitchService.isRunning);
    }

    @Test
    public void monitoringStartWithForegroundOffPostsNothing() {
        preferences().edit().putBoolean("foreground", false).commit();
        assertNull(shadowOf(start(boot())).getLastForegroundNotification());
    }

    @Test
    public void weakSignalPromptsForTheStrongerPreferredAndTheTapSwitches() throws Exception {
        // Both networks are configured, so the prompt's tap has an Office5G network id to enable.
        configure("Home");
        int office = configure("Office5G");
        // Home at -75 draws a prompt under the unset settings, while in
        // strongEnoughSignalCancelsThePrompt a switchrange of 0 accepts the same -75.
        connectToHome(-75);
        start(boot());
        await(() -> shadowOf(notificationManager).getNotification(36) != null);
        Notification prompt = shadowOf(notificationManager).getNotification(36);
        assertEquals("Click to switch to stronger wifi.", prompt.extras.getString(Notification.EXTRA_TEXT));

        // The prompt's tap intent starts the service again, which enables Office5G with others
        // disabled and cancels the prompt.
        start(shadowOf(prompt.contentIntent).getSavedIntent());
        assertEquals(Pair.create(office, true), shadowOf(wifiManager).getLastEnabledNetwork());
        assertNull(shadowOf(notificationManager).getNotification(36));
    }

    @Test
    public void tapOnAnUnconfiguredNetworkOnlyCancelsThePrompt() throws Exception {
        // Office5G is never configured here, so there is no network id to enable.
        connectToHome(-75);
        start(boot());
        await(() -> shadowOf(notificationManager).getNotification(36) != null);

        start(shadowOf(shadowOf(notificationManager).getNotification(36).contentIntent).getSavedIntent());
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
        assertNull(shadowOf(notificationManager).getNotification(36));
    }

    @Test
    public void proSwitchesAtOnceBelowItsDecibels() throws Exception {
        // Pro, no asking, and a -60 dB limit: Home at -65 is below -60, so the service switches
        // without prompting.
        preferences().edit().putBoolean("pro", true).putBoolean("asktoswitch", false)
                .putInt("switchrange", 0).putInt("decibels", -60).commit();
        int office = configure("Office5G");
        connectToHome(-65);
        start(boot());
        await(() -> shadowOf(wifiManager).getLastEnabledNetwork() != null);
        assertEquals(Pair.create(office, true), shadowOf(wifiManager).getLastEnabledNetwork());
        assertNull(shadowOf(notificationManager).getNotification(36));
    }

    @Test
    public void strongEnoughSignalCancelsThePrompt() throws Exception {
        preferences().edit().putInt("switchrange", 0).commit();
        connectToHome(-75);
        // A prompt posted beforehand, which the start must clear.
        notificationManager.notify(36, new Notification());
        start(boot());
        await(() -> shadowOf(notificationManager).getNotification(36) == null);
    }

    @Test
    public void nothingHappensWithoutAStrongerPreferredAccessPoint() throws Exception {
        configure("Office5G");
        connectToHome(-75);
        // Only Home itself is preferred, so no stronger preferred access point exists.
        preferences().edit().putString("usable", "[\"" + HOME + "\"]").commit();
        start(boot());
        // Waits for the first scan so the service's own pass has run before the list is emptied.
        await(this::scanDelivered);
        preferences().edit().putString("usable", "[]").commit();
        // A second scan with an empty preferred list must also leave the prompt unposted and no
        // network enabled.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notificationManager).getNotification(36));
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }
}
