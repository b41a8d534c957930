package com.norvaria.app.ble.equalizer;

import com.norvaria.app.utils.BleUtils;

import timber.log.Timber;

/**
 * Class that represents the Equalizer data for a BLE device.
 */
public class BleDeviceEqualizer {
    // Number of frequency bands for equalizer
    public final static int EQUALIZER_BANDS_SIZE = 5;
    // Supported gain values range for Equalizer Bands
    public final static int MIN_GAIN_VALUE = -20; // in dB
    public final static int MAX_GAIN_VALUE = 20; // in dB
    // Supported frequency values range for Equalizer Bands
    public final static int MIN_FREQ_VALUE = 20; // in Hz
    public final static int MAX_FREQ_VALUE = 20000; // in Hz
    // Supported q value range for Equalizer Bands
    public final static int MIN_Q_VALUE = 1;
    public final static int MAX_Q_VALUE = 10;
    /**
     * Q is sent as Q × 10 in one byte. Q 1.0 is sent as 10, and MAX_Q_VALUE 10 as 100.
     */
    public final static float Q_FACTOR = 10f;
    // Data structure: single byte to enable eq, 1 byte gain; 2 bytes freq; 1 byte Q * Q_FACTOR (split in 5). Total 21 bytes
    public final static int EQ_DATA_SIZE = 1 + (EQUALIZER_BANDS_SIZE * 4);
    public final static int MIN_X_AXIS_VALUE = MIN_FREQ_VALUE;
    public final static int MAX_X_AXIS_VALUE = 23000;

    // Default values for all the freq. bands
    public final static int DEFAULT_GAIN_VALUE = 0;
    public final static int DEFAULT_FREQ_VALUE = 1000;
    public final static int DEFAULT_Q_VALUE = 2;

    private final static int DEFAULT_FREQ0_VALUE = 100;
    /**
     * These defaults are written straight into the bands. 0.748 is below MIN_Q_VALUE, so setQ
     * would reject it.
     */
    private final static double DEFAULT_Q0_VALUE = 1;
    private final static int DEFAULT_FREQ1_VALUE = 340;
    private final static double DEFAULT_Q1_VALUE = 0.748;
    private final static int DEFAULT_FREQ2_VALUE = 1000;
    private final static double DEFAULT_Q2_VALUE = 0.748;
    private final static int DEFAULT_FREQ3_VALUE = 2600;
    private final static double DEFAULT_Q3_VALUE = 0.748;
    private final static int DEFAULT_FREQ4_VALUE = 10000;
    private final static double DEFAULT_Q4_VALUE = 1.0f;
    // Array index values for the eq data
    private final static int ENABLE_VALUE_INDEX = 0;
    /**
     * Resulting layout, 21 bytes: enable 0; band n at base 1 + 4n, with gain at base, frequency at
     * base+1 and base+2, and Q at base+3. Band 4 occupies 17 to 20.
     */
    private final static int GAIN0_VALUE_INDEX = ENABLE_VALUE_INDEX + 1;
    private final static int FREQ0_VALUE_INDEX = GAIN0_VALUE_INDEX + 1;
    private final static int Q0_VALUE_INDEX = FREQ0_VALUE_INDEX + 2;
    private final static int GAIN1_VALUE_INDEX = Q0_VALUE_INDEX + 1;
    private final static int FREQ1_VALUE_INDEX = GAIN1_VALUE_INDEX + 1;
    private final static int Q1_VALUE_INDEX = FREQ1_VALUE_INDEX + 2;
    private final static int GAIN2_VALUE_INDEX = Q1_VALUE_INDEX + 1;
    private final static int FREQ2_VALUE_INDEX = GAIN2_VALUE_INDEX + 1;
    private final static int Q2_VALUE_INDEX = FREQ2_VALUE_INDEX + 2;
    private final static int GAIN3_VALUE_INDEX = Q2_VALUE_INDEX + 1;
    private final static int FREQ3_VALUE_INDEX = GAIN3_VALUE_INDEX + 1;
    private final static int Q3_VALUE_INDEX = FREQ3_VALUE_INDEX + 2;
    private final static int GAIN4_VALUE_INDEX = Q3_VALUE_INDEX + 1;
    private final static int FREQ4_VALUE_INDEX = GAIN4_VALUE_INDEX + 1;
    private final static int Q4_VALUE_INDEX = FREQ4_VALUE_INDEX + 2;

