/*
 * Robolectric tests drive NewspaperActivity as a user would. A row on the ALL page (page 0) or the
 * FAVORITES page (page 1) is long-pressed, an entry is picked in the dialog that opens, and the
 * positive button confirms. The tests then check the toast, the favourite rows as read from the
 * screen, the count in the tab title and the rows stored by NewspaperFavoriteDb. The private
 * helpers follow one order: Screen.rows selects and lays out the page so its list has child rows
 * to press, and Screen.idle drains the main looper so each click has taken effect before anything
 * is asserted. Anything that must outlive an activity is kept in NewspaperFavoriteDb or the
 * default shared preferences, and a second Screen.start reads it back.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import se.welriro.data.Country;
import se.welriro.data.Newspaper;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.itemtouchhelper.ItemTouchHelperAdapter;

/**
 * Favourites: add from the ALL list, own links, the FAVORITES tab, edit, remove and reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    /**
     * Screen.rows runs first because getChildAt(row) only finds a child once the page is selected
     * and laid out. The item is a position in the long-press dialog's list: on page 0, 0 adds to
     * favourites and 1 reports the newspaper as broken; on page 1, 0 edits and 1 removes, as the
     * tests below use them.
     */
    private static void longPressAndChoose(NewspaperActivity activity, int page, int row, int item) {
        Screen.rows(activity, page);
        Screen.recyclerView(activity, page).getChildAt(row).performLongClick();
        // The latest alert dialog is the one the long press just opened; a null view is enough,
        // because the list picks the entry by position.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, 0);
        Screen.idle();
    }

    /**
     * Confirms whichever alert dialog is open, such as the edit or add-link dialog, then drains
     * the looper so the save is on screen.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /**
     * Page 1 is the FAVORITES tab; reading it also switches the pager there.
     */
    private static List<String> favorites(NewspaperActivity activity) {
        return Screen.rows(activity, 1);
    }

    @Test
    public void aNewspaperOfTheListIsAddedOnceAndShowsInTheFavoritesTabWithItsCount() {
        NewspaperActivity activity = Screen.start();

        // Row 0 of the ALL list is Chicago Tribune, and item 0 adds it.
        longPressAndChoose(activity, 0, 0, 0);
        assertEquals("Chicago Tribune added to favorites", ShadowToast.getTextOfLatestToast());
        // Even a single favourite gets an "Ad" row after it.
        assertEquals(Arrays.asList("Chicago Tribune | Illinois", "Ad"), favorites(activity));
        assertEquals("FAVORITES (1)", ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).getText().toString());

        // Adding the same newspaper again is refused with a toast, and the table keeps one row.
        longPressAndChoose(activity, 0, 0, 0);
        assertEquals("Chicago Tribune already exists in favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, NewspaperFavoriteDb.getAllNewspapers(activity).size());
    }

    @Test
    public void nineFavoritesAllShowAroundTheTwoAdRows() {
        for (int i = 1; i <= 9; i++) {
            // The rows are written straight into the database before any activity exists, so the
            // first start already lists all nine.
            NewspaperFavoriteDb.createNewspaper(RuntimeEnvironment.getApplication(), "US", null, "F" + i, "https://f.example", null, null);
        }
        // Ad rows sit at positions 2 and 9 of the combined list: after F2, and after F8 once the
        // first Ad is counted.
        assertEquals(Arrays.asList("F1", "F2", "Ad", "F3", "F4", "F5", "F6", "F7", "F8", "Ad", "F9"), favorites(Screen.start()));
    }

    @Test
    public void reportBrokenSendsAMailOrSaysThereIsNoMailApp() {
        NewspaperActivity activity = Screen.start();

        // Item 1 of the ALL page's dialog reports the newspaper as broken by mail.
        longPressAndChoose(activity, 0, 0, 1);
        // Robolectric records the started intent without launching anything, so its action, scheme
        // and text can be read.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).contains("Chicago Tribune"));

        // With checkActivities on, an intent starts only if some installed activity resolves it.
        // No mail app is installed, so the mailto intent has no target and the app shows its
        // no-email toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        longPressAndChoose(activity, 0, 0, 1);
        assertEquals(activity.getString(R.string.there_are_no_email_clients_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnLinkFromTheDrawerGetsHttpAndLandsInTheFavorites() {
        NewspaperActivity activity = Screen.start();
        // The drawer's open animation runs on drawn frames, so Screen.frames lets it finish before
        // the menu action fires.
        activity.mDrawerLayout.openDrawer(GravityCompat.START);
        Screen.frames(activity);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.add_newspaper, 0);
        Screen.frames(activity);

        // This is the add-newspaper dialog that the drawer item opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("My paper");
        ((EditText) dialog.findViewById(R.id.link_edit)).setText("my.example/news");
        // A tap on the country picks another one.
        ((View) dialog.findViewById(R.id.link_country_view).getParent()).performClick();
        // The country picker fills its list off the main thread; settle waits until it is on
        // screen.
        Screen.settle();
        // The picker is a plain Dialog rather than an AlertDialog, so it is fetched through
        // ShadowDialog.
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
        // The loop scans every row for code "SE" instead of using a fixed position, and clicks
        // only that row.
        for (int i = 0; i < countries.getCount(); i++) {
            if (((Country) countries.getItemAtPosition(i)).getCode().equals("SE")) {
                countries.performItemClick(null, i, i);
            }
        }
        // Picking a country updates the label in the first dialog, which is still open.
        assertEquals("Sweden", ((TextView) dialog.findViewById(R.id.link_country_view)).getText().toString());
        ok();

        // The own link is the only favourite, so it is at index 0.
        Newspaper own = NewspaperFavoriteDb.getAllNewspapers(activity).get(0);
        assertEquals("http://my.example/news", own.getUrl());
        assertEquals("SE", own.getCountry());
        // Unlike a newspaper copied from the list, an own link has no org id.
        assertNull(own.getOrgId());
        assertEquals(Arrays.asList("My paper", "Ad"), favorites(activity));
    }

    @Test
    public void aFavoriteIsEditedAndRemoved() {
        NewspaperActivity activity = Screen.start();
        longPressAndChoose(activity, 0, 0, 0);
        favorites(activity);

        // Page 1, row 0, item 0 opens the edit dialog for the only favourite.
        longPressAndChoose(activity, 1, 0, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_edit)).setText("Tribune");
        ok();
        // Only the name changes; the state subtitle "Illinois" is kept.
        assertEquals(Arrays.asList("Tribune | Illinois", "Ad"), favorites(activity));

        // Item 1 on the favourites page removes the row. With no favourites left, the list shows
        // no Ad row either.
        longPressAndChoose(activity, 1, 0, 1);
        assertEquals(Arrays.asList(), favorites(activity));
        // The tab title count follows the removal down to 0.
        assertEquals("FAVORITES (0)", ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).getText().toString());
    }

    @Test
    public void theSortModeReordersByDragAndKeepsTheOrder() throws InterruptedException {
        NewspaperActivity activity = Screen.start();
        longPressAndChoose(activity, 0, 0, 0);
        // Row 1 of the ALL list is Houston Chronicle, added after Chicago Tribune, so it comes
        // second.
        longPressAndChoose(activity, 0, 1, 0);
        assertEquals(Arrays.asList("Chicago Tribune | Illinois", "Houston Chronicle | Texas", "Ad"), favorites(activity));

        // Sort mode runs as an action mode, which mActionMode holds while it is open.
        shadowOf(activity).clickMenuItem(R.id.sort_favorites);
        assertNotNull(activity.mActionMode);
        RecyclerView list = Screen.recyclerView(activity, 1);
        // While sorting, the list shows no Ad row.
        assertEquals(Arrays.asList("Chicago Tribune | Illinois", "Houston Chronicle | Texas"), Screen.rows(activity, 1));
        ((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(0, 1);
        // Finishing the action mode saves the new order and clears mActionMode.
        activity.mActionMode.finish();
        assertNull(activity.mActionMode);
        // The save is not done on the main looper, so this polls up to 20 times, 50 ms apart,
        // until the first stored name starts with "H". If the time runs out, the check on the
        // restarted activity fails instead.
        for (int i = 0; i < 20 && !NewspaperFavoriteDb.getAllNewspapers(activity).get(0).getName().startsWith("H"); i++) {
            Thread.sleep(50);
        }

        // A fresh activity reads the order back from the database.
        NewspaperActivity again = Screen.start();
        assertEquals(Arrays.asList("Houston Chronicle | Texas", "Chicago Tribune | Illinois", "Ad"), favorites(again));
    }

    @Test
    public void startsOnTheFavoritesTabWhenThatSettingIsOnAndThereAreFavorites() {
        NewspaperActivity activity = Screen.start();
        longPressAndChoose(activity, 0, 0, 0);
        // The setting is written after a favourite exists, because the FAVORITES start also needs
        // favourites.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.preference_key_start_with_favorite), true).apply();

        NewspaperActivity again = Screen.start();
        // Pager item 1 is the FAVORITES tab.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }
}
