/*
 * Runs the main screen end to end: it seeds the preferred list, launches with two scanned access
 * points, checks how each row is shown, then taps checkboxes and reads back the stored JSON list.
 * Finally it checks that launching started the monitoring service.
 */
package com.galvario.autowifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void serviceNotRunning() {
        // Lets the launch take the branch that starts the service, which the last assertion
        // checks.
        WifiSwitchService.isRunning = false;
    }

    @Test
    public void showsScannedRowsAndSavesTheTappedOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the Office BSSID is preferred before launch, so only its row starts checked.
        app.getSharedPreferences("WifiSwitcher", Context.MODE_PRIVATE).edit().putString("usable", "[\"66:77:88:99:aa:bb\"]").commit();

        List<View> rows = Launcher.rows(Launcher.launch(Arrays.asList(
                Launcher.scanResult("MyVeryLongHomeNetworkName", "00:11:22:33:44:55", 2437, -72),
                Launcher.scanResult("Office5G", "66:77:88:99:aa:bb", 5180, -55))));

        // A 25-character SSID is cut to its first 13 characters plus "...". Here 2437 MHz shows as
        // 2.4GHz and 5180 MHz as 5GHz.
        assertEquals("MyVeryLongHom...\tBSSID: 00:11:22:33:44:55\tSignal Strength: -72db\t2.4GHz\tunchecked", Launcher.describe(rows.get(0)));
        assertEquals("Office5G\tBSSID: 66:77:88:99:aa:bb\tSignal Strength: -55db\t5GHz\tchecked", Launcher.describe(rows.get(1)));
        assertEquals(R.drawable.signal2, shadowOf(((ImageView) rows.get(0).findViewById(R.id.signal_image)).getDrawable()).getCreatedFromResId());

        rows.get(0).findViewById(R.id.item_checkBox).performClick();
        // Checking a row appends its BSSID after the ones already stored.
        assertEquals("[\"66:77:88:99:aa:bb\",\"00:11:22:33:44:55\"]", MainActivity.mSharedPreferences.getString("usable", null));
        rows.get(1).findViewById(R.id.item_checkBox).performClick();
        // Unchecking the preselected row drops its BSSID from the list.
        assertEquals("[\"00:11:22:33:44:55\"]", MainActivity.mSharedPreferences.getString("usable", null));

        assertEquals(WifiSwitchService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
