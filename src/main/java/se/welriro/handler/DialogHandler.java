/*
 * Builds a one-field dialog whose OK button saves a bookmark through BookmarkDb and confirms it
 * with a short toast, while Cancel closes it without storing anything.
 */
package se.welriro.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import se.welriro.R;
import se.welriro.data.Newspaper;
import se.welriro.database.BookmarkDb;

public class DialogHandler {

    /**
     * Asks for the bookmark's title, the page title given, and stores the page with the
     * newspaper's data.
     */
    public static void addBookmarkDialog(final Activity activity, String title, final String url, final Newspaper newspaper) {
        final EditText titleEdit = new EditText(activity);
        // A null page title falls back to the newspaper's name, so the field never starts empty
        // for lack of a title.
        titleEdit.setText(title != null ? title : newspaper.getName());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_bookmark)
                .setView(titleEdit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The field is read only when OK is pressed, so whatever the user has typed,
                    // even an empty title, is what gets stored.
                    BookmarkDb.createBookmark(activity, titleEdit.getText().toString(), url, newspaper);
                    Toast.makeText(activity, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
