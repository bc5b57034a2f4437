package com.microquation.linkedme.android;

/**
 * Stand-in for the LinkedME deep-link SDK (not served): holds the immediate-mode switch.
 */
public class LinkedME {
    private static final LinkedME sInstance = new LinkedME();
    private boolean immediate;

    public static LinkedME getInstance() {
        return sInstance;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }
}
