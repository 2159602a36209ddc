/*
 * Rows come from a name-ordered provider query bound through a SimpleCursorAdapter. Deletion goes
 * through the provider by row id and shows up by swapping in a new query, since the adapter is
 * created with flags 0 and watches nothing itself.
 */
package se.welriro;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import se.welriro.customtabs.CustomTabActivityHelper;
import se.welriro.database.BookmarkDb;
import se.welriro.database.MyContentProvider;
import se.welriro.theme.ThemeUtils;

/**
 * Lists the bookmarks. Choosing one ends this activity with result code 2 and the bookmark's "id";
 * started from a Custom Tab's menu, where no caller waits for a result, it opens the bookmark in a
 * Custom Tab itself. A long press deletes a bookmark after asking.
 */
public class BookmarkListActivity extends AppCompatActivity {

    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.bookmark_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.bookmarks);

        // SimpleCursorAdapter needs an _id column; that value is the id handed to the click
        // listeners below.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, queryBookmarks(),
                new String[]{"name", "url"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            if (getIntent().getBooleanExtra("fromChromeCustomTabs", false)) {
                // The adapter's item is its cursor, already moved to the tapped row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                CustomTabActivityHelper.startCustomTab(this, true, BookmarkDb.cursorToNewspaper(cursor), false, true);
            } else {
                setResult(2, new Intent().putExtra("id", id));
            }
            finish();
        });

        list.setOnItemLongClickListener((parent, view, position, id) -> {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_bookmark)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        getContentResolver().delete(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_BOOKMARKS, String.valueOf(id)), null, null);
                        // changeCursor closes the replaced cursor; the requery makes the deleted
                        // row disappear.
                        mAdapter.changeCursor(queryBookmarks());
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
            // Returning true consumes the long press, so no tap fires after it.
            return true;
        });
    }

    private Cursor queryBookmarks() {
        // A null projection reads every column, which cursorToNewspaper needs on the Custom Tab
        // path.
        return getContentResolver().query(MyContentProvider.CONTENT_URI_BOOKMARKS, null, null, null, "name");
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor, which the adapter would otherwise keep open.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }
}
