/*
 * Lists the latest Wi-Fi scan as rows and keeps the app's preferences in one static
 * SharedPreferences, which other classes reach through static helpers. onCreate opens the
 * preferences store, attaches an empty adapter, registers the scan receiver and then requests a
 * scan. Each scan-results broadcast rebuilds the rows and marks those whose BSSID is in the stored
 * "usable" list. The static helpers dereference the store, so they need some MainActivity to have
 * run onCreate first. The preferred list is kept as one JSON array string, which is read and
 * rewritten whole on each change.
 */
package com.galvario.autowifiswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: one row for each access point of the latest Wi-Fi scan, whose checkbox marks it
 * preferred. Its static members keep the app's preferences for the other classes.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until onCreate assigns it, so a static helper called before any MainActivity is created
     * throws NullPointerException.
     */
    public static SharedPreferences mSharedPreferences;

    private WifiManager mWifiManager;
    /**
     * Starts with no rows and receives each scan's array through addItems.
     */
    private RouterListAdapter mAdapter;

    // Rebuilds the rows from each scan; an access point is preferred when its BSSID is in "usable".
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read again on every broadcast, so checkbox changes made since the last scan show on
            // the new rows.
            List<String> usable = getPreferred();
            List<ScanResult> found = mWifiManager.getScanResults();
            // Sized to the scan, so a scan that finds nothing passes an empty array to the
            // adapter.
            AccessPoint[] accessPoints = new AccessPoint[found.size()];
            for (int i = 0; i < found.size(); i++) {
                ScanResult scanResult = found.get(i);
                accessPoints[i] = new AccessPoint(scanResult.SSID, scanResult.BSSID, scanResult.frequency, scanResult.level,
                        WifiSwitchService.getStrengthRating(scanResult.level), usable.contains(scanResult.BSSID));
            }
            mAdapter.addItems(accessPoints);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The tests seed and read the same "WifiSwitcher" store. This must run before anything
        // below reads preferences.
        mSharedPreferences = getSharedPreferences("WifiSwitcher", MODE_PRIVATE);

        mAdapter = new RouterListAdapter(new AccessPoint[0], this);
        RecyclerView routerList = (RecyclerView) findViewById(R.id.router_list);
        routerList.setLayoutManager(new LinearLayoutManager(this));
        routerList.setAdapter(mAdapter);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered before startScan so the results of this very request are caught.
        registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();

        // A start without "ssid" sets monitoring up afresh, so it is sent only while the service is not running.
        if (!WifiSwitchService.isRunning) {
            startService(new Intent(this, WifiSwitchService.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mScanReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Unset preferences read as false and -1.
    public static boolean getPreferenceBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public static int getPreferenceInt(String key) {
        return mSharedPreferences.getInt(key, -1);
    }

    public static void changePreference(String key, int value) {
        // commit writes synchronously, so a read straight after the call sees the new value.
        mSharedPreferences.edit().putInt(key, value).commit();
    }

    public static void changePreference(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    // "usable" is the JSON list of preferred BSSIDs that WifiSwitchService's scan receiver reads.
    public static void addPreferred(String bssid) {
        changePreferred(bssid, true);
    }

    public static void removePreferred(String bssid) {
        changePreferred(bssid, false);
    }

    /**
     * Removing first keeps a BSSID from being stored twice and puts a re-added one last. With
     * ["66:77:88:99:aa:bb"], adding "00:11:22:33:44:55" gives
     * ["66:77:88:99:aa:bb","00:11:22:33:44:55"], and then removing the first gives
     * ["00:11:22:33:44:55"].
     */
    private static void changePreferred(String bssid, boolean preferred) {
        List<String> usable = getPreferred();
        usable.remove(bssid);
        if (preferred) usable.add(bssid);
        mSharedPreferences.edit().putString("usable", new Gson().toJson(usable)).commit();
    }

    private static List<String> getPreferred() {
        // An unset key parses "[]" to an empty list. Each call returns a new list, which
        // changePreferred may alter freely.
        return new Gson().fromJson(mSharedPreferences.getString("usable", "[]"), ArrayList.class);
    }

    // Mobile data has no public switch: this calls setMobileDataEnabled on ConnectivityManager's
    // hidden service.
    public static void setMobileDataEnabled(Context context, boolean enabled) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getDeclaredField looks only at fields declared on ConnectivityManager's runtime class
        // itself. Any failed lookup or call surfaces as one of the declared exceptions, for the
        // caller to handle.
        Field serviceField = Class.forName(connectivityManager.getClass().getName()).getDeclaredField("mService");
        serviceField.setAccessible(true);
        Object service = serviceField.get(connectivityManager);
        // The method is looked up on the runtime class of the object held in mService, taking one
        // primitive boolean.
        Method setMobileDataEnabled = Class.forName(service.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileDataEnabled.setAccessible(true);
        setMobileDataEnabled.invoke(service, enabled);
    }
}
