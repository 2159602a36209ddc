/*
 * Wraps SharedPreferences reads and writes behind one static accessor per setting, each first
 * resolving the store through prefs, so a caller may pass its own preferences or null for the
 * default ones. Settings shown on the settings pages are keyed by string resources resolved with
 * context.getString, while state the app keeps for itself uses fixed key literals. Writes go
 * through apply, which updates the in-memory store at once and saves to disk in the background, so
 * a read right after a set already sees the new value.
 */
package se.welriro.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.welriro.R;

/**
 * Reads and writes the app's settings. Every method takes the preferences to use, or null for the
 * default ones. The defaults given here are the settings pages' defaults.
 */
public class PreferenceHandler {

    /**
     * Also read directly by NewspaperUpdateIntentService, NewspaperEntryAdapter and
     * NewspaperActivity.
     */
    private static final String KEY_COUNTRY = "localePref";
    /**
     * Fixed keys for state the app writes itself; they are not resource strings, so changing one
     * here leaves values already saved under the old key unread.
     */
    private static final String KEY_US_STATE = "savedUSState";
    private static final String KEY_CONTINENT = "savedContinent";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_CAN_REQUEST_ADS = "canRequestAds";

    /**
     * Stored values of the web-browser setting; any other value, including the default "0", makes
     * both isExtenalBrowser and isCustomTabsBrowser return false.
     */
    private static final String BROWSER_EXTERNAL = "1";
    private static final String BROWSER_CUSTOM_TABS = "2";

    /**
     * A non-null argument wins, otherwise the context's default preferences are used, so context
     * may be null only when sharedPrefs is given and the key is a literal.
     */
    private static SharedPreferences prefs(SharedPreferences sharedPrefs, Context context) {
        return sharedPrefs != null ? sharedPrefs : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key comes from a string resource, so these helpers need a context even when preferences
     * are passed in.
     */
    private static boolean getBoolean(SharedPreferences sharedPrefs, Context context, int keyId, boolean defaultValue) {
        return prefs(sharedPrefs, context).getBoolean(context.getString(keyId), defaultValue);
    }

    private static String getString(SharedPreferences sharedPrefs, Context context, int keyId, String defaultValue) {
        return prefs(sharedPrefs, context).getString(context.getString(keyId), defaultValue);
    }

    /**
     * Unlike the getters, the put helpers take the key itself, so resource-keyed setters resolve
     * it with context.getString at the call site.
     */
    private static void putString(SharedPreferences sharedPrefs, Context context, String key, String value) {
        prefs(sharedPrefs, context).edit().putString(key, value).apply();
    }

    private static void putBoolean(SharedPreferences sharedPrefs, Context context, String key, boolean value) {
        prefs(sharedPrefs, context).edit().putBoolean(key, value).apply();
    }

    public static String getCountryFromPref(SharedPreferences sharedPrefs, Context context) {
        return prefs(sharedPrefs, context).getString(KEY_COUNTRY, "");
    }

    /**
     * An empty string, which is also the default when nothing is saved, counts as not set; any
     * non-empty code counts as set.
     */
    public static boolean isCountryInPrefSet(SharedPreferences sharedPrefs, Context context) {
        return getCountryFromPref(sharedPrefs, context).length() > 0;
    }

    public static void setCountryInPref(SharedPreferences sharedPrefs, String country, Context context) {
        putString(sharedPrefs, context, KEY_COUNTRY, country);
    }

    /**
     * Delegates to setCountryInPref, so both names write the same key.
     */
    public static void saveCountryCode(SharedPreferences sharedPrefs, String country, Context context) {
        setCountryInPref(sharedPrefs, country, context);
    }

    public static String getUSStateFromPref(SharedPreferences sharedPrefs, Context context) {
        // Without a saved state the value is "ALL".
        return prefs(sharedPrefs, context).getString(KEY_US_STATE, "ALL");
    }

    public static void saveUSState(SharedPreferences sharedPrefs, String state, Context context) {
        putString(sharedPrefs, context, KEY_US_STATE, state);
    }

    public static void saveContinent(SharedPreferences sharedPrefs, String continent, Context context) {
        putString(sharedPrefs, context, KEY_CONTINENT, continent);
    }

    public static boolean isRefreshSet(SharedPreferences sharedPrefs, Context context) {
        // Defaults to false, so the flag reads as off until setRefreshInPref stores true.
        return prefs(sharedPrefs, context).getBoolean(KEY_REFRESH, false);
    }

    public static void setRefreshInPref(SharedPreferences sharedPrefs, Context context, boolean refresh) {
        putBoolean(sharedPrefs, context, KEY_REFRESH, refresh);
    }

    public static boolean canRequestAds(SharedPreferences sharedPrefs, Context context) {
        // An unanswered consent and an explicit no both read as false here; getAdConsent tells
        // them apart.
        return prefs(sharedPrefs, context).getBoolean(KEY_CAN_REQUEST_ADS, false);
    }

    /**
     * Null while the user has not answered the consent dialog.
     */
    public static Boolean getAdConsent(SharedPreferences sharedPrefs, Context context) {
        SharedPreferences preferences = prefs(sharedPrefs, context);
        // contains is checked first because getBoolean alone cannot tell a stored false from a
        // missing key; the result is boxed so that null can mean unanswered.
        return preferences.contains(KEY_CAN_REQUEST_ADS) ? preferences.getBoolean(KEY_CAN_REQUEST_ADS, false) : null;
    }

    public static void setCanRequestAds(SharedPreferences sharedPrefs, Context context, boolean canRequestAds) {
        putBoolean(sharedPrefs, context, KEY_CAN_REQUEST_ADS, canRequestAds);
    }

    public static void setBrowser(SharedPreferences sharedPrefs, Context context, String browser) {
        putString(sharedPrefs, context, context.getString(R.string.preference_key_webbrowser), browser);
    }

    public static boolean isExtenalBrowser(SharedPreferences sharedPrefs, Context context) {
        // With nothing saved, the default "0" matches neither constant, so this and
        // isCustomTabsBrowser both return false.
        return BROWSER_EXTERNAL.equals(getString(sharedPrefs, context, R.string.preference_key_webbrowser, "0"));
    }

    public static boolean isCustomTabsBrowser(SharedPreferences sharedPrefs, Context context) {
        return BROWSER_CUSTOM_TABS.equals(getString(sharedPrefs, context, R.string.preference_key_webbrowser, "0"));
    }

    /**
     * 0 never, 1 always, 2 only on Wi-Fi.
     */
    public static int getSyncAtStartFromPref(SharedPreferences sharedPrefs, Context context) {
        // The setting is stored as a string and parsed on each call, giving 2 when nothing is
        // saved; a stored string that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getString(sharedPrefs, context, R.string.preference_key_sync_at_start, "2"));
    }

    public static String getTheme(SharedPreferences sharedPrefs, Context context) {
        // The fallback theme is itself a string resource rather than a literal.
        return getString(sharedPrefs, context, R.string.preference_key_theme, context.getString(R.string.theme_default_value));
    }

    public static void setTheme(SharedPreferences sharedPrefs, Context context, String theme) {
        putString(sharedPrefs, context, context.getString(R.string.preference_key_theme), theme);
    }

    public static boolean showFlags(SharedPreferences sharedPrefs, Context context) {
        // Default true: flags show until the user turns them off.
        return getBoolean(sharedPrefs, context, R.string.preference_key_show_flags, true);
    }

    public static void setShowFlags(SharedPreferences sharedPrefs, Context context, boolean showFlags) {
        putBoolean(sharedPrefs, context, context.getString(R.string.preference_key_show_flags), showFlags);
    }

    public static boolean showNumberOfNewspapers(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_number_of_newspapers, true);
    }

