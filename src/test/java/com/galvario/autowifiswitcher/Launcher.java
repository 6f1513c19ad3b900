/*
 * Drives the app the way a user would for the tests: scanResult builds access points, launch seeds
 * WifiManager with them and starts the launcher activity, rows collects the list's row views, and
 * describe renders one row as tab-separated text. The other test classes reuse these four helpers.
 * launch must be given its scan before any row is read.
 */
package com.galvario.autowifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android's launcher does. Robolectric's Wi-Fi stand-in is given
 * the access points of the tab-separated file named by -Daps (SSID, BSSID, frequency MHz, level
 * dBm), the main screen's scan delivers them, and each row is printed as the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        List<ScanResult> scan = new ArrayList<>();
        // Each line needs four tab-separated fields, with whole numbers in the third and fourth. A
        // shorter line or a missing -Daps property makes the test throw.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("aps")))) {
            String[] fields = line.split("\t");
            scan.add(scanResult(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
        }
        for (View row : rows(launch(scan))) {
            System.out.println(describe(row));
        }
    }

    static ScanResult scanResult(String ssid, String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    // The scan results are set first: the main screen's own scan request delivers them.
    static Activity launch(List<ScanResult> scan) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        // The activity comes from the manifest's launcher entry rather than from a class name, so
        // the same path a launcher takes is tested.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so onCreate's receiver
        // registration and scan request have run.
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        // Draining the main looper delivers the scan broadcast, so the receiver fills the list
        // before rows reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<View> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.router_list);
        List<View> rows = new ArrayList<>();
        // getChildCount counts only the row views currently laid out, so rows beyond the visible
        // area would not be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String describe(View row) {
        // Title, BSSID, strength, band and checkbox state, e.g. "Office5G\tBSSID:
        // 66:77:88:99:aa:bb\tSignal Strength: -55db\t5GHz\tchecked".
        return text(row, R.id.item_title) + "\t" + text(row, R.id.item_bssid) + "\t" + text(row, R.id.item_strength)
                + "\t" + text(row, R.id.item_band) + "\t" + (((CheckBox) row.findViewById(R.id.item_checkBox)).isChecked() ? "checked" : "unchecked");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
