package com.norvaria.app.utils;

public class ArrayMathUtil {

    /**
     * @return a new array with a[i] + b[i] at each index of a; b must be at least as long.
     */
    public static double[] sum(final double[] a, final double[] b) {
        final double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] + b[i];
        }
        return result;
    }
}
