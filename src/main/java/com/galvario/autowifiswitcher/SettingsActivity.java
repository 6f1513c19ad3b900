/*
 * Shows and edits the switching settings, reading and writing them through MainActivity's static
 * preference helpers and its shared mSharedPreferences, which onCreate opens if still null. The
 * switch range is kept two ways, a five-step slider saved as "switchrange" and a decibel text
 * saved as "decibels". Each listener updates the other, and the usingSlider and usingDecibels
 * flags mark which side started a change so the echo doesn't overwrite it. Without the "pro" flag
 * the ask checkbox is forced back on and the decibel area only shows a toast. The checkboxes save
 * "asktoswitch", "notruncate" and "foreground" as they change.
 */
package com.galvario.autowifiswitcher;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    private SeekBar switchrange_seekBar;
    private ImageView switchrange_image;
    private CheckBox ask_checkbox;
    private EditText decibel_editText;
    private RelativeLayout decibelLayout;
    private CheckBox truncate_checkbox;
    private CheckBox foreground_checkbox;
    /**
     * Set when the user types a value, so the slider move that follows doesn't rewrite the text;
     * the text listener or the slider listener clears it again.
     */
    private boolean usingDecibels = false;
    /**
     * Set just before code writes the decibel text, so the text listener treats that write as an
     * echo and clears this flag instead of setting usingDecibels.
     */
    private boolean usingSlider = false;
    /**
     * False below API 21, where the _nv drawables replace the vector ones.
     */
    private boolean useVectors = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        switchrange_seekBar = (SeekBar) findViewById(R.id.switchrange_seekBar);
        switchrange_image = (ImageView) findViewById(R.id.switchrange_image);
        ask_checkbox = (CheckBox) findViewById(R.id.ask_checkBox);
        // Opens the same "WifiSwitcher" file when MainActivity hasn't set the field, so the reads
        // below never hit null.
        if(MainActivity.mSharedPreferences == null)
        {
            MainActivity.mSharedPreferences = getSharedPreferences("WifiSwitcher", MODE_PRIVATE);
        }
        // Defaults to checked when "asktoswitch" was never saved.
        ask_checkbox.setChecked(MainActivity.mSharedPreferences.getBoolean("asktoswitch", true));
        decibel_editText = (EditText) findViewById(R.id.decibel_editText);
        decibelLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);

        if(Build.VERSION.SDK_INT < 21)
        {
            useVectors = false;
        }

        if(useVectors)
        {
            // Starts on the middle icon, the step that maps to the -70 default; below API 21 the
            // image is left as it is here.
            switchrange_image.setImageResource(R.drawable.signal2);
        }

        // The saved slider position is applied before the text is seeded from it; for pro, a saved
        // decibel value then takes precedence below. A stored -1 is skipped.
        if(MainActivity.getPreferenceInt("switchrange") != -1)
        {
            // A saved position outside 0-4 moves the slider but changes no icon.
            switchrange_seekBar.setProgress(MainActivity.getPreferenceInt("switchrange"));
            if(useVectors) {
                switch (MainActivity.getPreferenceInt("switchrange")) {
                    case 0:
                        switchrange_image.setImageResource(R.drawable.signal0);
                        break;
                    case 1:
                        switchrange_image.setImageResource(R.drawable.signal1);
                        break;
                    case 2:
                        switchrange_image.setImageResource(R.drawable.signal2);
                        break;
                    case 3:
                        switchrange_image.setImageResource(R.drawable.signal3);
                        break;
                    case 4:
                        switchrange_image.setImageResource(R.drawable.signal4);
                        break;
                }
            } else {
                switch (MainActivity.getPreferenceInt("switchrange")) {
                    case 0:
                        switchrange_image.setImageResource(R.drawable.signal0_nv);
                        break;
                    case 1:
                        switchrange_image.setImageResource(R.drawable.signal1_nv);
                        break;
                    case 2:
                        switchrange_image.setImageResource(R.drawable.signal2_nv);
                        break;
                    case 3:
                        switchrange_image.setImageResource(R.drawable.signal3_nv);
                        break;
                    case 4:
                        switchrange_image.setImageResource(R.drawable.signal4_nv);
                        break;
                }
            }
        }

        // Seeds the text from the slider's position. Positions 0-4 map to -85, -80, -70,
        // -60 and 0 dB, the same table the slider listener uses.
        switch (switchrange_seekBar.getProgress()) {
            case 0:
                decibel_editText.setText("-85");
                break;
            case 1:
                decibel_editText.setText("-80");
                break;
            case 2:
                decibel_editText.setText("-70");
                break;
            case 3:
                decibel_editText.setText("-60");
                break;
            case 4:
                decibel_editText.setText("0");
                break;
            default:
                // Any position outside 0-4 falls back to -70.
                decibel_editText.setText("-70");
                break;
        }

        // Added only after the seeding above, so that setText neither saves "decibels" nor moves
        // the slider; every later change, typed or set by code, runs onTextChanged.
        decibel_editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }


            // Saves each parseable value as "decibels", then maps it to a step: 0 or more gives 4,
            // -60 to -1 gives 3, -70 to -61 gives 2, -80 to -71 gives 1, below -80 gives 0; e.g.
            // -65 gives step 2. Text that doesn't parse, such as an empty field or a lone "-",
            // lands in the catch and saves nothing.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    MainActivity.changePreference("decibels", Integer.parseInt(s.toString()));
                    //Text edited directly, not by slider movement
                    if(!usingSlider)
                    {
                        // Marks the text as the source so the slider listener keeps what the user
                        // typed instead of replacing it with a step value.
                        usingDecibels = true;
                    } //Text changed in response to slider movement
                    else
                    {
                        // Consumes the flag the slider listener raised before writing this text.
                        usingSlider = false;
                    }
                    if(Integer.parseInt(s.toString()) >= 0)
                    {
                        switchrange_seekBar.setProgress(4);
                    }
                    else if(Integer.parseInt(s.toString()) >= -60)
                    {
                        switchrange_seekBar.setProgress(3);
                    }
                    else if(Integer.parseInt(s.toString()) >= -70)
                    {
                        switchrange_seekBar.setProgress(2);
                    }
                    else if(Integer.parseInt(s.toString()) >= -80)
                    {
                        switchrange_seekBar.setProgress(1);
                    }
                    else
                    {
                        switchrange_seekBar.setProgress(0);
                    }
                    // A position left unchanged gives no slider callback to clear the flag.
                    usingDecibels = false;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        //Register listeners for free version
        if(!MainActivity.mSharedPreferences.getBoolean("pro", false)) {
            // Free version: the click has already toggled the box, so the checked listener saves
            // false; setChecked(true) here then fires it again and saves true.
            ask_checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ask_checkbox.isChecked()) {
                        ask_checkbox.setChecked(true);
                        Toast.makeText(SettingsActivity.this, "Buy Pro Version to enable switching in background.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Only shows a toast; setEnabled(true) on the text field is called only in the pro
            // branch.
            decibelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(SettingsActivity.this, "Buy Pro Version to enable specific switch range.", Toast.LENGTH_LONG).show();
                }
            });
        }
        else //Setup decibelText in paid version
        {
            decibel_editText.setEnabled(true);
            if(MainActivity.mSharedPreferences.contains("decibels"))
            {
                // Raised first so the text listener treats the restore as an echo: it saves the
                // same "decibels" value back and moves the slider without setting usingDecibels.
                usingSlider = true;
                decibel_editText.setText(Integer.toString(MainActivity.getPreferenceInt("decibels")));
                try {
                    // The slider listener is attached further down, so these setProgress calls
                    // move only the bar and the icon has to be set by hand below; e.g. a saved -75
                    // gives step 1 and the signal1 icon.
                    if(MainActivity.getPreferenceInt("decibels") >= 0)
                    {
                        switchrange_seekBar.setProgress(4);
                    }
                    else if(MainActivity.getPreferenceInt("decibels") >= -60)
                    {
                        switchrange_seekBar.setProgress(3);
                    }
                    else if(MainActivity.getPreferenceInt("decibels") >= -70)
                    {
                        switchrange_seekBar.setProgress(2);
                    }
                    else if(MainActivity.getPreferenceInt("decibels") >= -80)
                    {
                        switchrange_seekBar.setProgress(1);
                    }
                    else
                    {
                        switchrange_seekBar.setProgress(0);
                    }

                    if (useVectors) {
                        switch (switchrange_seekBar.getProgress()) {
                            case 0:
                                switchrange_image.setImageResource(R.drawable.signal0);
                                break;
                            case 1:
                                switchrange_image.setImageResource(R.drawable.signal1);
                                break;
                            case 2:
                                switchrange_image.setImageResource(R.drawable.signal2);
                                break;
                            case 3:
                                switchrange_image.setImageResource(R.drawable.signal3);
                                break;
                            case 4:
                                switchrange_image.setImageResource(R.drawable.signal4);
                                break;
                        }
                    } else {
                        switch (switchrange_seekBar.getProgress()) {
                            case 0:
                                switchrange_image.setImageResource(R.drawable.signal0_nv);
                                break;
                            case 1:
                                switchrange_image.setImageResource(R.drawable.signal1_nv);
                                break;
                            case 2:
                                switchrange_image.setImageResource(R.drawable.signal2_nv);
                                break;
                            case 3:
                                switchrange_image.setImageResource(R.drawable.signal3_nv);
                                break;
                            case 4:
                                switchrange_image.setImageResource(R.drawable.signal4_nv);
                                break;
                        }
                    }
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        truncate_checkbox = (CheckBox) findViewById(R.id.truncate_checkBox);
        // The router list reads this same "notruncate" key when deciding whether to cut long
        // names.
        truncate_checkbox.setChecked(MainActivity.getPreferenceBoolean("notruncate"));

        // Attached after all the restore steps so their setProgress calls don't trigger it.
        switchrange_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Latest position, starting at the restored one, saved as "switchrange" when a touch ends.
            int progress = switchrange_seekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;

                if(useVectors) {
                    switch (progress) {
                        case 0:
                            switchrange_image.setImageResource(R.drawable.signal0);
                            break;
                        case 1:
                            switchrange_image.setImageResource(R.drawable.signal1);
                            break;
                        case 2:
                            switchrange_image.setImageResource(R.drawable.signal2);
                            break;
                        case 3:
                            switchrange_image.setImageResource(R.drawable.signal3);
                            break;
                        case 4:
                            switchrange_image.setImageResource(R.drawable.signal4);
                            break;
                    }
                }
                else
                {
                    switch (progress) {
                        case 0:
                            switchrange_image.setImageResource(R.drawable.signal0_nv);
                            break;
                        case 1:
                            switchrange_image.setImageResource(R.drawable.signal1_nv);
                            break;
                        case 2:
                            switchrange_image.setImageResource(R.drawable.signal2_nv);
                            break;
                        case 3:
                            switchrange_image.setImageResource(R.drawable.signal3_nv);
                            break;
                        case 4:
                            switchrange_image.setImageResource(R.drawable.signal4_nv);
                            break;
                    }
                }

                // On a move not caused by typing, e.g. a drag, usingSlider is raised before the
                // text is written, so the text listener sees an echo; the text then gets that
                // step's decibel value through the same table used at startup.
                if(!usingDecibels) //Slider activated
                {
                    usingSlider = true;
                    switch (progress) {
                        case 0:
                            decibel_editText.setText("-85");
                            break;
                        case 1:
                            decibel_editText.setText("-80");
                            break;
                        case 2:
                            decibel_editText.setText("-70");
                            break;
                        case 3:
                            decibel_editText.setText("-60");
                            break;
                        case 4:
                            decibel_editText.setText("0");
                            break;
                        default:
                            decibel_editText.setText("-70");
                            break;
                    }
                }
                else //Slider moved because the decibel text was edited
                {
                    // The move came from typing, so the typed text stays and the flag is cleared.
                    usingDecibels = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only when a touch ends, so a step set from the decibel text isn't stored
                // as "switchrange" until the next drag.
                MainActivity.changePreference("switchrange", progress);
            }
        });

        ask_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In the free version this also runs on the forced re-check, saving true again.
                MainActivity.changePreference("asktoswitch", isChecked);
            }
        });

        truncate_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.changePreference("notruncate", isChecked);
            }
        });

        foreground_checkbox = (CheckBox) findViewById(R.id.foreground_checkBox);
        // Defaults to checked when "foreground" was never saved.
        foreground_checkbox.setChecked(MainActivity.mSharedPreferences.getBoolean("foreground", true));
        foreground_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.changePreference("foreground", isChecked);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_home) {
            // The home action closes this screen and returns to the previous one on the back
            // stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
