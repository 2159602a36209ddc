package se.welriro.server.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Decides from the server's parameters whether an interstitial is due. The server gives the least
 * time between two interstitials and how many fresh starts of the app must pass after one. The
 * wait count counts the fresh starts; it is -1 while the start that showed one lasts.
 */
public class ServerParametersHandler {

    private static final String KEY_INTERVAL_SECONDS = "interstitialIntervalSeconds";
    private static final String KEY_WAIT_STARTS = "interstitialWaitStarts";
    private static final String KEY_SHOWED_DATE = "interstitialShowedDate";
    private static final String KEY_WAIT_COUNT = "interstitialWaitCount";

    /**
     * Used until the server has answered once.
     */
    private static final long DEFAULT_INTERVAL_SECONDS = 600;
    private static final int DEFAULT_WAIT_STARTS = 0;

    private static SharedPreferences prefs(SharedPreferences sharedPrefs, Context context) {
        return sharedPrefs != null ? sharedPrefs : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setInterstitialAdShowedDate(SharedPreferences sharedPrefs, long date, Context context) {
        prefs(sharedPrefs, context).edit().putLong(KEY_SHOWED_DATE, date).apply();
    }

    public static void setInterstitialWaitCount(SharedPreferences sharedPrefs, int count, Context context) {
        prefs(sharedPrefs, context).edit().putInt(KEY_WAIT_COUNT, count).apply();
    }

    static void countStart(Context context) {
        setInterstitialWaitCount(null, prefs(null, context).getInt(KEY_WAIT_COUNT, 0) + 1, context);
    }

    static void setParameters(Context context, long intervalSeconds, int waitStarts) {
        prefs(null, context).edit().putLong(KEY_INTERVAL_SECONDS, intervalSeconds).putInt(KEY_WAIT_STARTS, waitStarts).apply();
    }

    public static boolean showInterstitial(Context context) {
        SharedPreferences prefs = prefs(null, context);
        long sinceShowed = System.currentTimeMillis() - prefs.getLong(KEY_SHOWED_DATE, 0);
        return sinceShowed >= prefs.getLong(KEY_INTERVAL_SECONDS, DEFAULT_INTERVAL_SECONDS) * 1000
                && prefs.getInt(KEY_WAIT_COUNT, 0) >= prefs.getInt(KEY_WAIT_STARTS, DEFAULT_WAIT_STARTS);
    }
}
