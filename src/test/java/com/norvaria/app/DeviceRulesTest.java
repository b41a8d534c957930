/*
 * Checks rules that need no connection: the equalizer byte layout and its parsing, the ranges and
 * events of BleDevice, name length limits, firmware version comparison and the curves PeqBand
 * computes.
 */
package com.norvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.equalizer.BleDeviceEqualizer;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.AppUtils;
import com.norvaria.app.utils.PeqBand;

import org.junit.Test;

import java.util.List;

public class DeviceRulesTest extends AppHarness {

    @Test
    public void equalizerDataHasTheTwentyOneByteLayout() {
        BleDeviceEqualizer equalizer = new BleDeviceEqualizer();
        equalizer.setEqEnabled(true);
        equalizer.setGain(0, -7);
        equalizer.setGain(4, 20);

        byte[] data = equalizer.getEqualizerData();

        // The 21 bytes are an enable byte, then five bands of four bytes each: gain, frequency low
        // byte, frequency high byte and Q. Band n starts at 1 + 4n, so band 4's gain sits at index
        // 17.
        assertEquals(21, data.length);
        assertEquals(1, data[0]);
        // band 0: gain, 100 Hz least significant octet first, Q 1.0 as 10
        assertArrayEquals(new byte[]{-7, 100, 0, 10}, java.util.Arrays.copyOfRange(data, 1, 5));
        // band 2: 1000 Hz = 0x03E8, Q 0.748 sent as 7
        assertArrayEquals(new byte[]{0, (byte) 0xE8, 0x03, 7}, java.util.Arrays.copyOfRange(data, 9, 13));
        assertEquals(20, data[17]);
        assertEquals(10000, (data[18] & 0xFF) | (data[19] & 0xFF) << 8);
        // A copy made with the copy constructor must serialise to the same bytes.
        assertArrayEquals(data, new BleDeviceEqualizer(equalizer).getEqualizerData());
    }

    @Test
    public void equalizerReadsGainsAndEnableAndKeepsGainsWithinTwentyDecibels() {
        byte[] raw = new byte[21];
        raw[0] = 1;
        // 0xF6 read as a signed byte is -10, band 0's gain; raw[13] is band 3's gain.
        raw[1] = (byte) 0xF6;
        raw[13] = 15;
        raw[2] = 55; // frequency bytes are not taken from the device

        BleDeviceEqualizer equalizer = BleDeviceEqualizer.create(raw);

        assertTrue(equalizer.isEqEnabled());
        assertEquals(-10, equalizer.getGain(0), 0);
        assertEquals(15, equalizer.getGain(3), 0);
        assertEquals(100, equalizer.getFrequency(0), 0);
        // Only an enable byte of 1 counts as enabled; 2 does not.
        raw[0] = 2;
        assertFalse(BleDeviceEqualizer.create(raw).isEqEnabled());
        // Both 20.5 and -21 are ignored rather than clamped, since the gain stays 15; -20 is
        // accepted.
        equalizer.setGain(3, 20.5);
        equalizer.setGain(3, -21);
        assertEquals(15, equalizer.getGain(3), 0);
        equalizer.setGain(3, -20);
        assertEquals(-20, equalizer.getGain(3), 0);
    }

    @Test
    public void deviceKeepsOnlyValidBatteryColourAndEqualizerValues() {
        BleDevice device = new BleDevice();
        Events events = recordEvents();

        // 101 and -1 are ignored, leaving 0, and 40 is stored. Only the calls passing true with a
        // valid value post events: battery 100 and colour {1, 2, 3}.
        device.setBatteryLevel(101, true);
        device.setBatteryLevel(-1, true);
        assertEquals(0, device.getBatteryLevel());
        device.setBatteryLevel(100, true);
        device.setBatteryLevel(40, false);
        assertEquals(40, device.getBatteryLevel());
        device.setVuMeterBacklightColour(new byte[]{1, 2}, true);
        assertNull(device.getVuMeterBacklightColour());
        device.setVuMeterBacklightColour(new byte[]{1, 2, 3}, true);
        // A 20-byte array leaves the equalizer disabled, and 21 bytes with enable byte 1 turn it
        // on; the recorded codes show that neither call posts an event.
        device.setEqualizerData(new byte[20]);
        assertFalse(device.getEqualizer().isEqEnabled());
        byte[] enabled = new byte[21];
        enabled[0] = 1;
        device.setEqualizerData(enabled);
        assertTrue(device.getEqualizer().isEqEnabled());

        assertEquals(List.of(EventBusKeys.UI_DEVICE_BATTERY_LEVEL, EventBusKeys.UI_DEVICE_LED_COLOR), events.codes);
    }

    @Test
    public void namesMustHoldOneToTwentyCharacters() {
        assertFalse(BleDevice.isDeviceNameValid(null));
        assertFalse(BleDevice.isDeviceNameValid(""));
        assertTrue(BleDevice.isDeviceNameValid("12345678901234567890"));
        assertFalse(BleDevice.isDeviceNameValid("123456789012345678901"));
    }

    @Test
    public void firmwareUpdateIsNeededForAnOlderMajorOrMinorVersion() {
        // An older major or minor version needs an update and an equal or newer one does not; a
        // version without a minor part, or null, gives false.
        assertTrue(AppUtils.isFwUpdatedNeeded("1.40", "1.47"));
        assertTrue(AppUtils.isFwUpdatedNeeded("0.99", "1.47"));
        assertFalse(AppUtils.isFwUpdatedNeeded("1.47", "1.47"));
        assertFalse(AppUtils.isFwUpdatedNeeded("2.00", "1.47"));
        assertTrue(AppUtils.isFwUpdatedNeeded("1000.50", "1.47"));
        assertFalse(AppUtils.isFwUpdatedNeeded("1", "1.47"));
        assertFalse(AppUtils.isFwUpdatedNeeded(null, "1.47"));
    }

    @Test
    public void peqBandsShapeTheResponse() {
        double[] x = {20, 1000, 20000};

        // Zero gain is flat. A 6 dB peak at 1 kHz reaches 6 at its centre and stays near 0 at 20
        // Hz, and each shelf lifts its own end by more than 5 while the far end stays within 1.
        double[] flat = PeqBand.createPeq(1000, 1, 0).getResponse(x);
        double[] peak = PeqBand.createPeq(1000, 1, 6).getResponse(x);
        double[] lowShelf = PeqBand.createLowShelf(100, 1, 10, 1).getResponse(x);
        double[] highShelf = PeqBand.createHighShelf(10000, 1, 10, 1).getResponse(x);

        assertArrayEquals(new double[]{0, 0, 0}, flat, 1e-9);
        assertEquals(6, peak[1], 0.01);
        assertEquals(0, peak[0], 0.1);
        assertTrue(lowShelf[0] > 5 && Math.abs(lowShelf[2]) < 1);
        assertTrue(highShelf[2] > 5 && Math.abs(highShelf[0]) < 1);
        // Four points from 20 to 20000 share a constant ratio of 10.
        double[] space = PeqBand.logSpace(20, 20000, 4);
        assertArrayEquals(new double[]{20, 200, 2000, 20000}, space, 1e-9);
    }
}
