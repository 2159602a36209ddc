/*
 * Handles the mobilizer menu item of a Custom Tab. It flips the newspaper's mobilizer flag in the
 * table the newspaper was listed from, then reopens the same newspaper through
 * CustomTabActivityHelper so the page loads with the new setting. The activity then waits only
 * until that reopened tab returns a result.
 */
package se.welriro.customtabs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import se.welriro.data.Newspaper;
import se.welriro.database.MyContentProvider;

/**
 * Toggles the mobilizer setting of a newspaper and reopens it in a Custom Tab.
 */
public class MobilizerActivity extends Activity {


    /**
     * Called when the tab started from onCreate (request code VIEW_NEWSPAPER) returns; any request
     * code or result ends this activity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Newspaper newspaper = (Newspaper) getIntent().getSerializableExtra("se.welriro");
        boolean isBookmark = getIntent().getBooleanExtra("se.bookmark", false);
        boolean isFavorite = getIntent().getBooleanExtra("se.favorite", false);

        // A bookmark takes precedence over a favorite, and with neither flag set the plain
        // newspaper table is updated. For example, isBookmark true with isFavorite true gives
        // CONTENT_URI_BOOKMARKS followed by the id.
        Uri uri = MyContentProvider.CONTENT_URI;
        if (isBookmark) {
            uri = MyContentProvider.CONTENT_URI_BOOKMARKS;
        }
        else {
            if (isFavorite) {
                uri = MyContentProvider.CONTENT_URI_FAVORITES;
            }
        }
        Uri rowUri = Uri.withAppendedPath(uri, String.valueOf(newspaper.getId()));

        ContentValues values = new ContentValues();

        // toggle mobilizer
        if ((newspaper.getMobilizer() != null) && newspaper.getMobilizer().equalsIgnoreCase("Y")) {
            // Off is stored as an empty string. The mobilizer checks only test for "Y" ignoring
            // case, so they read this the same as null.
            values.put("mobilizer", "");
            newspaper.setMobilizer("");
        }
        else {
            values.put("mobilizer", "Y");
            newspaper.setMobilizer("Y");
        }
        getContentResolver().update(rowUri, values, null, null);

        // reOpen true makes the helper add FLAG_ACTIVITY_CLEAR_TOP. The newspaper passed on
        // already holds the new value, so a flag now set to "Y" opens the page through the
        // mobilizer URL.
        CustomTabActivityHelper.startCustomTab(this, true, newspaper, isFavorite, isBookmark);
    }
}
