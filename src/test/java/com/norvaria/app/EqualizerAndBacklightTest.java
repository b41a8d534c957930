/*
 * Exercises the main screen's equalizer and backlight controls against the connected headphones.
 * Sliders and labels must show the values the headphones report, and touches or set positions must
 * write the changed bytes, while an unchanged value is not written again. Tests reach the main
 * screen through connectToMain, touch sliders with drag and build equalizer bytes with equalizer.
 */
package com.norvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaygoo.widget.RangeSeekBar;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ui.activities.MainActivity;
import com.norvaria.app.utils.ColorSeekBar;

import org.junit.Test;

public class EqualizerAndBacklightTest extends AppHarness {

    private MainActivity connectToMain() {
        MainActivity main = (MainActivity) follow(pickHeadphones(), MainActivity.class);
        // pass(200) runs three 100 ms steps, 300 ms of looper time, so the equalizer's delayed
        // first fill has run before the sliders are read.
        pass(200);
        return main;
    }

    /** A finger put down and lifted at a fraction of the slider's track. */
    private static void drag(View slider, float fraction) {
        float radius = slider.getHeight() / 2f;
        // The track is taken as inset by half the slider's height at each end; a 500 by 50 slider
        // puts fraction 0.5 at 25 + 0.5 × 450 = 250.
        float x = radius + fraction * (slider.getWidth() - 2 * radius);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, radius, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, radius, 0));
    }

    private static byte[] equalizer(int enabled, int... gains) {
        // The enable byte comes first, then each given gain at 1 + 4 × band, so a fifth gain lands
        // at index 17; the frequency and Q bytes stay 0.
        byte[] data = new byte[21];
        data[0] = (byte) enabled;
        for (int band = 0; band < gains.length; band++) {
            data[1 + 4 * band] = (byte) gains[band];
        }
        return data;
    }

    @Test
    public void slidersShowTheDeviceGainsAndADragWritesTheBand() {
        headphones.setEqualizer(equalizer(1, 5, -3, 0, 7, -10));
        MainActivity main = connectToMain();
        RangeSeekBar band1 = main.findViewById(R.id.band1);
        RangeSeekBar band3 = main.findViewById(R.id.band3);
        assertEquals(5f, band1.getRangeSeekBarState()[0].value, 0f);
        assertEquals(-10f, ((RangeSeekBar) main.findViewById(R.id.band5)).getRangeSeekBarState()[0].value, 0f);
        assertEquals("7 dB", ((TextView) main.findViewById(R.id.band4_value)).getText().toString());
        ImageView chart = main.findViewById(R.id.equalizer_img);
        // The response curve appears asynchronously, so the test waits for both the image and its
        // background.
        waitFor("the response curve", () -> chart.getDrawable() != null && chart.getBackground() != null);

        // 0.8125 of -20..20 dB is 12.5 dB, stored as 12 in the signed gain byte.
        drag(band3, 0.8125f);

        assertEquals("12 dB", ((TextView) main.findViewById(R.id.band3_value)).getText().toString());
        // Band 3's gain is index 9 of the written bytes; index 5 is band 2's gain, which must keep
        // its -3.
        waitFor("the EQ write", () -> headphones.value(BleDeviceOperation.DEVICE_EQ_CHAR_UUID)[9] == 12);
        byte[] written = headphones.value(BleDeviceOperation.DEVICE_EQ_CHAR_UUID);
        assertEquals(1, written[0]);
        assertEquals(-3, written[5]);
        int writes = headphones.writes().size();
        // The same drag again must not add a write, since the equalizer bytes would not change.
        drag(band3, 0.8125f);
        pass(200);
        assertEquals("an unchanged equalizer is not written again", writes, headphones.writes().size());
    }

    @Test
    public void theEnableButtonTurnsTheEqualizerOffAndLocksTheSliders() {
        headphones.setEqualizer(equalizer(1, 5, 0, 0, 0, 0));
        MainActivity main = connectToMain();
        assertEquals(app.getString(R.string.disable_eq), ((TextView) main.findViewById(R.id.eq_enable_text)).getText().toString());

        // Disabling shows 0 on locked sliders, yet index 1 of the written bytes keeps band 1's
        // gain of 5, so only the enable byte changes.
        tap(main, R.id.eq_enable_container);

        RangeSeekBar band1 = main.findViewById(R.id.band1);
        assertFalse(band1.isEnabled());
        assertEquals(0f, band1.getRangeSeekBarState()[0].value, 0f);
        assertEquals(app.getString(R.string.enable_eq), ((TextView) main.findViewById(R.id.eq_enable_text)).getText().toString());
        waitFor("the EQ write", () -> headphones.value(BleDeviceOperation.DEVICE_EQ_CHAR_UUID)[0] == 0);
        assertEquals(5, headphones.value(BleDeviceOperation.DEVICE_EQ_CHAR_UUID)[1]);
        drag(band1, 1f);
        assertEquals(0f, band1.getRangeSeekBarState()[0].value, 0f);
    }

    @Test
    public void backlightControlsShowTheDeviceColourAndWriteChanges() {
        // The three backlight bytes are read into a colour bar position of 200 and a brightness of
        // 40.
        headphones.setBacklightHsv(new byte[]{(byte) 200, (byte) 255, 40});
        MainActivity main = connectToMain();
        tap(main, R.id.vu_container);
        ColorSeekBar colour = main.findViewById(R.id.color_seek_bar);
        RangeSeekBar brightness = main.findViewById(R.id.brightness_seek_bar);
        assertEquals(200, colour.getColorBarPosition());
        assertEquals(40f, brightness.getRangeSeekBarState()[0].value, 0f);

        // Position 288 is written as 255 and 127 in the first two bytes, and the third byte keeps
        // the brightness of 40.
        colour.setColorBarPosition(288);
        waitFor("the colour write", () -> headphones.value(
                BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID)[1] == 127);
        assertArrayEquals(new byte[]{(byte) 255, 127, 40},
                headphones.value(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID));

        drag(brightness, 0.75f);
        waitFor("the brightness write", () -> headphones.value(
                BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID)[2] == 75);
    }

    @Test
    public void colourBarMapsHuesThenFallingSaturation() {
        MainActivity main = connectToMain();
        tap(main, R.id.vu_container);
        ColorSeekBar colour = main.findViewById(R.id.color_seek_bar);

        // A position past the end clamps to MAX_POSITION, which is white and written with a second
        // byte of 0; position 0 is opaque red.
        colour.setColorBarPosition(400);
        assertEquals(ColorSeekBar.MAX_POSITION, colour.getColorBarPosition());
        waitFor("white", () -> headphones.value(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID)[1] == 0);
        assertEquals(0xFFFFFFFF, ColorSeekBar.colorAt(ColorSeekBar.MAX_POSITION));
        assertEquals(0xFFFF0000, ColorSeekBar.colorAt(0));
        int writes = headphones.writes().size();
        // Setting the position the bar already has must not add a write.
        colour.setColorBarPosition(ColorSeekBar.MAX_POSITION);
        pass(200);
        assertEquals("an unchanged colour is not written again", writes, headphones.writes().size());
    }
}
