package se.welriro.util;

public class GlobalConstants {

    /**
     * 1-based list positions of the banner ad rows, ascending.
     */
    public static final Integer[] BANNER_AD_POSITIONS = {3, 10};
}
