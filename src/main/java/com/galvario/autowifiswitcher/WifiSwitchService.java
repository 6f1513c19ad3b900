/*
 * Watches the Wi-Fi signal and moves the device to a stronger saved network. A start without an
 * "ssid" extra sets up monitoring: a scan-results receiver plus a timer that, every 15 seconds,
 * starts a scan when the connected Wi-Fi RSSI is below the threshold from getMinStrength.
 * WifiScanReceiver keeps only results whose BSSID is in the "usable" preference list and picks the
 * strongest. Depending on "asktoswitch", it either posts notification 36, whose PendingIntent
 * restarts this service with that SSID, or connects at once. A start with "ssid" connects to the
 * matching configured network and clears notification 36, and the foreground notification follows
 * the "foreground" preference on every tick.
 */
package com.galvario.autowifiswitcher;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onStartCommand is overridden without calling super, so intents are never queued for the worker
 * thread and onHandleIntent is never reached.
 */
public class WifiSwitchService extends IntentService {

    /**
     * Fetched again on each start and shared by the timer task, the scan receiver and the switch
     * branch.
     */
    private WifiManager mWifiManager;
    private SharedPreferences mSharedPreferences;
    private NotificationManager mNotifyMgr;

    private boolean useVector = true;

    /**
     * Static so other classes can read them without binding. isRunning is set when monitoring
     * starts and cleared in onDestroy.
     */
    public static boolean isRunning;
    public static int PID;

    /**
     * Tracks whether startForeground has run, so the preference checks call doForeground or
     * endForeground only when the state has to change.
     */
    public boolean isForeground = false;

    private WifiScanReceiver mWifiScanReceiver;
    /**
     * One timer per monitoring start; it is cancelled before being replaced and again in
     * onDestroy.
     */
    private Timer timer;