    public static boolean startWithFavorite(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_start_with_favorite, false);
    }

    public static boolean navigationDrawer(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_navigation_drawer, true);
    }

    public static boolean fullscreen(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_fullscreen, false);
    }

    public static boolean wideViewPort(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_wide_viewport, true);
    }

    public static boolean overviewMode(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_overview_mode, true);
    }

    public static boolean hardwareAcceleration(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_hw_acceleration, true);
    }

    public static boolean hwAccInform(SharedPreferences sharedPrefs, Context context) {
        // Defaults to true, so the hardware-acceleration notice stays on until
        // setHWAccInformInPref stores false.
        return getBoolean(sharedPrefs, context, R.string.preference_key_hw_acc_inform, true);
    }

    public static void setHWAccInformInPref(SharedPreferences sharedPrefs, Context context, boolean inform) {
        putBoolean(sharedPrefs, context, context.getString(R.string.preference_key_hw_acc_inform), inform);
    }

    public static boolean clearCacheOnexit(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_clear_cache_on_exit, false);
    }

    /**
     * Each Transparent getter reads one flag; only the option menu defaults to true, while the
     * home, refresh, bookmarks and browser flags default to false.
     */
    public static boolean TransparentOptionMenu(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_transparent_option_menu, true);
    }

    public static boolean TransparentHome(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_transparent_home, false);
    }

    public static boolean TransparentRefresh(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_transparent_refresh, false);
    }

    public static boolean TransparentBookmarks(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_transparent_bookmarks, false);
    }

    public static boolean TransparentBrowser(SharedPreferences sharedPrefs, Context context) {
        return getBoolean(sharedPrefs, context, R.string.preference_key_transparent_browser, false);
    }
}
