/*
 * Tests the settings screen as reached from the main screen's menu. Each test first launches the
 * main screen with an empty scan, which also opens the static preferences store that settings and
 * the assertions read. Every openSettings call builds a new instance, which reads the stored
 * values again, so a second call checks what was restored. The tests cover the switch-range slider
 * and decibel field, the pro-only toasts, and saving the checkboxes.
 */
package com.galvario.autowifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Activity main;

    @Before
    public void launchMainScreen() throws Exception {
        // Ensures the launch takes the same service-starting branch as MainActivityTest.
        WifiSwitchService.isRunning = false;
        main = Launcher.launch(Collections.emptyList());
    }

    // Opened as the main screen's Settings item opens it.
    private SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent but doesn't create the activity, so the test
        // builds it from that intent.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Calls the listener's start and stop around setProgress, as a real touch does, so work done
     * when the touch ends runs.
     */
    private static void drag(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    /**
     * The slider position, the decibel text and the icon must all agree.
     */
    private static void assertRange(SettingsActivity settings, int progress, String decibels, int icon) {
        assertEquals(progress, ((SeekBar) settings.findViewById(R.id.switchrange_seekBar)).getProgress());
        assertEquals(decibels, ((EditText) settings.findViewById(R.id.decibel_editText)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) settings.findViewById(R.id.switchrange_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void freeSliderSavesAndRestoresItsPosition() {
        SettingsActivity settings = openSettings();
        // With nothing stored, the slider sits at 2, which shows -70 and signal2. Position 1 shows
        // -80 and signal1.
        assertRange(settings, 2, "-70", R.drawable.signal2);
        drag((SeekBar) settings.findViewById(R.id.switchrange_seekBar), 1);
        assertRange(settings, 1, "-80", R.drawable.signal1);
        assertEquals(1, MainActivity.getPreferenceInt("switchrange"));

        SettingsActivity reopened = openSettings();
        assertRange(reopened, 1, "-80", R.drawable.signal1);
        // A touch that ends where it began keeps the position.
        drag((SeekBar) reopened.findViewById(R.id.switchrange_seekBar), 1);
        assertEquals(1, MainActivity.getPreferenceInt("switchrange"));
    }

    @Test
    public void proTypedDecibelsSaveMoveTheSliderAndRestore() {
        // Pro must be stored before the screen opens for the decibel field to be enabled.
        MainActivity.changePreference("pro", true);
        SettingsActivity settings = openSettings();
        EditText decibels = (EditText) settings.findViewById(R.id.decibel_editText);
        assertTrue(decibels.isEnabled());
        // Typing saves at once and moves the slider: -75 puts it at position 1 with the signal1
        // icon, while the field keeps -75.
        decibels.setText("-75");
        assertRange(settings, 1, "-75", R.drawable.signal1);
        assertEquals(-75, MainActivity.getPreferenceInt("decibels"));
        // A lone "-" is not a number, so the stored -75 is kept.
        decibels.setText("-");
        assertEquals(-75, MainActivity.getPreferenceInt("decibels"));

        assertRange(openSettings(), 1, "-75", R.drawable.signal1);
    }

    @Test
    public void freeDecibelRowAndAskCheckboxOnlyAskToBuyPro() {
        SettingsActivity settings = openSettings();
        assertFalse(settings.findViewById(R.id.decibel_editText).isEnabled());
        // Without pro the decibel field is disabled, and tapping its row only shows a toast.
        settings.findViewById(R.id.relativeLayout3).performClick();
        assertEquals("Buy Pro Version to enable specific switch range.", ShadowToast.getTextOfLatestToast());

        CheckBox ask = (CheckBox) settings.findViewById(R.id.ask_checkBox);
        // Even without pro the click checks the box and stores true; the toast only asks to buy
        // pro.
        ask.performClick();
        assertTrue(ask.isChecked());
        assertTrue(MainActivity.mSharedPreferences.getBoolean("asktoswitch", false));
        assertEquals("Buy Pro Version to enable switching in background.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proAskCheckboxSaves() {
        MainActivity.changePreference("pro", true);
        openSettings().findViewById(R.id.ask_checkBox).performClick();
        // With pro, one click stores false, and a reopened screen shows the box unchecked.
        assertFalse(MainActivity.mSharedPreferences.getBoolean("asktoswitch", true));
        assertFalse(((CheckBox) openSettings().findViewById(R.id.ask_checkBox)).isChecked());
    }

    @Test
    public void truncateAndForegroundCheckboxesSaveAndRestore() {
        SettingsActivity settings = openSettings();
        // Foreground starts checked when nothing is stored.
        assertTrue(((CheckBox) settings.findViewById(R.id.foreground_checkBox)).isChecked());
        settings.findViewById(R.id.truncate_checkBox).performClick();
        settings.findViewById(R.id.foreground_checkBox).performClick();
        // The truncate checkbox is stored under "notruncate".
        assertTrue(MainActivity.getPreferenceBoolean("notruncate"));
        assertFalse(MainActivity.mSharedPreferences.getBoolean("foreground", true));

        SettingsActivity reopened = openSettings();
        assertTrue(((CheckBox) reopened.findViewById(R.id.truncate_checkBox)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.foreground_checkBox)).isChecked());
    }

    @Test
    public void homeClosesTheScreen() {
        SettingsActivity settings = openSettings();
        shadowOf(settings).clickMenuItem(R.id.action_home);
        assertTrue(settings.isFinishing());
    }
}
