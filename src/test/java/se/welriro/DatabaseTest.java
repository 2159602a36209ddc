/*
 * Tests MyContentProvider through the application's ContentResolver on its four tables, and the
 * database's creation and upgrades. For an upgrade, a test writes an older schema straight into
 * newspaper.db and sets its user version before the first provider query, so opening the database
 * through the provider runs the upgrade from that version. count and value query a URI and close
 * the cursor through try-with-resources. SingleCountryApplication, set per test with @Config,
 * sends the upgrade down the single-country path.
 */
package se.welriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.welriro.database.MyContentProvider;

/**
 * The content provider on each table and the database's creation and upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The single-country variant, which a variant build makes by flipping the resource flag.
     */
    public static class SingleCountryApplication extends NewspaperApplication {
        /**
         * Returning false selects the single-country behaviour, where the upgrade gives the
         * existing newspapers the variant's country, SE in these tests.
         */
        @Override
        public boolean isWorldNewspaperVersion() {
            return false;
        }
    }

    /**
     * Taken per test instance, so each test uses the application Robolectric set up for it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * A null selection counts every row of the table.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = mResolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads the column from the first row only; an empty result fails the test.
     */
    private String value(Uri uri, String column) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void isCreatedAndSeededFromTheAssetsOnFirstUse() {
        // A fresh database is seeded from the assets: 13 countries, 11 of 32 newspapers in the US,
        // and no favourites or bookmarks.
        assertEquals(13, count(MyContentProvider.CONTENT_URI_COUNTRIES, null));
        assertEquals(11, count(MyContentProvider.CONTENT_URI, "country = ?", "US"));
        assertEquals(0, count(MyContentProvider.CONTENT_URI_FAVORITES, null));
        assertEquals(0, count(MyContentProvider.CONTENT_URI_BOOKMARKS, null));
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletesSingleRowsAndWholeTablesOfEachTable() {
        Uri[] tables = {MyContentProvider.CONTENT_URI, MyContentProvider.CONTENT_URI_FAVORITES,
                MyContentProvider.CONTENT_URI_BOOKMARKS, MyContentProvider.CONTENT_URI_COUNTRIES};
        // names[i] is the MIME type suffix of tables[i], so the two arrays must stay in the same
        // order.
        String[] names = {"newspapers", "newspaper_favorites", "bookmarks", "countries"};
        for (int i = 0; i < tables.length; i++) {
            Uri table = tables[i];
            ContentValues values = new ContentValues();
            values.put("name", "Row " + i);
            // An identity check is enough because table is taken from the same constant.
            if (table == MyContentProvider.CONTENT_URI_COUNTRIES) {
                values.put("code", "QQ");
                values.put("continent", "Europe");
            } else {
                values.put("url", "https://row.example");
                values.put("country", "QQ");
            }
            // Counted first, because the seeded rows stay in the table until the whole-table
            // delete.
            int before = count(table, null);
            Uri row = mResolver.insert(table, values);
            // insert returns the table URI with the new row's id appended.
            assertEquals(Uri.withAppendedPath(table, row.getLastPathSegment()), row);
            assertEquals(before + 1, count(table, null));
            assertEquals("Row " + i, value(row, "name"));

            ContentValues renamed = new ContentValues();
            renamed.put("name", "Renamed");
            // An update on a row URI changes that row alone.
            assertEquals(1, mResolver.update(row, renamed, null, null));
            assertEquals("Renamed", value(row, "name"));

            // A table URI reports the dir type and a row URI the item type, with the same suffix.
            assertEquals("vnd.android.cursor.dir/vnd.com.greenstream.newspaper.dddddd.contentprovider." + names[i], mResolver.getType(table));
            assertEquals("vnd.android.cursor.item/vnd.com.greenstream.newspaper.dddddd.contentprovider." + names[i], mResolver.getType(row));

            assertEquals(1, mResolver.delete(row, null, null));
            assertEquals(before, count(table, null));
            // Deleting through the table URI removes what is left, the seeded rows, and returns
            // their count.
            assertEquals(before, mResolver.delete(table, null, null));
            assertEquals(0, count(table, null));
        }
    }

    /**
     * An older world database: version 4 had no state column and no bookmark table.
     */
    @Test
    public void upgradesAWorldDatabaseKeepingTheFavorites() {
        // Writes to the file the provider opens, so the old schema is there before the provider's
        // first use.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("newspaper.db"), null);
        db.execSQL("create table newspaper (_id integer primary key, country text not null, name text not null, url text not null, url_non_mobile text, mobilizer text)");
        db.execSQL("create table newspaper_favorite (_id integer primary key, org_id integer default null, country text, name text not null, url text not null, url_non_mobile text, mobilizer text, sort_id integer not null default 0)");
        db.execSQL("create table country (_id integer primary key, code text not null, name text not null, continent text not null, favorite boolean not null default 0)");
        // A favourite row to keep, and a country not in the assets to show the country table is
        // rebuilt.
        db.execSQL("insert into newspaper_favorite (country, name, url) values ('SE', 'Kept', 'https://kept.example')");
        db.execSQL("insert into country (code, name, continent) values ('OLD', 'Old country', 'Europe')");
        // Version 4 makes the open helper upgrade from 4 on the next open.
        db.setVersion(4);
        db.close();

        assertEquals("Kept", value(MyContentProvider.CONTENT_URI_FAVORITES, "name"));
        // The favourite survives and gains a state column, left null.
        assertEquals(null, value(MyContentProvider.CONTENT_URI_FAVORITES, "state"));
        // The old country row is gone and the 13 seeded countries replace it.
        assertEquals(0, count(MyContentProvider.CONTENT_URI_COUNTRIES, "code = ?", "OLD"));
        assertEquals(13, count(MyContentProvider.CONTENT_URI_COUNTRIES, null));
        assertEquals(0, count(MyContentProvider.CONTENT_URI_BOOKMARKS, null));
    }

    /**
     * An older single-country database: version 2 had no country, state or mobilizer columns and
     * no bookmark table; its newspapers are the variant's country's.
     */
    @Test
    @Config(application = SingleCountryApplication.class)
    public void upgradesASingleCountryDatabaseKeepingFavoritesAndNewspapers() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("newspaper.db"), null);
        db.execSQL("create table newspaper (_id integer primary key, name text not null, url text not null, url_non_mobile text)");
        db.execSQL("create table newspaper_favorite (_id integer primary key, org_id integer default null, name text not null, url text not null, url_non_mobile text, sort_id integer not null default 0)");
        db.execSQL("create table country (_id integer primary key, code text not null, name text not null, continent text not null, favorite boolean not null default 0)");
        // A newspaper without a country, to see the country the upgrade gives it.
        db.execSQL("insert into newspaper (name, url) values ('Local', 'https://local.example')");
        db.execSQL("insert into newspaper_favorite (name, url) values ('Kept', 'https://kept.example')");
        db.setVersion(2);
        db.close();

        assertEquals("Kept", value(MyContentProvider.CONTENT_URI_FAVORITES, "name"));
        // The mobilizer column added by the upgrade is null for the old favourite.
        assertEquals(null, value(MyContentProvider.CONTENT_URI_FAVORITES, "mobilizer"));
        // The old newspaper row is kept and gets the variant's country, SE.
        assertEquals(1, count(MyContentProvider.CONTENT_URI, "country = ? AND name = ?", "SE", "Local"));
        assertEquals(13, count(MyContentProvider.CONTENT_URI_COUNTRIES, null));
        ContentValues bookmark = new ContentValues();
        bookmark.put("name", "Page");
        bookmark.put("url", "https://page.example");
        // The bookmark table exists after the upgrade, so an insert succeeds.
        mResolver.insert(MyContentProvider.CONTENT_URI_BOOKMARKS, bookmark);
        assertEquals(1, count(MyContentProvider.CONTENT_URI_BOOKMARKS, null));
    }

    /**
     * A version 1 database, upgraded as the app starts: its newspaper table is dropped and
     * reseeded, its favourites kept.
     */
    private void upgradeVersionOne(String favoriteCountry) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("newspaper.db"), null);
        db.execSQL("create table newspaper (_id integer primary key, name text not null, url text not null)");
        // A null country leaves the country column out of the favourites table entirely.
        db.execSQL("create table newspaper_favorite (_id integer primary key, org_id integer default null, " + (favoriteCountry == null ? "" : "country text, ") + "name text not null, url text not null, sort_id integer not null default 0)");
        db.execSQL("create table country (_id integer primary key, code text not null, name text not null, continent text not null, favorite boolean not null default 0)");
        db.execSQL("insert into newspaper (name, url) values ('Old', 'https://old.example')");
        ContentValues favorite = new ContentValues();
        favorite.put("name", "Kept");
        favorite.put("url", "https://kept.example");
        if (favoriteCountry != null) {
            favorite.put("country", favoriteCountry);
        }
        db.insert("newspaper_favorite", null, favorite);
        db.setVersion(1);
        db.close();

        // Starting the list activity opens the database, which runs the upgrade from version 1;
        // the favourites tab title shows the favourite count.
        TabLayout tabs = Screen.start().findViewById(R.id.sliding_tabs);
        assertEquals("FAVORITES (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Kept", value(MyContentProvider.CONTENT_URI_FAVORITES, "name"));
        assertEquals(null, value(MyContentProvider.CONTENT_URI_FAVORITES, "mobilizer"));
        assertEquals(null, value(MyContentProvider.CONTENT_URI_FAVORITES, "state"));
        // The old newspaper is gone because the table is dropped and reseeded.
        assertEquals(0, count(MyContentProvider.CONTENT_URI, "name = ?", "Old"));
        assertEquals(13, count(MyContentProvider.CONTENT_URI_COUNTRIES, null));
        assertEquals(0, count(MyContentProvider.CONTENT_URI_BOOKMARKS, null));
    }

    @Test
    public void upgradesAVersionOneWorldDatabase() {
        upgradeVersionOne("SE");
        // The full set of 32 newspapers is seeded again, 11 of them in the US.
        assertEquals(32, count(MyContentProvider.CONTENT_URI, null));
        assertEquals(11, count(MyContentProvider.CONTENT_URI, "country = ?", "US"));
    }

    @Test
    @Config(application = SingleCountryApplication.class)
    public void upgradesAVersionOneSingleCountryDatabase() {
        upgradeVersionOne(null);
        // In the single-country variant all 32 reseeded newspapers get country SE.
        assertEquals(32, count(MyContentProvider.CONTENT_URI, "country = ?", "SE"));
    }
}