    // Array of the eq bands
    EqualizerBand[] mEqualizerBands = new EqualizerBand[EQUALIZER_BANDS_SIZE];

    /**
     * False by default and sent as byte 0.
     */
    boolean mEqEnabled = false;

    /**
     * Default constructor.
     */
    public BleDeviceEqualizer() {
        // All gains start at 0 dB with per-band default frequency and Q. The enable flag stays
        // false.
        mEqualizerBands[0] = new EqualizerBand(DEFAULT_FREQ0_VALUE, DEFAULT_GAIN_VALUE, DEFAULT_Q0_VALUE);
        mEqualizerBands[1] = new EqualizerBand(DEFAULT_FREQ1_VALUE, DEFAULT_GAIN_VALUE, DEFAULT_Q1_VALUE);
        mEqualizerBands[2] = new EqualizerBand(DEFAULT_FREQ2_VALUE, DEFAULT_GAIN_VALUE, DEFAULT_Q2_VALUE);
        mEqualizerBands[3] = new EqualizerBand(DEFAULT_FREQ3_VALUE, DEFAULT_GAIN_VALUE, DEFAULT_Q3_VALUE);
        mEqualizerBands[4] = new EqualizerBand(DEFAULT_FREQ4_VALUE, DEFAULT_GAIN_VALUE, DEFAULT_Q4_VALUE);
    }

    /**
     * Copy Constructor.
     */
    public BleDeviceEqualizer(BleDeviceEqualizer bleDeviceEq) {
        // New band objects are built, so edits to the copy do not reach the source bands. The
        // enable flag is copied too.
        mEqEnabled = bleDeviceEq.mEqEnabled;
        mEqualizerBands[0] = new EqualizerBand(bleDeviceEq.getFrequency(0), bleDeviceEq.getGain(0), bleDeviceEq.getQ(0));
        mEqualizerBands[1] = new EqualizerBand(bleDeviceEq.getFrequency(1), bleDeviceEq.getGain(1), bleDeviceEq.getQ(1));
        mEqualizerBands[2] = new EqualizerBand(bleDeviceEq.getFrequency(2), bleDeviceEq.getGain(2), bleDeviceEq.getQ(2));
        mEqualizerBands[3] = new EqualizerBand(bleDeviceEq.getFrequency(3), bleDeviceEq.getGain(3), bleDeviceEq.getQ(3));
        mEqualizerBands[4] = new EqualizerBand(bleDeviceEq.getFrequency(4), bleDeviceEq.getGain(4), bleDeviceEq.getQ(4));
    }


