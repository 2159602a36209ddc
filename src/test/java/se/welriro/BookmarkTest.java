/*
 * Exercises bookmarks end to end: one test adds a bookmark from the in-app browser's menu, finds
 * it through the navigation drawer and reopens it in the in-app browser; the other adds two
 * through Custom Tab actions, deletes one by long click and opens the other in a Custom Tab. Both
 * read the bookmark list through BookmarkListActivity's cursor rows.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.welriro.BrowserTest.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Creates, starts and resumes a bookmark list activity from the given intent and returns its
     * ListView; the activity itself is reached later through the list's context.
     */
    static ListView list(Intent intent) {
        return Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get().findViewById(android.R.id.list);
    }

    static String cell(ListView l, int position, String column) {
        // The list items are cursor rows, so a column is read by name from the row the cursor has
        // been moved to.
        Cursor c = (Cursor) l.getItemAtPosition(position);
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles afterwards so that work posted by the button runs before the next check.
        Screen.idle();
    }

    @Test
    public void addFromInAppMenuThenListAndOpen() {
        NewspaperActivity a = start("0");
        WebViewActivity w = open(tap(a, 0, 8)); // The New York Times
        menu(w, 6); // Add bookmark
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Front page");
        ok();
        assertEquals(w.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());

        a.mDrawerLayout.openDrawer(GravityCompat.START, false); // drawer -> Bookmarks
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.bookmarks, 0);
        // The drawer starts the bookmarks activity only after it has closed, so the loop steps
        // looper time and the drawer's scroller up to 100 times, five seconds of looper time at
        // most.
        for (int t = 0; t < 100 && shadowOf(a).peekNextStartedActivityForResult() == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // it acts once closed
            a.mDrawerLayout.computeScroll();
        }
        Intent bookmarks = shadowOf(a).getNextStartedActivityForResult().intent;
        ListView l = list(bookmarks);
        assertEquals(1, l.getCount());
        assertEquals("Front page " + NYT, cell(l, 0, "name") + " " + cell(l, 0, "url"));
        l.performItemClick(null, 0, l.getItemIdAtPosition(0));
        BookmarkListActivity b = (BookmarkListActivity) l.getContext();
        // Clicking a row finishes the list with result code 2; the test passes that result back to
        // the newspaper activity by hand, which then starts a browser with the bookmark extra set.
        assertEquals(2, shadowOf(b).getResultCode());
        shadowOf(a).receiveResult(bookmarks, 2, shadowOf(b).getResultIntent());
        Screen.idle();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(i.getBooleanExtra("bookmark", false));
        assertEquals(NYT, url(open(i)));
    }

    @Test
    public void customTabAddBookmarkThenListDeleteAndOpen() throws Exception {
        browsers(List.of("tabs"), List.of("tabs"));
        Intent tab = tap(start("2"), 0, 0); // Chicago Tribune
        send(tab, 1, CHICAGO + "/a"); // Add bookmark
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        send(tab, 1, CHICAGO + "/b");
        send(tab, 0, CHICAGO + "/b"); // Bookmarks
        ListView l = list(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, l.getCount());
        assertEquals("Chicago Tribune", cell(l, 1, "name"));

        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, l.getItemIdAtPosition(0));
        // The long click asks for confirmation, and OK removes the first row, leaving one of the
        // two.
        ok();
        assertEquals(1, l.getCount());
        String left = cell(l, 0, "url");
        // Only the prefix is checked, since which of the two rows remains is not asserted.
        assertTrue(left.startsWith(CHICAGO + "/"));
        l.performItemClick(null, 0, l.getItemIdAtPosition(0)); // opens it in a Custom Tab itself
        tab = shadowOf((BookmarkListActivity) l.getContext()).getNextStartedActivityForResult().intent;
        assertEquals("tabs " + left, tab.getPackage() + " " + tab.getDataString());
    }
}
