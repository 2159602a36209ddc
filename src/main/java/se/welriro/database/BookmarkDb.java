package se.welriro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.welriro.data.Newspaper;

/**
 * The bookmark table: a page of a newspaper, kept with what it needs to be shown again as a
 * Newspaper. Its name is the bookmark's title and its url the page.
 */
public class BookmarkDb {

    private static final String CREATE_TABLE_BOOKMARK = "create table if not exists bookmark "
            + "(_id integer primary key, "
            + "country text, "
            + "state text, "
            + "name text not null, "
            + "url text not null, "
            + "url_non_mobile text, "
            + "mobilizer text);";

    public static void onCreate(SQLiteDatabase db, Context context) {
        db.execSQL(CREATE_TABLE_BOOKMARK);
    }

    /**
     * The versions before bookmarks had no bookmark table; one that has it keeps it as it is.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE_BOOKMARK);
    }

    public static Newspaper cursorToNewspaper(Cursor cursor) {
        return NewspaperDb.cursorToNewspaper(cursor);
    }

    public static void createBookmark(Context context, String title, String url, Newspaper newspaper) {
        ContentValues values = new ContentValues();
        values.put("country", newspaper.getCountry());
        values.put("state", newspaper.getUsState());
        values.put("name", title);
        values.put("url", url);
        values.put("mobilizer", newspaper.getMobilizer());
        context.getContentResolver().insert(MyContentProvider.CONTENT_URI_BOOKMARKS, values);
    }
}