    /**
     * Method used to get the byte array that represents the Equalizer Data in the proper data structure
     * @return The Equalizer Data array
     */
    public byte[] getEqualizerData() {
        // All five bands are written whatever the enable flag is.
        byte[] data = new byte[EQ_DATA_SIZE];

        // Enable
        data[ENABLE_VALUE_INDEX] = mEqEnabled ? (byte) 1 : (byte) 0;

        // EQ bands (gain, freq, q)
        data[GAIN0_VALUE_INDEX] = (byte)mEqualizerBands[0].mGain; // Gain (signed 8 bits: -127 - 127) dB
        // The double frequency is truncated to whole Hz. The 20000 Hz maximum fits in 16 bits.
        BleUtils.integerToTwoOctets(data, FREQ0_VALUE_INDEX, (int)mEqualizerBands[0].mFreq); // freq (2 bytes) Hz
        // The double-to-byte cast truncates toward zero, so 0.748 × 10 = 7.48 is sent as 7.
        data[Q0_VALUE_INDEX] = (byte)(mEqualizerBands[0].mQ * Q_FACTOR); // q ( 0-255)
        data[GAIN1_VALUE_INDEX] = (byte)mEqualizerBands[1].mGain; // Gain (signed 8 bits: -127 - 127) dB
        BleUtils.integerToTwoOctets(data, FREQ1_VALUE_INDEX, (int)mEqualizerBands[1].mFreq); // freq (2 bytes) Hz
        data[Q1_VALUE_INDEX] = (byte)(mEqualizerBands[1].mQ * Q_FACTOR); // q (0-255)
        data[GAIN2_VALUE_INDEX] = (byte)mEqualizerBands[2].mGain; // Gain (signed 8 bits: -127 - 127) dB
        BleUtils.integerToTwoOctets(data, FREQ2_VALUE_INDEX, (int)mEqualizerBands[2].mFreq); // freq (2 bytes) Hz
        data[Q2_VALUE_INDEX] = (byte)(mEqualizerBands[2].mQ * Q_FACTOR); // q (0-255)
        data[GAIN3_VALUE_INDEX] = (byte)mEqualizerBands[3].mGain; // Gain (signed 8 bits: -127 - 127) dB
        BleUtils.integerToTwoOctets(data, FREQ3_VALUE_INDEX, (int)mEqualizerBands[3].mFreq); // freq (2 bytes) Hz
        data[Q3_VALUE_INDEX] = (byte)(mEqualizerBands[3].mQ * Q_FACTOR); // q (0-255)
        data[GAIN4_VALUE_INDEX] = (byte)mEqualizerBands[4].mGain; // Gain (signed 8 bits: -127 - 127) dB
        BleUtils.integerToTwoOctets(data, FREQ4_VALUE_INDEX, (int)mEqualizerBands[4].mFreq); // freq (2 bytes) Hz
        data[Q4_VALUE_INDEX] = (byte)(mEqualizerBands[4].mQ * Q_FACTOR); // q (0-255)

        return data;
    }

    /**
     * Returns the live band with no index or range check. Changes made through it skip the setter
     * limits.
     */
    public EqualizerBand getBand(int eqBandNum) {
        return mEqualizerBands[eqBandNum];
    }

    /**
     * Gain getter
     * @param eqBandNum (0 - 4)
     * @return The gain value of the band (in db)
     */
    public double getGain(int eqBandNum) {
        // An out-of-range band is only logged. The array access below then throws
        // ArrayIndexOutOfBoundsException.
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when getting gain", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        return mEqualizerBands[eqBandNum].mGain;
    }

    /**
     * Gain setter.
     * @param eqBandNum (0 - 4)
     * @param gainDb The gain in DB
     */
    public void setGain(int eqBandNum, double gainDb) {
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when setting gain", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        // Inclusive bounds. An out-of-range gain is logged and ignored, and the previous gain is
        // kept.
        if (gainDb < MIN_GAIN_VALUE || gainDb > MAX_GAIN_VALUE) {
            Timber.d("Gain received (%f) is not within the range (%d, %d)", gainDb, MIN_GAIN_VALUE, MAX_GAIN_VALUE);
            return;
        }

        mEqualizerBands[eqBandNum].mGain = gainDb;

    }

    /**
     * Frequency getter
     * @param eqBandNum (0 - 4)
     * @return The frequency for the band  (in Hz)
     */
    public double getFrequency(int eqBandNum) {
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when getting frequency", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        return mEqualizerBands[eqBandNum].mFreq;
    }

    /**
     * Frequency setter.
     * @param eqBandNum (0 - 4)
     * @param freqHz The frequency in Hz
     */
    public void setFrequency(int eqBandNum, double freqHz) {
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when setting frequency", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        // Inclusive bounds. Out-of-range input is logged and ignored.
        if (freqHz < MIN_FREQ_VALUE || freqHz > MAX_FREQ_VALUE) {
            Timber.d("Freq received (%f) is not within the range (%d, %d)", freqHz, MIN_FREQ_VALUE, MAX_FREQ_VALUE);
            return;
        }

        mEqualizerBands[eqBandNum].mFreq = freqHz;

    }

    /**
     * Q getter
     * @param eqBandNum (0 - 4)
     * @return The Q value of the band
     */
    public double getQ(int eqBandNum) {
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when getting Q", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        return mEqualizerBands[eqBandNum].mQ;
    }

