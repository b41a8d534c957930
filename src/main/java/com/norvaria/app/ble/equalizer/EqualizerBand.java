package com.norvaria.app.ble.equalizer;

/**
 * Class that represents one equalizer band (that is, feq, gain and q).
 */
public class EqualizerBand {
    /**
     * Plain mutable holder: frequency in Hz, gain in dB and Q, with no range checks.
     */
    public double mFreq;
    public double mGain;
    public double mQ;

    /**
     * Constructor. Requires all the fields to create an Eq Band.
     */
    public EqualizerBand(double freq, double gain, double q) {
        mFreq = freq;
        mGain = gain;
        mQ = q;
    }

}
