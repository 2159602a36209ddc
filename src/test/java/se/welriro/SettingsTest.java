/*
 * Robolectric tests of the settings screens and the colour themes. Each settings page is a
 * PreferenceFragment in R.id.container of a SettingsActivity. An entry on one page starts another
 * SettingsActivity, and open() builds it from that recorded intent. Tests can also pass a
 * "fragment" extra to reach a page directly. Theme checks read the static ThemeUtils fields and
 * the window's status bar colour, so they depend on which activity was created last.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.welriro.theme.ThemeUtils;

/**
 * The settings pages and the colour themes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds the activity from the given intent and drains the looper so its fragment is attached
     * before page() looks it up.
     */
    private static SettingsActivity open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Screen.idle();
        return settings;
    }

    /**
     * The page shown is the framework PreferenceFragment in R.id.container, found through
     * getFragmentManager.
     */
    private static PreferenceFragment page(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Clicks the entry of the page and opens the settings screen it starts.
     */
    private static SettingsActivity click(SettingsActivity settings, int key) {
        // The key is a string resource id, resolved to the preference key first. The click
        // listener is called directly, as a tap would call it.
        Preference entry = page(settings).findPreference(settings.getString(key));
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Every sub-page is another SettingsActivity, not a different activity class.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent carries which page to show.
        return open(next);
    }

    @Test
    public void theDrawerOpensTheMainPageWhoseEntriesOpenEachPageWithItsPreferences() {
        NewspaperActivity activity = Screen.start();
        activity.mDrawerLayout.openDrawer(GravityCompat.START);
        Screen.frames(activity);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        Screen.frames(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity main = open(intent);
        assertEquals("Settings", main.getTitle().toString());

        // Each pair is a main-page entry key and one preference that the page it opens must hold.
        int[][] pages = {
                {R.string.preference_key_look_and_feel_menu, R.string.preference_key_theme},
                {R.string.preference_key_synchronization_menu, R.string.preference_key_sync_at_start},
                {R.string.preference_key_web_browser_menu, R.string.preference_key_zoom_controls},
                {R.string.preference_key_other_menu, R.string.preference_key_hw_acceleration}};
        for (int[] page : pages) {
            SettingsActivity settings = click(main, page[0]);
            assertNotNull(page(settings).findPreference(settings.getString(page[1])));
        }
        // Transparent menu icons is two levels deep: it opens from the web browser page, not from
        // the main page.
        SettingsActivity icons = click(click(main, R.string.preference_key_web_browser_menu), R.string.preference_key_transparent_menu_icons_menu);
        assertEquals("Transparent menu icons", icons.getTitle().toString());
        assertNotNull(page(icons).findPreference(icons.getString(R.string.preference_key_transparent_browser)));
    }

    @Test
    public void listSummariesFollowTheirValues() {
        // The "fragment" extra opens the web browser page without going through the main page.
        SettingsActivity browser = open(new Intent().putExtra("fragment", "web_browser_menu"));
        ListPreference webBrowser = (ListPreference) page(browser).findPreference(browser.getString(R.string.preference_key_webbrowser));
        assertEquals(browser.getString(R.string.webview_browser_summary), webBrowser.getSummary().toString());
        // Calling the change listener with "2" is what picking that entry does; the summary then
        // switches to the custom tabs text.
        webBrowser.getOnPreferenceChangeListener().onPreferenceChange(webBrowser, "2");
        assertEquals(browser.getString(R.string.custom_tabs_browser_summary), webBrowser.getSummary().toString());
        ListPreference textSize = (ListPreference) page(browser).findPreference(browser.getString(R.string.preference_key_text_size));
        // The value "18" has the summary "Larger": the summary shows the entry's label, not its
        // stored value.
        textSize.getOnPreferenceChangeListener().onPreferenceChange(textSize, "18");
        assertEquals("Larger", textSize.getSummary().toString());

        SettingsActivity look = open(new Intent().putExtra("fragment", "look_and_feel_menu"));
        ListPreference theme = (ListPreference) page(look).findPreference(look.getString(R.string.preference_key_theme));
        assertEquals("Default", theme.getSummary().toString());
        // Setting the value directly also updates the theme's summary, from "Default" to "Teal".
        theme.setValue("teal");
        assertEquals("Teal", theme.getSummary().toString());
    }

    /**
     * Compares the style ThemeUtils last applied and the status bar colour of the given window
     * with the expected dark colour.
     */
    private static void assertTheme(Activity activity, int style, int primaryDark) {
        assertEquals(style, ThemeUtils.styleId);
        assertEquals(ContextCompat.getColor(activity, primaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void choosingAThemeRestartsTheSettingsAndTheMainScreenInIt() {
        NewspaperActivity activity = Screen.start();
        SettingsActivity look = open(new Intent().putExtra("fragment", "look_and_feel_menu"));
        ListPreference theme = (ListPreference) page(look).findPreference(look.getString(R.string.preference_key_theme));
        // Only stores the value; nothing restarts until the activity resumes.
        theme.setValue(look.getString(R.string.theme_red_value));

        // On resume the activity notices the changed theme, finishes, and starts a copy of itself.
        look.onResume();
        assertTrue(look.isFinishing());
        // The restarted copy uses the red preference style.
        SettingsActivity restarted = open(shadowOf(look).getNextStartedActivity());
        assertTheme(restarted, R.style.myPreferenceThemeRed, R.color.primaryColorDarkRed);

        // Back from the settings.
        activity.onActivityResult(NewspaperActivity.RESULT_SETTINGS_ACTIVITY, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        NewspaperActivity main = Robolectric.buildActivity(NewspaperActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(R.style.myAppThemeRed, ThemeUtils.styleId);
        assertEquals(R.color.primaryColorRed, ThemeUtils.primaryColor);
        // The tab strip's background shows the red primary colour.
        assertEquals(ContextCompat.getColor(main, R.color.primaryColorRed),
                ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.sliding_tabs).getBackground()).getColor());
    }

    @Test
    public void anUnknownThemeFallsBackToTheDefault() {
        NewspaperActivity activity = Screen.start();
        // A stored theme value that no theme matches.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.preference_key_theme), "no such theme").apply();
        // An empty intent opens the main settings page, which falls back to the default style and
        // colours.
        SettingsActivity settings = open(new Intent());
        assertTheme(settings, R.style.myPreferenceTheme, R.color.primaryColorDark);
    }
}
