package com.jallafen.android.common.utils;

public class MathUtils {

    /**
     * Modulo that is never negative, e.g. getMod(-1, 5) gives 4.
     */
    public static int getMod(int a, int n) {
        return ((a % n) + n) % n;
    }

    /**
     * The middle of 1..n, e.g. 3 for 5.
     */
    public static int getMiddleOfNumber(int n) {
        return (n + 1) / 2;
    }
}
