package se.welriro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import se.welriro.data.Newspaper;

/**
 * The newspaper table, read and written through MyContentProvider.
 */
public class NewspaperDb {

    /**
     * Reads the newspaper columns that the newspaper and the favorite tables share; org_id is read
     * where the cursor has it.
     */
    public static Newspaper cursorToNewspaper(Cursor cursor) {
        Newspaper newspaper = new Newspaper();
        newspaper.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        newspaper.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
        newspaper.setUsState(cursor.getString(cursor.getColumnIndexOrThrow("state")));
        newspaper.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        newspaper.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        newspaper.setUrlNonMobile(cursor.getString(cursor.getColumnIndexOrThrow("url_non_mobile")));
        newspaper.setMobilizer(cursor.getString(cursor.getColumnIndexOrThrow("mobilizer")));
        int orgIdIndex = cursor.getColumnIndex("org_id");
        if (orgIdIndex != -1 && !cursor.isNull(orgIdIndex)) {
            newspaper.setOrgId(cursor.getLong(orgIdIndex));
        }
        return newspaper;
    }

    static ArrayList<Newspaper> getNewspapers(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<Newspaper> newspapers = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                newspapers.add(cursorToNewspaper(cursor));
            }
            cursor.close();
        }
        return newspapers;
    }

    /**
     * The newspaper with this id, or null when there is none.
     */
    public static Newspaper getNewspaper(Context context, long id) {
        List<Newspaper> newspapers = getNewspapers(context, Uri.withAppendedPath(MyContentProvider.CONTENT_URI, String.valueOf(id)), null, null, null);
        return newspapers.isEmpty() ? null : newspapers.get(0);
    }

    /**
     * The country's newspapers in name order. As in the newspaper list, a US state narrows them
     * unless it is null, empty or "All", and a name filter, when given, keeps the names that
     * contain it.
     */
    public static ArrayList<Newspaper> getAllNewspapers(Context context, String country, String usState, String nameFilter) {
        String selection = "country = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(country);
        if (country.equals("US") && usState != null && usState.length() > 0 && !usState.equalsIgnoreCase("All")) {
            selection += " AND state LIKE ?";
            selectionArgs.add("%" + usState + "%");
        }
        if (nameFilter != null) {
            selection += " AND name LIKE ?";
            selectionArgs.add("%" + nameFilter + "%");
        }
        return getNewspapers(context, MyContentProvider.CONTENT_URI, selection, selectionArgs.toArray(new String[0]), "name");
    }

    /**
     * The columns that a server edit of a newspaper changes.
     */
    static ContentValues serverValues(String country, String state, String name, String url, String urlNonMobile) {
        ContentValues values = new ContentValues();
        values.put("country", country);
        values.put("state", state);
        values.put("name", name);
        values.put("url", url);
        values.put("url_non_mobile", urlNonMobile);
        return values;
    }

    public static void updateNewspaper(Context context, long id, String country, String state, String name, String url, String urlNonMobile) {
        context.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI, String.valueOf(id)),
                serverValues(country, state, name, url, urlNonMobile), null, null);
    }

    public static void deleteNewspaper(Context context, long id) {
        context.getContentResolver().delete(Uri.withAppendedPath(MyContentProvider.CONTENT_URI, String.valueOf(id)), null, null);
    }
}
