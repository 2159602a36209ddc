/*
 * Drives the newspaper list and the web view activity under Robolectric to check each browser
 * setting: the in-app browser, an external browser and Custom Tabs. The helpers chain: start
 * builds the list activity and stores the browser choice, row waits for a list row to load, tap
 * clicks it and returns the intent started for a result, and open builds the web view activity
 * from that intent so url can read what its WebView last loaded. browsers registers fake installed
 * apps with the shadow package manager and is called before start. send fires a Custom Tab menu
 * item's pending intent the way the browser would.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import se.welriro.customtabs.MobilizerActivity;
import se.welriro.database.MyContentProvider;
import se.welriro.handler.PreferenceHandler;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The URLs the tests expect: NYT at row 8 of the ALL page, CHICAGO at row 0 of ALL and, once
     * added, as the first favourite.
     */
    static final String NYT = "https://mobile.nytimes.com", CHICAGO = "https://www.chicagotribune.com";

    /**
     * Judging by the tests, "0" picks the in-app browser, "1" an external browser and "2" Custom
     * Tabs.
     */
    static NewspaperActivity start(String browser) {
        // setup runs create, start and resume, so the pager and its fragments exist before any row
        // is looked up.
        NewspaperActivity a = Robolectric.buildActivity(NewspaperActivity.class).setup().get();
        // The choice is stored after setup, so it is read when a row is tapped, not when the
        // activity is created.
        PreferenceHandler.setBrowser(null, a, browser);
        return a;
    }

    /** The row at this position of pager page 0 (ALL) or 1 (FAVORITES), once loaded. */
    static View row(NewspaperActivity a, int page, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Assumes the fragment manager lists the pager's fragments in page order, so index page is
        // that page's fragment.
        RecyclerView rv = a.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.recyclerView);
        // Polls at most 1000 times with a 10 ms pause, about ten seconds, before giving up.
        for (int t = 0; t < 1000; t++) { // lists load on a background thread
            Screen.idle();
            // A fixed 1080 by 8000 pixel layout is tall enough to bind rows up to position 8.
            // Without a measure and layout pass the RecyclerView creates no view holders, and the
            // lookup below stays null.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 8000);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
            if (h != null) return h.itemView;
            // Gives the background loader time to deliver its rows before the next try.
            LockSupport.parkNanos(10_000_000);
        }
        // Fails the test with the row position when the list never showed it.
        throw new AssertionError("no row " + position);
    }

    /** Taps a row; the intent it starts for a result. */
    static Intent tap(NewspaperActivity a, int page, int position) {
        row(a, page, position).performClick();
        Screen.idle();
        // Robolectric takes the intent off the shadow's queue, so the next call returns the next
        // intent started.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static WebViewActivity open(Intent intent) {
        // The intent's extras decide which page the new activity loads.
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Screen.idle();
        return w;
    }

    static String url(Activity w) {
        // The shadow records the URL last passed to the WebView; it is null when nothing was
        // loaded.
        return shadowOf((WebView) w.findViewById(R.id.wvDisplay)).getLastLoadedUrl();
    }

    /** Picks an item of a list dialog: the in-app browser's menu (its transparent button) or a row's long-press menu. */
    static void pick(View opener, int item, boolean longPress) {
        // A long press opens a row's context menu, while a plain click opens the in-app browser's
        // menu.
        if (longPress) opener.performLongClick(); else opener.performClick();
        // The latest dialog is the one just opened, and the item index counts from 0 in its list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        Screen.idle();
    }

    static void menu(Activity w, int item) {
        // In the tests, item 4 opens the non-mobile site and item 5 turns the mobilizer on.
        pick(w.findViewById(R.id.transparent_menu), item, false);
    }

    static String mobilizer(Uri table, long id) {
        // Appending the id to the table URI addresses a single row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(table, "" + id), null, null, null, null)) {
            // In the tests the column holds "Y" when the mobilizer is on and an empty string when
            // it is off.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("mobilizer"));
        }
    }

    /** Installs browsers answering http links, the first the default; those in tabs serve Custom Tabs. */
    static void browsers(List<String> all, List<String> tabs) {
        // Registration order sets resolution order, so the first package answers http links by
        // default.
        for (String p : all) {
            ResolveInfo r = new ResolveInfo(), s = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            s.serviceInfo = new ServiceInfo();
            // The activity and the service share the package so that the package-scoped Custom
            // Tabs query finds the service.
            r.activityInfo.packageName = s.serviceInfo.packageName = p;
            // The class name only has to be unique per package.
            r.activityInfo.name = s.serviceInfo.name = p + ".X";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), r);
            // Only packages listed in tabs also resolve the Custom Tabs connection action.
            if (tabs.contains(p)) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(p), s);
        }
    }

    static List<Bundle> items(Intent tab) {
        // The menu items a Custom Tabs intent carries, one Bundle each with a title and a pending
        // intent.
        return tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
    }

    /** Sends a Custom Tab menu item as the browser does, with the page shown. */
    static void send(Intent tab, int item, String page) throws Exception {
        ((PendingIntent) items(tab).get(item).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                .send(RuntimeEnvironment.getApplication(), 0, new Intent().setData(Uri.parse(page)));
        // Runs the queued work so the activity the pending intent starts is recorded.
        Screen.idle();
    }

    @Test
    public void tapOpensInAppBrowserFromAllAndFavorites() {
        // With the in-app browser, taps go to WebViewActivity.
        NewspaperActivity a = start("0");
        Intent i = tap(a, 0, 8); // past the ad row: The New York Times
        assertEquals(NYT, url(open(i)));
        // A rotation keeps the page.
        assertEquals(NYT, url(Robolectric.buildActivity(WebViewActivity.class, i).setup().recreate().get()));
        // Simulates coming back from the browser. The test then expects a nonzero
        // interstitialShowedDate, the time the interstitial was shown.
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null); // back: the interstitial shows
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getLong("interstitialShowedDate", 0) > 0);

        // Long-press menu item 0 adds the row to the favourites, and the FAVORITES page then lists
        // it at row 0.
        pick(row(a, 0, 0), 0, true); // Chicago Tribune to favourites
        i = tap(a, 1, 0);
        // The intent marks the page as a favourite so the browser reads it from the favourites
        // table.
        assertTrue(i.getBooleanExtra("favorite", false));
        assertEquals(CHICAGO, url(open(i)));
    }

    @Test
    public void inAppMenuNonMobileSiteThenMobilizer() {
        // Opens The New York Times in the in-app browser.
        WebViewActivity w = open(tap(start("0"), 0, 8));
        menu(w, 4);
        // The non-mobile site opens in a new WebViewActivity, which the test builds from the
        // started intent.
        w = open(shadowOf(w).getNextStartedActivity());
        assertEquals("https://www.nytimes.com", url(w));
        // The mobilizer is turned on for newspaper row 1, the row the test reads below, and the
        // page reopens. The mobilizer URL gets the mobile address, NYT, not the non-mobile one
        // just shown.
        menu(w, 5);
        assertEquals("Y", mobilizer(MyContentProvider.CONTENT_URI, 1));
        assertEquals(WebViewActivity.MOBILIZER_URL + NYT, url(open(shadowOf(w).getNextStartedActivity())));
    }

    @Test
    public void sideDrawerEntrySwitchesPage() {
        // Running AsyncTasks inline fills the side drawer before the click below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WebViewActivity w = open(tap(start("0"), 0, 8));
        ((ListView) w.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0); // under the header
        assertEquals(CHICAGO, url(w));
    }

    @Test
    public void externalBrowserSetting() {
        // With checkActivities on, starting an activity that nothing resolves throws, and the app
        // answers with an invalid_url toast naming the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // none installed
        NewspaperActivity a = start("1");
        row(a, 0, 0).performClick();
        assertEquals(a.getString(R.string.invalid_url) + ": " + CHICAGO, ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Once activities are no longer checked, the view intent is recorded and returned by tap.
        Intent i = tap(a, 0, 0);
        assertEquals(Intent.ACTION_VIEW + " " + CHICAGO, i.getAction() + " " + i.getDataString());
        // In a new task the browser would answer at once, before the user comes back.
        assertEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void customTabWithMenuThenMobilizerToggle() throws Exception {
        // One package is both the default browser and the Custom Tabs service.
        browsers(List.of("tabs"), List.of("tabs"));
        NewspaperActivity a = start("2");
        pick(row(a, 0, 0), 0, true); // Chicago Tribune to favourites, as favourite 1
        // The favourites page is used so the mobilizer flag lands in the favourites table, row 1.
        Intent tab = tap(a, 1, 0);
        assertEquals("tabs " + CHICAGO, tab.getPackage() + " " + tab.getDataString());
        // Three menu items, with the mobilizer toggle at index 2, whose title shows the state it
        // switches to.
        assertEquals(3, items(tab).size());
        assertEquals("Mobilizer on", items(tab).get(2).getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
        // Each toggle flips the stored flag and reopens the tab: on adds the mobilizer prefix to
        // the URL, off removes it.
        tab = toggleMobilizer(tab);
        assertEquals("Y", mobilizer(MyContentProvider.CONTENT_URI_FAVORITES, 1));
        assertEquals(WebViewActivity.MOBILIZER_URL + CHICAGO, tab.getDataString());
        assertEquals("Mobilizer off", items(tab).get(2).getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
        assertEquals(CHICAGO, toggleMobilizer(tab).getDataString());
        assertEquals("", mobilizer(MyContentProvider.CONTENT_URI_FAVORITES, 1));
    }

    /** The tab's mobilizer item starts MobilizerActivity; the tab it reopens. */
    static Intent toggleMobilizer(Intent tab) throws Exception {
        // The tab's current URL goes along as the page shown, as a browser fills it in.
        send(tab, 2, tab.getDataString());
        // The pending intent starts MobilizerActivity from the application, so the shadow
        // application records it.
        Activity m = Robolectric.buildActivity(MobilizerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // MobilizerActivity reopens the tab for a result; that intent carries the new URL and
        // menu.
        return shadowOf(m).getNextStartedActivityForResult().intent;
    }

    @Test
    public void noCustomTabsBrowserFallsBackToInAppBrowser() {
        // A browser without a Custom Tabs service.
        browsers(List.of("plain"), List.of());
        // Custom Tabs is chosen but nothing supports it, so the app shows a toast and falls back
        // to WebViewActivity.
        Intent i = tap(start("2"), 0, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chrome_custom_tabs_not_supported),
                ShadowToast.getTextOfLatestToast());
        assertEquals(CHICAGO, url(open(i)));
    }

    @Test
    public void customTabsBrowserThatIsNotTheDefault() {
        // The default browser lacks Custom Tabs support, so the app picks the package that has it.
        browsers(List.of("plain", "tabs"), List.of("tabs"));
        assertEquals("tabs", tap(start("2"), 0, 0).getPackage());
    }

    @Test
    public void theWebBrowserSettingsReachThePage() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously before the activity reads them in onCreate.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_text_size), "20")
                .putString(app.getString(R.string.preference_key_screen_orientation), app.getString(R.string.landscape))
                .putBoolean(app.getString(R.string.preference_key_zoom_controls), false)
                .putBoolean(app.getString(R.string.preference_key_load_images), false)
                .putBoolean(app.getString(R.string.preference_key_keep_screen_on), true)
                .putBoolean(app.getString(R.string.preference_key_wide_viewport), false)
                .putBoolean(app.getString(R.string.preference_key_navigation_drawer), false)
                .putBoolean(app.getString(R.string.preference_key_fullscreen), true)
                .putBoolean(app.getString(R.string.preference_key_volume_scroll_controls), true)
                .putBoolean(app.getString(R.string.preference_key_transparent_option_menu), false)
                .putBoolean(app.getString(R.string.preference_key_transparent_home), true)
                .putBoolean(app.getString(R.string.preference_key_clear_cache_on_exit), true).commit();
        // Opens newspaper row 1 directly, without the list.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("id", 1L);
        WebViewActivity w = open(intent);
        WebView webView = w.findViewById(R.id.wvDisplay);
        android.webkit.WebSettings settings = webView.getSettings();

        // In this test the stored text size "20" comes out as TextSize.LARGEST.
        assertEquals(android.webkit.WebSettings.TextSize.LARGEST, settings.getTextSize());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.getRequestedOrientation());
        assertEquals(false, settings.supportZoom());
        assertEquals(false, settings.getLoadsImagesAutomatically());
        assertEquals(false, settings.getUseWideViewPort());
        assertTrue(webView.getKeepScreenOn());
        // With the navigation drawer turned off, the drawer is locked closed.
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((androidx.drawerlayout.widget.DrawerLayout) w.findViewById(R.id.drawer_layout)).getDrawerLockMode(androidx.core.view.GravityCompat.START));
        assertTrue((w.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, w.findViewById(R.id.transparent_menu).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.transparent_home).getVisibility());
        // The volume keys scroll the page instead of changing the volume.
        assertTrue(w.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
        // The hardware acceleration notice shows on the first page only.
        assertEquals(app.getString(R.string.hw_acc_information_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clears the recorded dialogs, so a dialog seen after the second open would be new.
        ShadowAlertDialog.reset();
        open(intent);
        // The second page shows no notice, so it appears only once.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The transparent home button leaves the page; with clear-cache-on-exit set it clears the
        // WebView cache and finishes the activity.
        w.findViewById(R.id.transparent_home).performClick();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(w.isFinishing());
    }
}
