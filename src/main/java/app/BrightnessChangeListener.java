/*
 * Applies each seek bar position to the window at once and persists it, so both a drag and a
 * setProgress call take effect and survive a restart.
 */
package app;

import android.widget.SeekBar;

import app.storage.SpUtils;

import com.brateria.visualchart.MainActivity;

/**
 * Sets the window brightness from the seek bar and saves it as SET_LIGHT, which MainActivity applies at start.
 */
public class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final MainActivity activity;

    public BrightnessChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Utils.setBrightness(activity, progress);
        // fromUser is not checked, so programmatic changes are saved too: progress 51 is stored
        // and gives a brightness of 51 / 255 = 0.2.
        SpUtils.getInstance().prefs.edit().putInt("SET_LIGHT", progress).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
