/*
 * Builds the settings panel as a vertical LinearLayout. It holds music and sound seek bars, a
 * two-choice radio group, a warning toggle, and a row with the auto-mode toggle that is shown only
 * in debug mode; outside release builds that row also has a short-game toggle. Moving a seek bar
 * sends the volume to the game's sound object at once, and the auto toggle forwards its state to
 * game.setAutoMode. read and write store the two volumes as bytes and then the warning and rb2
 * states as booleans, in the same order, and init sets the defaults. The getters read the current
 * choices straight from the widgets.
 */
package com.obtatix.premium;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtatix.mgp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Config extends LinearLayout {
    private final Premium game;

    private SeekBar musicBar;
    private SeekBar soundBar;
    private ToggleButton autoButton;
    private ToggleButton shortButton;
    private ToggleButton warningButton;
    private RadioButton rb1;
    private RadioButton rb2;

    /**
     * Holds the auto-mode row, plus the short-game row outside release builds; it is built once
     * here and attached or detached by setDebugMode.
     */
    private ViewGroup autoView;

    Config(final Premium g) {
        super(g);
        game = g;

        musicBar = new SeekBar(g);
        musicBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, whether it comes from the user or from
                // setProgress in read and init.
                setMusicVolume();
            }
        });
        soundBar = new SeekBar(g);
        soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setSoundVolume();
            }
        });
        warningButton = new ToggleButton(g);
        autoButton = new ToggleButton(g);
        autoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.setAutoMode(isChecked);
            }
        });
        // The button starts unchecked, so this is not a change and produces no setAutoMode call.
        autoButton.setChecked(false);

        shortButton = new ToggleButton(g);

        // 10 density-independent units in pixels: at density 2.0 this is 20.
        final int margin = (int) (10 * g.getDisplayDensity());
        final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, 0, margin, 0);
        // Each seek bar has a fixed width of 140 density-independent units.
        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                (int) (140 * g.getDisplayDensity()), LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView t1 = new TextView(g);
        t1.setText(R.string.config1);
        t1.setTextColor(Color.WHITE);
        t1.setTextSize(20);
        final LinearLayout l1 = new LinearLayout(g);
        l1.addView(t1, lp1);
        l1.addView(musicBar, lp2);

        final TextView t2 = new TextView(g);
        t2.setText(R.string.config2);
        t2.setTextColor(Color.WHITE);
        t2.setTextSize(20);
        final LinearLayout l2 = new LinearLayout(g);
        l2.addView(t2, lp1);
        l2.addView(soundBar, lp2);

        setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows get side and top margins only; the warning row below adds its own bottom margin.
        params.setMargins(margin, margin, margin, 0);
        addView(l1, params);
        addView(l2, params);

        final TextView t5 = new TextView(g);
        t5.setText(R.string.config6);
        t5.setTextColor(Color.WHITE);
        t5.setTextSize(20);
        final FrameLayout f = new FrameLayout(g);
        f.addView(t5, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));
        final RadioGroup rg = new RadioGroup(g);
        rg.setOrientation(LinearLayout.HORIZONTAL);
        final RadioGroup.LayoutParams rgp = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // Each radio button is shifted by twice the margin so the two choices stand apart.
        rgp.setMargins(margin * 2, 0, 0, 0);
        rb1 = new RadioButton(g);
        rb1.setText(R.string.config7);
        rg.addView(rb1, rgp);
        rb2 = new RadioButton(g);
        rb2.setText(R.string.config8);
        rg.addView(rb2, rgp);
        f.addView(rg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        addView(f, params);
        // rb1 is the default choice, which isFemale reports as false.
        rb1.setChecked(true);

        final TextView t4 = new TextView(g);
        t4.setText(R.string.config3);
        t4.setTextColor(Color.WHITE);
        t4.setTextSize(20);
        final FrameLayout f1 = new FrameLayout(g);
        f1.addView(t4, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));
        f1.addView(warningButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(margin, margin, margin, margin);
        addView(f1, params1);

        final TextView t3 = new TextView(g);
        t3.setText(R.string.config4);
        t3.setTextColor(Color.WHITE);
        t3.setTextSize(20);
        autoView = new LinearLayout(g);
        autoView.addView(t3);
        autoView.addView(autoButton);

        // In release builds shortButton is created but never shown, so isShortGame keeps returning
        // its unchecked state.
        if (!g.isRelease()) {
            final TextView t31 = new TextView(g);
            t31.setText(R.string.config5);
            t31.setTextColor(Color.WHITE);
            t31.setTextSize(20);
            autoView.addView(t31);
            autoView.addView(shortButton);
        }
        // Attaches autoView at once when the game starts in debug mode.
        setDebugMode(g.isDebug());

        setBackgroundColor(Color.BLUE);
    }

    void read(DataInputStream in) throws IOException {
        // Volumes fit in a byte because the bars keep the default maximum of 100.
        musicBar.setProgress(in.readByte());
        soundBar.setProgress(in.readByte());
        // A bar already at the saved value reports no change, so the volumes are set here too.
        setMusicVolume();
        setSoundVolume();
        warningButton.setChecked(in.readBoolean());
        if (in.readBoolean()) {
            // Checking one button in the RadioGroup unchecks the other, so only the stored boolean
            // decides the choice.
            rb2.setChecked(true);
        } else {
            rb1.setChecked(true);
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(musicBar.getProgress());
        out.writeByte(soundBar.getProgress());
        out.writeBoolean(warningButton.isChecked());
        // isFemale reads rb2, so this boolean stores that choice.
        out.writeBoolean(rb2.isChecked());
    }

    void init() {
        // Defaults: music 65, sound 80. These setProgress calls fire the listeners, so the volumes
        // are applied too.
        musicBar.setProgress(65);
        soundBar.setProgress(80);
        warningButton.setChecked(true);
        rb1.setChecked(true);
    }

    void setDebugMode(boolean isDebug) {
        if (isDebug) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final int margin = (int) (10 * game.getDisplayDensity());
            params.setMargins(margin, 0, margin, margin);
            addView(autoView, params);
        } else {
            removeView(autoView);
            // Unchecking fires the listener, so the game's auto mode is switched off if it was on.
            autoButton.setChecked(false);
        }
    }

    private void setMusicVolume() {
        game.getSound().setMusicVolume(musicBar.getProgress());
    }

    private void setSoundVolume() {
        game.getSound().setSoundVolume(soundBar.getProgress());
    }

    boolean isAuto() {
        return autoButton.isChecked();
    }

    boolean isWarning() {
        return warningButton.isChecked();
    }

    boolean isShortGame() {
        return shortButton.isChecked();
    }

    boolean isFemale() {
        return rb2.isChecked();
    }
}