    /**
     * Q setter.
     * @param eqBandNum (0 - 4)
     * @param q The q value (1 - 10)
     */
    public void setQ(int eqBandNum, double q) {
        if(eqBandNum < 0 || eqBandNum >= EQUALIZER_BANDS_SIZE) {
            Timber.d("Band received (%d) is not within the range (%d, %d) when setting Q", eqBandNum, 0, EQUALIZER_BANDS_SIZE-1);
        }
        // Inclusive bounds of 1 to 10. Out-of-range input is logged and ignored.
        if (q < MIN_Q_VALUE || q > MAX_Q_VALUE) {
            Timber.d("Q received (%f) is not within the range (%d, %d)", q, MIN_Q_VALUE, MAX_Q_VALUE);
            return;
        }

        mEqualizerBands[eqBandNum].mQ = q;

    }

    public void setEqEnabled(boolean isEnable) {
        mEqEnabled = isEnable;
    }
    public boolean isEqEnabled() {
        return mEqEnabled;
    }

    /**
     * Method used to create a new BleDeviceEqualizer object from the raw Equalizer Data
     * @param rawData Raw equalizer data that follows the defined data structure for an Equalizer Object
     * @return A BleDeviceEqualizer that represents the equalizer data in the raw data.
     */
    public static BleDeviceEqualizer create(byte[] rawData) {
        // rawData must hold at least 18 bytes (gain 4 is at index 17), or an exception is thrown.
        // Enabled only when byte 0 is exactly 1. Gains are read as signed bytes, so 0xF6 gives
        // -10, and they are not checked against ±20 dB.
        BleDeviceEqualizer bleDeviceEqualizer = new BleDeviceEqualizer();

        // Enable value
        bleDeviceEqualizer.mEqEnabled = rawData[ENABLE_VALUE_INDEX] == 1;

        // Frequency bands data
        // Raw int values retrieved according to the Equalizer Data's Data Structure
        // Current data structure for band eq object:
        // 1 byte gain + 2 bytes frequency + 1 byte Q
        // ------------
        // Total: 4
        // Total Eq Object size: 4 * EQUALIZER_BANDS_SIZE
        // Enable Value Index = 0

        // Only the gains are read; frequency and Q keep the default values
        bleDeviceEqualizer.mEqualizerBands[0].mGain = rawData[GAIN0_VALUE_INDEX];
        // The frequency and Q bytes in rawData are ignored. Each band is reset to the same
        // defaults the constructor set.
        bleDeviceEqualizer.mEqualizerBands[0].mFreq = DEFAULT_FREQ0_VALUE;
        bleDeviceEqualizer.mEqualizerBands[0].mQ = DEFAULT_Q0_VALUE;

        bleDeviceEqualizer.mEqualizerBands[1].mGain = rawData[GAIN1_VALUE_INDEX];
        bleDeviceEqualizer.mEqualizerBands[1].mFreq = DEFAULT_FREQ1_VALUE;
        bleDeviceEqualizer.mEqualizerBands[1].mQ = DEFAULT_Q1_VALUE;

        bleDeviceEqualizer.mEqualizerBands[2].mGain = rawData[GAIN2_VALUE_INDEX];
        bleDeviceEqualizer.mEqualizerBands[2].mFreq = DEFAULT_FREQ2_VALUE;
        bleDeviceEqualizer.mEqualizerBands[2].mQ = DEFAULT_Q2_VALUE;

        bleDeviceEqualizer.mEqualizerBands[3].mGain = rawData[GAIN3_VALUE_INDEX];
        bleDeviceEqualizer.mEqualizerBands[3].mFreq = DEFAULT_FREQ3_VALUE;
        bleDeviceEqualizer.mEqualizerBands[3].mQ = DEFAULT_Q3_VALUE;

        bleDeviceEqualizer.mEqualizerBands[4].mGain = rawData[GAIN4_VALUE_INDEX];
        bleDeviceEqualizer.mEqualizerBands[4].mFreq = DEFAULT_FREQ4_VALUE;
        bleDeviceEqualizer.mEqualizerBands[4].mQ = DEFAULT_Q4_VALUE;

        return bleDeviceEqualizer;
    }
}