    // Must create a default constructor
    public WifiSwitchService() {
        // Used to name the worker thread, important only for debugging.
        super("Wifi Switch Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All work is done in onStartCommand
    }

    /**
     * Two modes: an intent without "ssid" (including the null intent the system delivers when it
     * restarts a sticky service) starts monitoring, and an intent with "ssid" performs one switch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check OS Version
        if (Build.VERSION.SDK_INT < 21) useVector = false;

        if (intent == null || intent.getStringExtra("ssid") == null) {
            PID = android.os.Process.myPid();

            Log.i("LocalService", "Received start id " + startId + ": " + intent);

            isRunning = true;

            // Loaded before the foreground check further down, which reads it on this thread.
            setSharedPreferences();

            mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);


            // This runs on every start without "ssid"; the receiver and timer of an earlier start
            // are released first, so only one of each is active.
            if (mWifiScanReceiver != null) unregisterReceiver(mWifiScanReceiver);
            mWifiScanReceiver = new WifiScanReceiver();
            registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));


            if (timer != null) timer.cancel();
            timer = new Timer();

            // Declared final so the anonymous TimerTask can capture it.
            final ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            // The task runs on the Timer's own thread, first with no delay and then every 15000
            // ms, until the timer is cancelled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Re-read on every tick so preference changes made elsewhere take effect
                    // within one period.
                    mSharedPreferences = getSharedPreferences("WifiSwitcher", Context.MODE_PRIVATE);

                    Log.i("WifiSwitchService", "Check running");

                    // Example: with "switchrange" 2 the threshold is -70, so a connected RSSI of
                    // -75 starts a scan and -65 does not.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    // Scan only when connected to wifi with a signal below the threshold
                    if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                            && activeNetwork.isConnectedOrConnecting()
                            && mWifiManager.getConnectionInfo().getRssi() < getMinStrength()) {

                        // The results arrive later and asynchronously, through the
                        // SCAN_RESULTS_AVAILABLE_ACTION broadcast handled by WifiScanReceiver.
                        Log.i("WifiSwitchService", "Scan Started");
                        mWifiManager.startScan();
                    } else {
                        // With a good signal or no Wi-Fi, any pending switch notification is
                        // withdrawn.
                        mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.cancel(36);
                    }

                    // The missing-key default is true, so the service goes to the foreground
                    // unless "foreground" is explicitly false.
                    if (mSharedPreferences.getBoolean("foreground", true)
                            && !isForeground) {
                        doForeground();
                    } else if (isForeground && !mSharedPreferences.getBoolean("foreground", true)) endForeground();

                }
            }, 0, 15000);

            // The same check also runs here on the calling thread, in addition to the timer's
            // first run.
            if (mSharedPreferences.getBoolean("foreground", true)
                    && !isForeground) {

                doForeground();
            } else if (isForeground && !mSharedPreferences.getBoolean("foreground", true)) endForeground();

            // We want this service to continue running until it is explicitly
            // stopped, so return sticky.
            return START_STICKY;
        } else {

            // Trigger switch if pressed from user notification
            mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Reached from the switch notification, whose PendingIntent carries the chosen SSID.
            String findSSID = intent.getStringExtra("ssid");

            Log.i("SSID", findSSID);

            Log.i("WifiSwitchService", "High SSID: " + findSSID);

            if (mWifiManager != null)
                Log.i("WifiSwitchService", "Current SSID: " + mWifiManager.getConnectionInfo().getSSID());

            // If not already connected to it, connect
            if (mWifiManager != null && !("\"" + findSSID + "\"").equals(mWifiManager.getConnectionInfo().getSSID()) && mWifiManager.getConfiguredNetworks() != null) {
                    for (WifiConfiguration wifiConfig : mWifiManager.getConfiguredNetworks()) {
                        Log.i("WifiConfig", "SSID: " +wifiConfig.SSID);

                        if (("\"" + findSSID + "\"").equals(wifiConfig.SSID)) {

                            // enableNetwork with true disables the other configured networks, and
                            // reconnect then joins this one. The loop goes on, so every
                            // configuration with the same quoted SSID is handled.
                            mWifiManager.disconnect();
                            mWifiManager.enableNetwork(wifiConfig.networkId, true);
                            mWifiManager.reconnect();
                        }
                    }
                }


            // Cancel Notification
            mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses id 36, the same id WifiScanReceiver posts under, so the notification that was
            // tapped is removed.
            mNotifyMgr.cancel(36);

            // Not sticky: this one-off switch command is not redelivered if the process is killed.
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Stops monitoring, so the next start from MainActivity sets it up again.
        isRunning = false;
        // Releases what a monitoring start created, so a later start sets them up again.
        if (timer != null) timer.cancel();
        if (mWifiScanReceiver != null) unregisterReceiver(mWifiScanReceiver);
        super.onDestroy();
    }

    /**
     * Posts an ongoing notification, id 420 (separate from switch notification 36), that opens
     * MainActivity as a launcher intent.
     */
    public void doForeground() {
        isForeground = true;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The two builders differ only in PRIORITY_MIN, which is set on API 16 and above.
        if( Build.VERSION.SDK_INT >= 16 ) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Wifi Switcher is running.")
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.n_icon)
                    .setContentIntent(pendingIntent)
                    .setWhen(0)
                    .build();
            startForeground(420, notification);
        } else {
            // Build Notification for API 15 and lower, without priority
            Notification noHighlightNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Wifi Switcher is running.")
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.n_icon)
                    .setContentIntent(pendingIntent)
                    .setWhen(0)
                    .build();
            startForeground(420, noHighlightNotification);
        }
    }

    public void endForeground() {
        isForeground = false;
        // Passing true also removes notification 420.
        stopForeground(true);
    }

    /**
     * Inner class, so it reads and replaces the service's mWifiManager, mSharedPreferences and
     * mNotifyMgr.
     */
    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {

            Log.i("WifiScanReceiver", "Received Scan details");
            Gson gson = new Gson();

            setSharedPreferences();

            // "usable" holds a JSON array of BSSIDs. When the key is absent, the default is an
            // empty array, which matches nothing.
            List<String> usable = gson.fromJson(mSharedPreferences.getString("usable", gson.toJson(new ArrayList<AccessPoint>())), ArrayList.class);
            List<AccessPoint> preferredAPs = new ArrayList<>();
            List<ScanResult> found = mWifiManager.getScanResults();


            for (ScanResult scanResult : found) {
                Log.i("Router Found", "SSID: " + scanResult.SSID + ", BSSID" + scanResult.BSSID);
                // Matches on BSSID, so only specific routers count even when several share an
                // SSID.
                if (usable.contains(scanResult.BSSID)) {
                    int strengthRating = getStrengthRating(scanResult.level);

                    AccessPoint ap = new AccessPoint(scanResult.SSID, scanResult.BSSID, scanResult.frequency, scanResult.level, strengthRating, true);
                    preferredAPs.add(ap);
                }
            }



            // Linear scan for the largest getStrength; the strict comparison keeps the first on
            // ties. For example, values 5, 9, 9 give index 1, and the index stays 0 for an empty
            // list, which the size check below covers.
            int bestIndex = 0;
            for (int i = 0; i < preferredAPs.size(); i++) {
                if (preferredAPs.get(i).getStrength() > preferredAPs.get(bestIndex).getStrength()) {
                    bestIndex = i;
                }
            }

            Log.i("Preferred Routers", preferredAPs.size() + "");
            if (preferredAPs.size() != 0) {
                // Switches only when the best candidate's strength exceeds the current
                // connection's RSSI.
                if (preferredAPs.get(bestIndex).getStrength() > mWifiManager.getConnectionInfo().getRssi()) {


                    // The missing-key default is true, so the user is asked unless "asktoswitch"
                    // is explicitly false.
                    if (mSharedPreferences.getBoolean("asktoswitch", true)) {
                        // Skips the notification when the strongest router belongs to the network
                        // already in use.
                        if (!("\"" + preferredAPs.get(bestIndex).getSSID() + "\"").equals(mWifiManager.getConnectionInfo().getSSID())) {
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(WifiSwitchService.this)
                                            .setSmallIcon(R.drawable.n_icon)
                                            .setContentTitle("Wifi Switcher")
                                            .setContentText("Click to switch to stronger wifi.");


                            // Create an intent that tells this service to switch to the stronger network
                            Intent resultIntent = new Intent(WifiSwitchService.this, WifiSwitchService.class);

                            // This extra makes onStartCommand take the switch branch instead of
                            // restarting monitoring.
                            resultIntent.putExtra("ssid", preferredAPs.get(bestIndex).getSSID());

                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent,
                            // and each new notification replaces its "ssid" extra.
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getService(WifiSwitchService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(resultPendingIntent);

                            // Gets an instance of the NotificationManager service
                            mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            // Builds the notification and issues it.
                            mNotifyMgr.notify(36, mBuilder.build());

                        }
                    } else {

                        Log.i("WifiSwitchService", "High SSID: " + preferredAPs.get(bestIndex).getSSID());
                        Log.i("WifiSwitchService", "Current SSID: " + mWifiManager.getConnectionInfo().getSSID());

                        // If not already connected to it, connect
                        if (!("\"" + preferredAPs.get(bestIndex).getSSID() + "\"").equals(mWifiManager.getConnectionInfo().getSSID()) && mWifiManager.getConfiguredNetworks() != null) {
                            for (WifiConfiguration wifiConfig : mWifiManager.getConfiguredNetworks()) {
                                Log.i("WifiConfig", "SSID: " +wifiConfig.SSID);

                                if (("\"" + preferredAPs.get(bestIndex).getSSID() + "\"").equals(wifiConfig.SSID)) {
                                    // With "pro" set, mobile data is turned off around the switch
                                    // via MainActivity.setMobileDataEnabled. Its reflection
                                    // exceptions are only printed, so the reconnect still runs.
                                    if (mSharedPreferences.getBoolean("pro", false)) {
                                        try {
                                            MainActivity.setMobileDataEnabled(WifiSwitchService.this, false);
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchFieldException e) {
                                            e.printStackTrace();
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchMethodException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    mWifiManager.disconnect();
                                    mWifiManager.enableNetwork(wifiConfig.networkId, true);
                                    mWifiManager.reconnect();

                                    // Turned back on after reconnect has been requested; the
                                    // failure handling is the same as above.
                                    if (mSharedPreferences.getBoolean("pro", false)) {
                                        try {
                                            MainActivity.setMobileDataEnabled(WifiSwitchService.this, true);
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchFieldException e) {
                                            e.printStackTrace();
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchMethodException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * Maps a dBm level to 0–4. Example: -75 is below -70 but at least -80, so it rates 2, and -90
     * falls through every branch to 0.
     */
    static int getStrengthRating(int level) {
        int strengthRating = 0;
        if (level >= -60) {
            strengthRating = 4;
        } else if (level >= -70) {
            strengthRating = 3;
        } else if (level >= -80) {
            strengthRating = 2;
        } else if (level >= -85) {
            strengthRating = 1;
        }
        return strengthRating;
    }

    /**
     * With "pro" set and "decibels" stored, that raw value is the threshold. Otherwise the
     * "switchrange" index 0–4 maps to -85, -80, -70, -60 or 0, and any other index keeps -70. At
     * 0, any negative RSSI counts as weak, so every tick on Wi-Fi scans.
     */
    private int getMinStrength() {
        if (mSharedPreferences.getBoolean("pro", false) && mSharedPreferences.contains("decibels")) {
            return mSharedPreferences.getInt("decibels", 1);
        }

        int ret = -70;
        switch (mSharedPreferences.getInt("switchrange", 2)) {
            case 0:
                ret = -85;
                break;
            case 1:
                ret = -80;
                break;
            case 2:
                ret = -70;
                break;
            case 3:
                ret = -60;
                break;
            case 4:
                ret = 0;
                break;
        }

        return ret;
    }

    private void setSharedPreferences() {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it, so each call sees current values.
        mSharedPreferences = getSharedPreferences("WifiSwitcher", Context.MODE_MULTI_PROCESS);
    }

    /**
     * These helpers fetch the preferences again before each read; the defaults are null, -1 and
     * false.
     */
    private String getPreferenceString(String key) {
        setSharedPreferences();
        return mSharedPreferences.getString(key, null);
    }

    private int getPreferenceInt(String key) {
        setSharedPreferences();
        return mSharedPreferences.getInt(key, -1);
    }

    private boolean getPreferenceBoolean(String key) {
        setSharedPreferences();
        return mSharedPreferences.getBoolean(key, false);
    }

}
