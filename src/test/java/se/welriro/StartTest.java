/*
 * Robolectric tests of the first start, the ALL list's rows, the flag and banner options, and
 * search. The locale picks the first country, so one test changes the default locale; the value
 * captured when the test object is built is put back after each test. Rows are read through
 * Screen.rows, each as its visible texts joined with " | ", so an Ad row reads "Ad".
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.welriro.handler.PreferenceHandler;

/**
 * The start, the ALL list and its search.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit creates a new instance for each test, so this holds the locale from just before that
     * test.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this, the made-up locale would leak into later tests in the same JVM.
        Locale.setDefault(mLocale);
    }

    @Test
    public void startsOnTheLocaleCountryWithTabsDrawerAndCountryMenu() {
        NewspaperActivity activity = Screen.start();

        // The default test locale's country is the US, and it is stored in preferences as "US".
        assertEquals("United States", activity.getSupportActionBar().getTitle().toString());
        assertEquals("US", PreferenceHandler.getCountryFromPref(null, activity));
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // The ALL count is 11 newspapers; the list itself has 13 rows because of two Ad rows.
        assertEquals("ALL (11)", tabs.getTabAt(0).getText().toString());
        assertEquals("FAVORITES (0)", tabs.getTabAt(1).getText().toString());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertEquals(Arrays.asList("Refresh", "Add newspaper", "Bookmarks", "Settings"), Arrays.asList(
                drawer.getItem(0).getTitle().toString(), drawer.getItem(1).getTitle().toString(),
                drawer.getItem(2).getTitle().toString(), drawer.getItem(3).getTitle().toString()));
        // The US keeps the state button in the floating country menu.
        assertEquals(activity.fabMenuList, activity.findViewById(R.id.fab_list_state).getParent());
    }

    @Test
    public void aLocaleTheCountryTableLacksAsksForACountryInADialogThatCannotBeCancelled() {
        // A country code that the country table lacks.
        Locale.setDefault(new Locale("xx", "ZZ"));
        NewspaperActivity activity = Screen.start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.country_not_set_title), shadowOf(dialog).getTitle().toString());
        // Not cancellable, so the user must pick a country before the app can go on.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(PreferenceHandler.isCountryInPrefSet(null, activity));

        // The positive button opens the country list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Dialog countries = ShadowDialog.getLatestDialog();
        // More than 10 entries shows that the full country list loaded.
        assertTrue(((ListView) countries.findViewById(R.id.dialogList)).getCount() > 10);
    }

    @Test
    public void listsTheCountrysNewspapersWithStateSubtitlesFlagsAndAdRows() {
        NewspaperActivity activity = Screen.start();

        List<String> rows = Screen.rows(activity, 0);
        // 11 newspapers plus Ad rows at positions 2 and 9.
        assertEquals(13, rows.size());
        assertEquals("Chicago Tribune | Illinois", rows.get(0));
        assertEquals("Ad", rows.get(2));
        // A newspaper in several states lists them comma-separated in its subtitle.
        assertEquals("Pacific Daily | California, Washington", rows.get(6));
        assertEquals("Ad", rows.get(9));
        assertEquals("USA Today", rows.get(12));
        ImageView flag = Screen.recyclerView(activity, 0).getChildAt(0).findViewById(R.id.flag);
        assertNotNull(flag.getDrawable());
    }

    @Test
    public void flagsCollapseWhenTheirSettingIsOff() {
        // The setting is written to the application before the activity starts.
        PreferenceHandler.setShowFlags(null, RuntimeEnvironment.getApplication(), false);
        NewspaperActivity activity = Screen.start();
        Screen.rows(activity, 0);
        ImageView flag = Screen.recyclerView(activity, 0).getChildAt(0).findViewById(R.id.flag);
        assertNull(flag.getDrawable());
        // A width of 0 takes up no space, instead of leaving a blank flag.
        assertEquals(0, flag.getLayoutParams().width);
    }

    /**
     * The paid variant, which a variant build makes by flipping the resource flag.
     */
    public static class PaidApplication extends NewspaperApplication {
        /**
         * Overrides the check that decides whether banners show.
         */
        @Override
        public boolean isPaidVersion() {
            return true;
        }
    }

    @Test
    @Config(application = PaidApplication.class)
    public void thePaidVariantShowsNoBanners() {
        NewspaperActivity activity = Screen.start();
        List<String> rows = Screen.rows(activity, 0);
        assertEquals(13, rows.size());
        assertFalse(rows.contains("Ad"));
        // The paid variant keeps the banner row, so there are still 13 rows, but it shows no text,
        // so its joined text is empty.
        assertEquals("", rows.get(2));
    }

    @Test
    public void searchKeepsTheNamesThatContainTheText() {
        NewspaperActivity activity = Screen.start();
        // Laying out first makes the toolbar inflate its menu, so the search item has an action
        // view.
        Screen.layout(activity);
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();

        // false only sets the text without submitting; the list filters as the text changes.
        search.setQuery("post", false);

        List<String> rows = Screen.rows(activity, 0);
        // Lower-case "post" matches "Post", so the match ignores case. An Ad row follows the two
        // matches.
        assertEquals(Arrays.asList("New York Post | New York", "The Washington Post | District of Columbia", "Ad"), rows);
    }
}
