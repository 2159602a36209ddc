package se.welriro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import se.welriro.data.Newspaper;

/**
 * The newspaper_favorite table, read and written through MyContentProvider. A favorite copied from
 * the newspaper list keeps that newspaper's id in org_id; an own link has none.
 */
public class NewspaperFavoriteDb {

    /**
     * Stores a newspaper of the list as a favorite.
     */
    public static void createNewspaper(Context context, Newspaper newspaper) {
        ContentValues values = new ContentValues();
        values.put("state", newspaper.getUsState());
        values.put("mobilizer", newspaper.getMobilizer());
        insert(context, values, newspaper.getCountry(), newspaper.getName(), newspaper.getUrl(), newspaper.getUrlNonMobile(), newspaper.getId());
    }

    /**
     * Stores an own link as a favorite. The table has no category column, so the category is not
     * kept.
     */
    public static void createNewspaper(Context context, String country, String category, String name, String url, String urlNonMobile, Long orgId) {
        insert(context, new ContentValues(), country, name, url, urlNonMobile, orgId);
    }

    /**
     * A new favorite goes to the end of the saved order.
     */
    private static void insert(Context context, ContentValues values, String country, String name, String url, String urlNonMobile, Long orgId) {
        int sortId = 0;
        Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI_FAVORITES,
                new String[]{"max(sort_id) + 1"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sortId = cursor.getInt(0);
            }
            cursor.close();
        }
        values.put("org_id", orgId);
        values.put("country", country);
        values.put("name", name);
        values.put("url", url);
        values.put("url_non_mobile", urlNonMobile);
        values.put("sort_id", sortId);
        context.getContentResolver().insert(MyContentProvider.CONTENT_URI_FAVORITES, values);
    }

    /**
     * All favorites in their saved order.
     */
    public static ArrayList<Newspaper> getAllNewspapers(Context context) {
        return NewspaperDb.getNewspapers(context, MyContentProvider.CONTENT_URI_FAVORITES, null, null, "sort_id");
    }

    /**
     * Carries a server edit of a newspaper into the favorites copied from it.
     */
    public static void updateNewspaper(Context context, long orgId, String country, String state, String name, String url, String urlNonMobile) {
        context.getContentResolver().update(MyContentProvider.CONTENT_URI_FAVORITES,
                NewspaperDb.serverValues(country, state, name, url, urlNonMobile), "org_id = ?", new String[]{String.valueOf(orgId)});
    }

    public static void updateSortId(Context context, long id, int sortId) {
        ContentValues values = new ContentValues();
        values.put("sort_id", sortId);
        context.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_FAVORITES, String.valueOf(id)), values, null, null);
    }
}
