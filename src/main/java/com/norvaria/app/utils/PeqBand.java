/*
 * Builds biquad filter bands (low shelf, high shelf and peaking) by computing coefficients at a
 * fixed sample rate, and evaluates a band's magnitude response in dB at chosen frequencies. The
 * factory methods fill the coefficient fields, getResponse reads them and adds mGain, and logSpace
 * produces a frequency axis to pass to it. The bare constructor leaves every coefficient zero, so
 * getResponse on such a band divides zero by zero and returns NaN; a band should come from a
 * factory method first.
 */
package com.norvaria.app.utils;

public class PeqBand {

    /**
     * Every normalization divides by this rate, so the coefficients suit only 48 kHz audio; e.g. 1
     * kHz gives freqNorm of about 0.0208.
     */
    private static final double ASSUMED_SAMPLE_FREQ_HZ = 48000;

    //equation is y{0} = (B0 * x{0}) + (B1 * x{-1}) + (B2 * x{-2}) - (A1 * y{-1}) - (A2 * y{-2})
    private double mB0;
    private double mB1;
    private double mB2;
    private double mA0;
    private double mA1;
    private double mA2;
    /**
     * Flat dB offset added to every response point; only createHighShelf sets it to a nonzero
     * value.
     */
    private double mGain;

    public PeqBand(){
        mB0 = 0;
        mB1 = 0;
        mB2 = 0;
        mA0 = 0;
        mA1 = 0;
        mA2 = 0;
        mGain = 0;
    }


    /**
     * Creates a first or second order low shelf band.
     * @param frequencyHz Desired cutoff frequency
     */
    public static PeqBand createLowShelf(double frequencyHz, double q, double gain, int shelfOrder) {
        PeqBand ret = new PeqBand();

        double freqNorm = frequencyHz / ASSUMED_SAMPLE_FREQ_HZ;
        double bandGainFactor = Math.tan(Math.PI * freqNorm);      // bilinear transform constant
        // The lower band edge as a fraction of the center frequency, for edges spaced f0/q apart
        // around that center; e.g. q = 0.7071 gives about 0.518.
        double angularFrequencyFactor = (-1 / (2 * q) + Math.sqrt(Math.pow(1 / (2 * q), 2) + 1));
        double tanOmegac = Math.tan(angularFrequencyFactor * Math.PI * freqNorm);
        double tanOmegas = Math.tan(Math.PI * freqNorm);

        double k = (tanOmegac * tanOmegas) / (Math.pow(tanOmegac, 2) - Math.pow(tanOmegas, 2));
        // The gain is spread over the divisor, 40 for first order and 80 otherwise; e.g. 6 dB
        // first order gives B of about 1.413, so K is tan times 1.413 and K0 is tan divided by
        // 1.413.
        double B = Math.pow(10.0, gain / (shelfOrder == 1 ? 40 : 80)); // boost

        double K = bandGainFactor * B;
        double K0 = bandGainFactor / B;

        // Any shelfOrder other than 1 or 2 skips both branches and leaves every coefficient zero.
        if(shelfOrder == 1){
            ret.mB0 = (K + 1) / (K0 + 1);
            ret.mB1 = (K - 1) / (K0 + 1);
            ret.mB2 = 0;
            ret.mA0 = 1;
            ret.mA1 = (K0 - 1) / (1 + K0);
            ret.mA2 = 0;
        }
        else if(shelfOrder == 2){
            ret.mB0 = (1 + K/k + Math.pow(K,2) ) / (1 + K0/k + Math.pow(K0,2) );
            ret.mB1 = 2 * (Math.pow(K,2) -1) / (1 + K0/k + Math.pow(K0,2) );
            ret.mB2 = (1 - K/k + Math.pow(K,2)) / (1 + K0/k + Math.pow(K0,2));
            ret.mA0 = 1;
            ret.mA1 = 2 * (Math.pow(K0,2) -1)/(1+K0/k+Math.pow(K0,2));
            ret.mA2 = (1 - K0/k + Math.pow(K0,2))/(1 + K0/k + Math.pow(K0,2));
        }

        return ret;
    }

    /**
     * Creates a high shelf band from a low shelf with inverted gain, offset by the passed gain amount
     */
    public static PeqBand createHighShelf(double frequencyHz, double q, double gain, int order) {
        // For example, a gain of 6 builds a low shelf that cuts the bass by 6 dB, and the +6 dB
        // offset then leaves the bass at 0 dB and lifts the treble to +6 dB.
        PeqBand ret = createLowShelf(frequencyHz, q, -gain, order);
        ret.mGain = gain;
        return ret;
    }

