/*
 * Every read goes through query, which walks a name-ordered provider cursor into Country objects
 * and then closes it. Writes are plain insert, update and delete calls on the countries URI,
 * matched by code rather than by _id.
 */
package se.welriro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.welriro.data.Country;

/**
 * The country table, read and written through MyContentProvider.
 */
public class CountryDb {

    /**
     * Reads the cursor's current row, and a missing column makes getColumnIndexOrThrow throw.
     * Favorite is stored as an integer, and any nonzero value reads as true.
     */
    private static Country cursorToCountry(Cursor cursor) {
        Country country = new Country();
        country.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        country.setCode(cursor.getString(cursor.getColumnIndexOrThrow("code")));
        country.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        country.setContinent(cursor.getString(cursor.getColumnIndexOrThrow("continent")));
        country.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0);
        return country;
    }

    private static List<Country> query(Context context, String selection, String[] selectionArgs) {
        List<Country> countries = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI_COUNTRIES, null,
                selection, selectionArgs, "name");
        // A null cursor from the provider gives an empty list instead of an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                countries.add(cursorToCountry(cursor));
            }
            // The cursor is closed here because its rows have already been copied into the list.
            cursor.close();
        }
        return countries;
    }

    /**
     * Neither _id nor favorite is set, so an update leaves both as they are.
     */
    private static ContentValues values(String code, String name, String continent) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("name", name);
        values.put("continent", continent);
        return values;
    }

    /**
     * All countries in name order.
     */
    public static List<Country> getAllCountries(Context context) {
        return query(context, null, null);
    }

    /**
     * The country with this code, or null when the table has none.
     */
    public static Country getCountry(Context context, String code) {
        List<Country> countries = query(context, "code = ?", new String[]{code});
        // When several rows share a code, the first in name order is returned.
        return countries.isEmpty() ? null : countries.get(0);
    }

    public static void createCountry(Context context, String code, String name, String continent) {
        context.getContentResolver().insert(MyContentProvider.CONTENT_URI_COUNTRIES, values(code, name, continent));
    }

    /**
     * The favorite mark is not among the values, so it survives the update.
     */
    public static void updateCountry(Context context, String code, String name, String continent) {
        context.getContentResolver().update(MyContentProvider.CONTENT_URI_COUNTRIES, values(code, name, continent),
                "code = ?", new String[]{code});
    }

    public static void deleteCountry(Context context, String code) {
        // Deletes every row with this code.
        context.getContentResolver().delete(MyContentProvider.CONTENT_URI_COUNTRIES, "code = ?", new String[]{code});
    }
}
