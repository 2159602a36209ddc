package se.welriro.server.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Decides from the server's parameters whether an interstitial is due. The server gives the least
 * time between two interstitials and how many newspaper views must pass after one; each call of
 * showInterstitial counts one view.
 */
public class ServerParametersHandler {

    static final String KEY_INTERVAL_SECONDS = "interstitialIntervalSeconds";
    static final String KEY_WAIT_VIEWS = "interstitialWaitViews";
    private static final String KEY_SHOWED_DATE = "interstitialShowedDate";
    private static final String KEY_WAIT_COUNT = "interstitialWaitCount";

    /**
     * Used until the server has answered once.
     */
    static final long DEFAULT_INTERVAL_SECONDS = 600;
    static final int DEFAULT_WAIT_VIEWS = 0;

    private static SharedPreferences prefs(SharedPreferences sharedPrefs, Context context) {
        return sharedPrefs != null ? sharedPrefs : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setInterstitialAdShowedDate(SharedPreferences sharedPrefs, long date, Context context) {
        prefs(sharedPrefs, context).edit().putLong(KEY_SHOWED_DATE, date).apply();
    }

    public static void setInterstitialWaitCount(SharedPreferences sharedPrefs, int count, Context context) {
        prefs(sharedPrefs, context).edit().putInt(KEY_WAIT_COUNT, count).apply();
    }

    static void setParameters(Context context, long intervalSeconds, int waitViews) {
        prefs(null, context).edit().putLong(KEY_INTERVAL_SECONDS, intervalSeconds).putInt(KEY_WAIT_VIEWS, waitViews).apply();
    }

    public static boolean showInterstitial(Context context) {
        SharedPreferences prefs = prefs(null, context);
        int waitCount = prefs.getInt(KEY_WAIT_COUNT, -1) + 1;
        setInterstitialWaitCount(prefs, waitCount, context);

        long sinceShowed = System.currentTimeMillis() - prefs.getLong(KEY_SHOWED_DATE, 0);
        return sinceShowed >= prefs.getLong(KEY_INTERVAL_SECONDS, DEFAULT_INTERVAL_SECONDS) * 1000
                && waitCount >= prefs.getInt(KEY_WAIT_VIEWS, DEFAULT_WAIT_VIEWS);
    }
}
