/*
 * Robolectric tests of refreshing from a local NewspaperServer. The Server rule starts it as the
 * http proxy for each test and serves a temp JSON file that the test writes. A refresh, whether
 * from the drawer, a pull-down or the start-up sync, turns the swipe spinner on and starts
 * NewspaperUpdateIntentService. Robolectric only records that start, so run() finds the intent,
 * runs the service on the test thread and drains the main looper so the result reaches the
 * activity. rows() then reads the content provider tables back to compare them with what the
 * server sent.
 */
package se.welriro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.welriro.database.MyContentProvider.*;

import android.app.IntentService;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.file.*;

import newspaperserver.NewspaperServer;
import se.welriro.database.*;
import se.welriro.service.NewspaperUpdateIntentService;

/** Refresh from the newspaper server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /** The stand-in on a free loopback port, as the http proxy, serving the test's data file. */
    static class Server extends ExternalResource {
        /**
         * Set in before() and used by tests, which can also stop it early.
         */
        NewspaperServer server;
        Path data;

        /**
         * Port 0 is passed to NewspaperServer. The temp file is assigned inside the call so that
         * after() can delete it.
         */
        @Override protected void before() throws Throwable {
            server = new NewspaperServer(0, data = Files.createTempFile("server", null));
            server.start();
            server.useAsProxy();
        }

        /**
         * Runs after each test, even a failed one; stopping a server a test already stopped is
         * part of serverDownGivesTheErrorAndStopsTheSpinner.
         */
        @Override protected void after() {
            server.stop();
            data.toFile().delete();
        }

        /**
         * Single quotes become double quotes, so JSON can be written in text blocks without
         * escapes; {'id':1} is stored as {"id":1}.
         */
        void serve(String json) throws Exception {
            Files.writeString(data, json.replace('\'', '"'));
        }
    }

    /**
     * Unlike Screen.start, this does not drain the main looper afterwards.
     */
    static NewspaperActivity open() {
        return Robolectric.buildActivity(NewspaperActivity.class).setup().get();
    }

    @Rule public Server server = new Server();

    /** Runs the service's next start as Android would; false if none. */
    static boolean run(Class<? extends IntentService> service) {
        // Each call takes one recorded start off the queue. Starts of other services are consumed
        // and dropped while searching.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                // create() and then handleIntent() run the service's work synchronously on this
                // thread.
                Robolectric.buildIntentService(service, i).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Orders by the first column. Each row's values are joined by spaces and the row ends with
     * "|", as in "1 NY A u null|". A SQL NULL becomes the text "null" through string
     * concatenation.
     */
    static String rows(Uri uri, String where, String... columns) {
        String rows = "";
        try (var c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, where, null, columns[0])) {
            while (c.moveToNext()) for (int i = 0; i < columns.length; i++) rows += c.getString(i) + (i < columns.length - 1 ? " " : "|");
        }
        return rows;
    }

    /** The spinner turns while the started update runs, and stops after. */
    static void update(NewspaperActivity activity) {
        // The refresh must already be started: the spinner is on before the service runs and off
        // once its result has come back.
        assertTrue(activity.mSwipeLayout.isRefreshing());
        assertTrue(run(NewspaperUpdateIntentService.class));
        assertFalse(activity.mSwipeLayout.isRefreshing());
    }

    @Test
    public void refreshAddsChangesAndRemovesAsTheServerSays() throws Exception {
        server.serve("""
                {'countries': [{'code':'US', 'name':'USA', 'continent':'NA'}, {'code':'SE', 'name':'S', 'continent':'E'},
                 {'code':'FI', 'name':'F', 'continent':'E'}], 'newspapers': [
                 {'id':1, 'country':'US', 'state':'NY', 'name':'A', 'url':'u', 'url_non_mobile':null},
                 {'id':300, 'country':'US', 'state':null, 'name':'B', 'url':'v', 'url_non_mobile':'w'}]}""");
        var activity = open();
        // Newspaper 1 is copied into favourites before the refresh, so the test can show that the
        // copy gets the server's data.
        NewspaperFavoriteDb.createNewspaper(activity, NewspaperDb.getNewspaper(activity, 1));
        var favorite = new ContentValues();
        favorite.put("favorite", 1);
        // Marks Sweden as a favourite country; the refresh must keep that flag.
        activity.getContentResolver().update(CONTENT_URI_COUNTRIES, favorite, "code = 'SE'", null);

        // The drawer's Refresh runs once the drawer has closed.
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Both drawer moves are unanimated, so the deferred refresh starts at once.
        activity.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        update(activity);
        assertEquals(activity.getString(R.string.newspapers_updated), ShadowToast.getTextOfLatestToast());
        String[] columns = {"_id", "state", "name", "url", "url_non_mobile"};
        // Both US newspapers come back as served, including the nulls in state and url_non_mobile.
        assertEquals("1 NY A u null|300 null B v w|", rows(CONTENT_URI, "country = 'US'", columns));
        // Countries are sorted by code. Only SE keeps favorite = 1.
        assertEquals("FI F E 0|SE S E 1|US USA NA 0|", rows(CONTENT_URI_COUNTRIES, null, "code", "name", "continent", "favorite"));
        // Favourites are keyed by org_id rather than _id, so the same column list is reused with
        // its first entry swapped.
        columns[0] = "org_id";
        assertEquals("1 NY A u null|", rows(CONTENT_URI_FAVORITES, null, columns));

        ShadowToast.reset();
        activity.onRefresh(); // pulled down: the activity is the swipe layout's listener
        update(activity);
        // Serving the same file again changes nothing, and no toast appears.
        assertEquals(0, ShadowToast.shownToastCount()); // the same data again updates nothing
    }

    @Test
    public void serverDownGivesTheErrorAndStopsTheSpinner() {
        var activity = open();
        // The activity is opened first, then the server is stopped, so the request from onRefresh
        // fails.
        server.server.stop();
        activity.onRefresh();
        update(activity);
        assertEquals(activity.getString(R.string.newspapers_update_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncAtStartNeverAlwaysOrOnlyOnWifi() {
        Context app = RuntimeEnvironment.getApplication();
        int wifi = ConnectivityManager.TYPE_WIFI, mobile = ConnectivityManager.TYPE_MOBILE;
        // setting, network type, whether a start syncs
        for (Object[] c : new Object[][]{{"0", wifi, false}, {"1", mobile, true}, {"2", wifi, true}, {"2", mobile, false}}) {
            // commit() writes synchronously, so the next open() reads the new value.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preference_key_sync_at_start), (String) c[0]).commit();
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (int) c[1], 0, true, NetworkInfo.State.CONNECTED));
            // The message names the setting and network type of a failing case. A start that syncs
            // shows the spinner at once.
            assertEquals(c[0] + " " + c[1], c[2], open().mSwipeLayout.isRefreshing());
            // A started sync ends before the next start.
            assertEquals(c[2], run(NewspaperUpdateIntentService.class));
        }
    }
}
