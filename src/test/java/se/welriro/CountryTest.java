/*
 * Drives the floating country buttons of NewspaperActivity and checks the dialogs they open:
 * choosing a country sets the title and the newspaper list, a long press toggles a favourite
 * country, and the state button filters US newspapers. openCountries clicks a button and returns
 * the dialog it opened, names reads the dialog's countries, and longPress confirms a favourite
 * toggle. The last test calls CountryEntryAdapter's filter directly to check continent, favourite
 * and empty queries.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.welriro.adapter.CountryEntryAdapter;
import se.welriro.data.Country;
import se.welriro.database.CountryDb;

/**
 * The floating country menu: choose a country, favourite countries, choose a US state.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    /**
     * The caller passes either the all-countries or the favourite-countries button id.
     */
    private static Dialog openCountries(NewspaperActivity activity, int fab) {
        activity.findViewById(fab).performClick();
        // Lets the dialog show and its list fill before it is read.
        Screen.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> names(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.dialogList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a Country, so the cast holds for these dialogs.
            names.add(((Country) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static void longPress(Dialog dialog, String name) {
        ListView list = dialog.findViewById(R.id.dialogList);
        // The name must be listed; otherwise indexOf returns -1 and the listener gets that
        // position.
        int position = names(dialog).indexOf(name);
        // The listener is called directly with no item view, and the position doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The positive button of the confirmation dialog makes the change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void choosingACountrySetsTheTitleTheListAndTheStateButton() {
        NewspaperActivity activity = Screen.start();
        Dialog dialog = openCountries(activity, R.id.fab_list_countries);
        // The count shows visible over total countries, here all 13 seeded ones.
        assertEquals("13 of 13", ((TextView) dialog.findViewById(R.id.countryCount)).getText().toString());

        ListView list = dialog.findViewById(R.id.dialogList);
        list.performItemClick(null, names(dialog).indexOf("Sweden"), 0);

        assertEquals("Sweden", activity.getSupportActionBar().getTitle().toString());
        assertNull(activity.getSupportActionBar().getSubtitle());
        // The Swedish list has an ad row at index 2, among the newspapers.
        assertEquals(Arrays.asList("Aftonbladet", "Dagens Nyheter", "Ad", "Expressen", "Svenska Dagbladet"), Screen.rows(activity, 0));
        // The state button exists only for a country with states, so Sweden removes it.
        assertNull(activity.findViewById(R.id.fab_list_state));
    }

    @Test
    public void afterARotationTheChosenCountryStillSetsTheList() {
        // recreate rebuilds the activity as a rotation would, before the country is chosen.
        NewspaperActivity activity = Robolectric.buildActivity(NewspaperActivity.class).setup().recreate().get();
        Dialog dialog = openCountries(activity, R.id.fab_list_countries);
        ((ListView) dialog.findViewById(R.id.dialogList)).performItemClick(null, names(dialog).indexOf("Sweden"), 0);
        assertEquals(Arrays.asList("Aftonbladet", "Dagens Nyheter", "Ad", "Expressen", "Svenska Dagbladet"), Screen.rows(activity, 0));
    }

    @Test
    public void aLongPressAddsAndRemovesAFavoriteCountryAndTheFavoritesShowOnlyThem() {
        NewspaperActivity activity = Screen.start();
        Dialog favorites = openCountries(activity, R.id.fab_list_favorite_countries);
        // With no favourite countries, the empty-list message shows.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.emptyFavoriteList).getVisibility());
        favorites.dismiss();

        longPress(openCountries(activity, R.id.fab_list_countries), "Norway");
        // The favourite flag is stored on the country row, looked up by code.
        assertEquals(true, CountryDb.getCountry(activity, "NO").isFavorite());

        favorites = openCountries(activity, R.id.fab_list_favorite_countries);
        assertEquals(Arrays.asList("Norway"), names(favorites));
        assertEquals(View.GONE, favorites.findViewById(R.id.emptyFavoriteList).getVisibility());

        longPress(favorites, "Norway");
        // Lets the favourites list refill after the removal.
        Screen.settle();
        assertEquals(false, CountryDb.getCountry(activity, "NO").isFavorite());
        // Removing the only favourite empties the open dialog's list and brings back the empty
        // message.
        assertEquals(Arrays.asList(), names(favorites));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.emptyFavoriteList).getVisibility());
    }

    @Test
    public void choosingAUsStateFiltersTheListAndShowsAsSubtitle() {
        NewspaperActivity activity = Screen.start();
        // Screen.start shows the state button, so the starting country has states.
        activity.findViewById(R.id.fab_list_state).performClick();
        AlertDialog states = ShadowAlertDialog.getLatestAlertDialog();
        // The state is picked by its index in the resource array the dialog lists.
        states.getListView().performItemClick(null, Arrays.asList(activity.getResources().getStringArray(R.array.us_state_array)).indexOf("California"), 0);

        assertEquals("California", activity.getSupportActionBar().getSubtitle().toString());
        List<String> rows = Screen.rows(activity, 0);
        // Three rows, of which the test checks that the first two start with California
        // newspapers' names.
        assertEquals(3, rows.size());
        assertEquals(true, rows.get(0).startsWith("Los Angeles Times"));
        assertEquals(true, rows.get(1).startsWith("Pacific Daily"));
    }

    @Test
    public void theContinentFilterKeepsContainedContinentsFavoritesOrAll() {
        // Only create runs; the adapter is tested on its own, outside any dialog.
        NewspaperActivity activity = Robolectric.buildActivity(NewspaperActivity.class).create().get();
        Country home = new Country();
        home.setName("Home");
        home.setContinent("North America");
        home.setFavorite(true);
        Country away = new Country();
        away.setName("Away");
        away.setContinent("South America");
        TextView count = new TextView(activity);
        // Home is the only favourite; both continents contain "America".
        CountryEntryAdapter adapter = new CountryEntryAdapter(activity, Arrays.asList(home, away), count, null, "America");
        Screen.settle();
        // Before filtering, both countries are shown.
        assertEquals("2 of 2", count.getText().toString());

        // A query matching part of a continent keeps only countries whose continent contains it.
        adapter.getFilter().filter("North");
        Screen.settle();
        assertEquals(home, adapter.getItem(0));
        assertEquals("1 of 2", count.getText().toString());

        // The favourites string switches the adapter to favourites-only mode.
        adapter.getFilter().filter(activity.getString(R.string.fav));
        Screen.settle();
        assertEquals(true, adapter.isFavoriteList());
        assertEquals(home, adapter.getItem(0));
        assertEquals(1, adapter.getCount());

        // An empty query shows every country again.
        adapter.getFilter().filter("");
        Screen.settle();
        assertEquals(2, adapter.getCount());
    }
}