    /**
     * Create Parametric Equalizer band
     *
     * @param frequency0 Center frequency
     * @param q Quality factor
     * @param dBgain Height of the resonance peak in dB
     */
    public static PeqBand createPeq(double frequency0, double q, double dBgain ) {

        PeqBand ret = new PeqBand();

        double freqNorm = frequency0 / ASSUMED_SAMPLE_FREQ_HZ; // normalized frequency
        double bandGainFactor = Math.tan(Math.PI * freqNorm);      // bilinear transform constant
        double angularFrequencyFactor = (-1 / (2 * q) + Math.sqrt(Math.pow(1 / (2 * q), 2) + 1));
        double tanOmegac = Math.tan(angularFrequencyFactor * Math.PI * freqNorm);
        double tanOmegas = Math.tan(Math.PI * freqNorm);

        double A = (tanOmegac * tanOmegas ) / (Math.pow(tanOmegac, 2) - Math.pow(tanOmegas, 2));

        // For peaking mode
        double B = A * Math.pow(10.0, dBgain/40);
        // B is taken from A before A is divided; if these lines were swapped, B would come out
        // without any gain scaling.
        A /= Math.pow(10.0, dBgain/40);

        // Numerator terms use A and denominator terms use B, so at dBgain 0 the two are equal,
        // each b coefficient matches its a coefficient, and the response is flat 0 dB.
        ret.mB0 = (1 + (bandGainFactor/A) + Math.pow(bandGainFactor,2)) / ( 1 + (bandGainFactor/B) + Math.pow(bandGainFactor,2) );
        ret.mB1 = (2 * (Math.pow(bandGainFactor, 2) - 1)) / (1 + (bandGainFactor/B) + Math.pow(bandGainFactor,2));
        ret.mB2 = (1 - bandGainFactor/A + Math.pow(bandGainFactor,2)) / (1 + bandGainFactor/B + Math.pow(bandGainFactor, 2));

        ret.mA0 = 1;
        ret.mA1 = (2 * (Math.pow(bandGainFactor, 2) - 1)) / (1 + (bandGainFactor/B) + Math.pow(bandGainFactor,2));
        ret.mA2 = (1 - (bandGainFactor/B) + Math.pow(bandGainFactor, 2)) / (1 + bandGainFactor/B + Math.pow(bandGainFactor, 2));

        return ret;
    }

    /**
     * Evaluates the transfer function at e^(-jω) for each input frequency in Hz and returns as
     * many dB values as there are inputs; an empty input gives an empty array.
     */
    public double[] getResponse(double[] xsFreq) {

        double[] xsFracFreqs = new double[xsFreq.length];
        for(int i = 0; i < xsFreq.length; i++) {
            xsFracFreqs[i] = 2 * Math.PI * xsFreq[i] / ASSUMED_SAMPLE_FREQ_HZ;
        }

        double rspRe;
        double rspIm;
        double dr1;
        double di1;
        double ar1;
        double sr;

        double[] ys = new double[xsFreq.length];
        for(int i = 0; i < xsFreq.length; i++) {

            double cosw = Math.cos(xsFracFreqs[i]);
            double nsinw = -Math.sin(xsFracFreqs[i]);
            double cos2w = Math.cos(2 * xsFracFreqs[i]);
            double nsin2w = -Math.sin(2 * xsFracFreqs[i]);

            // Do Numerator

            double numRe = mB0 + mB1 * cosw + mB2 * cos2w;
            double numIm = 0    + mB1 * nsinw + mB2 * nsin2w;

            // Do Denominator

            double denomRe = mA0 + mA1 * cosw + mA2 * cos2w;
            double denomIm = 0 + mA1 * nsinw + mA2 * nsin2w;

            // Only the squared magnitude |num|²/|den|² reaches the result, so rspRe and rspIm
            // serve just to form it.
            sr = denomRe * denomRe + denomIm * denomIm;
            ar1 = denomRe / sr;
            dr1 = ar1;
            di1 = denomIm / sr;

            // Do Response

            rspRe = numRe * dr1 - numIm * di1;
            rspIm = numRe * di1 + numIm * dr1;
            // Ten times log10 of the power equals 20·log10 of the magnitude; e.g. a magnitude of 2
            // gives about 6.02 dB, and a zero numerator gives negative infinity.
            double log10 = Math.log10(rspRe * rspRe + rspIm * rspIm);

            ys[i] = 10 * log10 + mGain;
        }


        return ys;
    }

    /**
     * Log space generator
     *
     * Returns numSteps values spaced evenly on a logarithmic scale from start to end.
     */
    public static double[] logSpace(int start, int end, int numSteps) {
        // For example, start 20, end 20000 and numSteps 4 give a step of ln 10 and the values 20,
        // 200, 2000 and 20000; with numSteps 1 the step divides by zero and the single value
        // becomes NaN.
        double endVal = Math.log(end) - Math.log(start);
        double mult = endVal/(numSteps - 1);

        double[] ret = new double[numSteps];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = Math.pow(Math.E, i * mult + Math.log(start));
        }
        return ret;
    }
}
