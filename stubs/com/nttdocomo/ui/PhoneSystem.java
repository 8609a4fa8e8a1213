// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** Phone devices as a table of numbers: nothing lights, vibrates or folds here. */
public class PhoneSystem {
    public static final int DEV_BACKLIGHT = 0, DEV_VIBRATOR = 1, DEV_FOLDING = 2;
    public static final int ATTR_FOLDING_CLOSE = 0, ATTR_FOLDING_OPEN = 1;
    public static final int ATTR_VIBRATOR_OFF = 0, ATTR_VIBRATOR_ON = 1;
    private static final int[] ATTRIBUTES = new int[16];

    static {
        ATTRIBUTES[DEV_BACKLIGHT] = 1;
        ATTRIBUTES[DEV_FOLDING] = ATTR_FOLDING_OPEN;
    }

    PhoneSystem() { }

    public static synchronized int getAttribute(int attr) { return ATTRIBUTES[check(attr)]; }

    public static synchronized void setAttribute(int attr, int value) {
        ATTRIBUTES[check(attr)] = value;
    }

    private static int check(int attr) {
        if (attr < 0 || attr >= ATTRIBUTES.length) {
            throw new IllegalArgumentException("phone attribute " + attr);
        }
        return attr;
    }
}
