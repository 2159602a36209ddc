/*
 * Exposes the newspaper, newspaper_favorite, bookmark and country tables as content URIs under one
 * authority. Each operation matches the URI to a code and maps that code to a table. For a URI
 * ending in an id segment, it narrows the work to that _id by binding the id ahead of any caller
 * arguments. insert, update and delete notify observers of the URI used, and query cursors
 * register on their URI, so readers going through a ContentResolver hear of changes. The authority
 * is resolved once when the class loads, and the public URIs and the matcher are built from it.
 */
package se.welriro.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class MyContentProvider extends ContentProvider {

    // uses the AUTHORITY field of a MyContentProviderAuthority class if present, otherwise the default authority
    private static String initAuthority() {
        // This default is kept unless a class named MyContentProviderAuthority can be loaded and
        // its AUTHORITY field read. Any of the four caught reflection failures leaves the default
        // in place.
        String authority = "com.greenstream.newspaper.dddddd.contentprovider";
        try {
            Class<?> clazz = MyContentProvider.class.getClassLoader().loadClass("com.greenstream.newspaper.MyContentProviderAuthority");
            // get(null) reads AUTHORITY as a static field, and its toString value becomes the
            // authority.
            authority = clazz.getDeclaredField("AUTHORITY").get(null).toString();
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        }
        return authority;
    }

    /**
     * Static initializers run in textual order, so this must stay above the CONTENT_URI fields and
     * the static block that read it. Placed after them, they would see null.
     */
    private static final String AUTHORITY = initAuthority();
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/newspapers");
    public static final Uri CONTENT_URI_FAVORITES = Uri.parse("content://" + AUTHORITY + "/newspaper_favorites");
    public static final Uri CONTENT_URI_BOOKMARKS = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    public static final Uri CONTENT_URI_COUNTRIES = Uri.parse("content://" + AUTHORITY + "/countries");

    /**
     * Codes returned by mUriMatcher. Each ALL_ and SINGLE_ pair maps to the same table, and the
     * SINGLE_ code adds an _id filter.
     */
    private static final int ALL_NEWSPAPERS = 1;
    private static final int SINGLE_NEWSPAPER = 2;
    private static final int ALL_NEWSPAPER_FAVORITES = 3;
    private static final int SINGLE_NEWSPAPER_FAVORITE = 4;
    private static final int ALL_BOOKMARKS = 5;
    private static final int SINGLE_BOOKMARK = 6;
    private static final int ALL_COUNTRIES = 7;
    private static final int SINGLE_COUNTRY = 8;

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mUriMatcher.addURI(AUTHORITY, "newspapers", ALL_NEWSPAPERS);
        // "*" matches exactly one path segment of any text. So newspapers/5 matches,
        // newspapers/5/x does not, and the segment is later bound as the _id argument.
        mUriMatcher.addURI(AUTHORITY, "newspapers/*", SINGLE_NEWSPAPER);

        mUriMatcher.addURI(AUTHORITY, "newspaper_favorites", ALL_NEWSPAPER_FAVORITES);
        mUriMatcher.addURI(AUTHORITY, "newspaper_favorites/*", SINGLE_NEWSPAPER_FAVORITE);

        mUriMatcher.addURI(AUTHORITY, "bookmarks", ALL_BOOKMARKS);
        mUriMatcher.addURI(AUTHORITY, "bookmarks/*", SINGLE_BOOKMARK);

        mUriMatcher.addURI(AUTHORITY, "countries", ALL_COUNTRIES);
        mUriMatcher.addURI(AUTHORITY, "countries/*", SINGLE_COUNTRY);
    }

    /**
     * Created in onCreate. Each operation opens the database through it, so DatabaseHelper's
     * onCreate or onUpgrade runs on the first access.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Returns a new array with arg in front, so the row id fills the first placeholder. For
     * example, "7" with {"x"} gives {"7","x"}, and "7" with null gives {"7"}.
     */
    private static String[] prependArg(String arg, String[] args) {
        if (args == null) {
            return new String[] { arg };
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = this.mDbHelper.getWritableDatabase();
        String tableName;
        String rowIdColumnName = "_id";
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS:
                tableName = "bookmark";
                break;
            case ALL_COUNTRIES:
                tableName = "country";
                break;
            case ALL_NEWSPAPERS:
                tableName = "newspaper";
                break;
            case ALL_NEWSPAPER_FAVORITES:
                tableName = "newspaper_favorite";
                break;
            case SINGLE_BOOKMARK:
                tableName = "bookmark";
                // Index 1 is the id because a SINGLE_ match is exactly two segments, for example
                // bookmarks/3.
                String idBookmark = uri.getPathSegments().get(1);
                // The id condition comes first so its placeholder lines up with the id prepended
                // to selectionArgs. The caller's selection is wrapped in parentheses so an OR
                // inside it stays inside the id filter. For example, bookmarks/3 with "name=?" and
                // {"A"} becomes "_id=? AND (name=?)" with {"3","A"}.
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idBookmark, selectionArgs);
                break;
            case SINGLE_COUNTRY:
                tableName = "country";
                String idCountry = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idCountry, selectionArgs);
                break;
            case SINGLE_NEWSPAPER:
                tableName = "newspaper";
                String idNewspaper = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idNewspaper, selectionArgs);
                break;
            case SINGLE_NEWSPAPER_FAVORITE:
                tableName = "newspaper_favorite";
                String idNewspaperFavorite = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idNewspaperFavorite, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // For the ALL_ codes the caller's selection passes through unchanged, and a null selection
        // deletes every row of the table.
        int deletedRecsNum = database.delete(tableName, selection, selectionArgs);
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRecsNum;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get a vnd.android.cursor.dir type and single-row URIs a
        // vnd.android.cursor.item type, each ending in the table's path segment.
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".bookmarks";
            case ALL_COUNTRIES:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".countries";
            case ALL_NEWSPAPERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".newspapers";
            case ALL_NEWSPAPER_FAVORITES:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".newspaper_favorites";
            case SINGLE_BOOKMARK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".bookmarks";
            case SINGLE_COUNTRY:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".countries";
            case SINGLE_NEWSPAPER:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".newspapers";
            case SINGLE_NEWSPAPER_FAVORITE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".newspaper_favorites";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = this.mDbHelper.getWritableDatabase();
        String table;
        Uri contentUri;
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS:
            // An id segment is ignored on insert, so a SINGLE_ URI adds a new row to the same
            // table as its collection URI.
            case SINGLE_BOOKMARK:
                table = "bookmark";
                contentUri = CONTENT_URI_BOOKMARKS;
                break;
            case ALL_COUNTRIES:
            case SINGLE_COUNTRY:
                table = "country";
                contentUri = CONTENT_URI_COUNTRIES;
                break;
            case ALL_NEWSPAPERS:
            case SINGLE_NEWSPAPER:
                table = "newspaper";
                contentUri = CONTENT_URI;
                break;
            case ALL_NEWSPAPER_FAVORITES:
            case SINGLE_NEWSPAPER_FAVORITE:
                table = "newspaper_favorite";
                contentUri = CONTENT_URI_FAVORITES;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value then
        // becomes the last segment of the returned URI.
        long rowID = database.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // Built from the collection URI rather than the one passed in, so an insert through
        // bookmarks/9 still returns bookmarks followed by the new row id.
        return Uri.parse(contentUri + "/" + rowID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. SQLiteOpenHelper opens or creates the database file on the first
        // getWritableDatabase call.
        this.mDbHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads also take the writable handle, which on first use can trigger the helper's
        // onCreate or onUpgrade.
        SQLiteDatabase database = this.mDbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS:
                queryBuilder.setTables("bookmark");
                break;
            case ALL_COUNTRIES:
                queryBuilder.setTables("country");
                break;
            case ALL_NEWSPAPERS:
                queryBuilder.setTables("newspaper");
                break;
            case ALL_NEWSPAPER_FAVORITES:
                queryBuilder.setTables("newspaper_favorite");
                break;
            case SINGLE_BOOKMARK:
                queryBuilder.setTables("bookmark");
                // SQLiteQueryBuilder combines this clause with the caller's selection as (where)
                // AND (selection). Its placeholder comes first, which is why the id is prepended
                // to selectionArgs.
                queryBuilder.appendWhere("_id=?");
                selectionArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
                break;
            case SINGLE_COUNTRY:
                queryBuilder.setTables("country");
                queryBuilder.appendWhere("_id=?");
                selectionArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
                break;
            case SINGLE_NEWSPAPER:
                queryBuilder.setTables("newspaper");
                queryBuilder.appendWhere("_id=?");
                selectionArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
                break;
            case SINGLE_NEWSPAPER_FAVORITE:
                queryBuilder.setTables("newspaper_favorite");
                queryBuilder.appendWhere("_id=?");
                selectionArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // No groupBy, having or limit is applied, and a null sortOrder leaves the row order to
        // SQLite.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for this URI and its descendants, so a notifyChange from insert,
        // update or delete on this URI, or on a single-row URI below it, reaches the cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = this.mDbHelper.getWritableDatabase();
        String tableName;
        String rowIdColumnName = "_id";
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS:
                tableName = "bookmark";
                break;
            case ALL_COUNTRIES:
                tableName = "country";
                break;
            case ALL_NEWSPAPERS:
                tableName = "newspaper";
                break;
            case ALL_NEWSPAPER_FAVORITES:
                tableName = "newspaper_favorite";
                break;
            case SINGLE_BOOKMARK:
                tableName = "bookmark";
                String idBookmark = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idBookmark, selectionArgs);
                break;
            case SINGLE_COUNTRY:
                tableName = "country";
                String idCountry = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idCountry, selectionArgs);
                break;
            // MobilizerActivity updates rows through this case and the favorite and bookmark
            // cases, using the newspaper's id as the path segment.
            case SINGLE_NEWSPAPER:
                tableName = "newspaper";
                String idNewspaper = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idNewspaper, selectionArgs);
                break;
            case SINGLE_NEWSPAPER_FAVORITE:
                tableName = "newspaper_favorite";
                String idNewspaperFavorite = uri.getPathSegments().get(1);
                selection = rowIdColumnName + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                selectionArgs = prependArg(idNewspaperFavorite, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Returns the number of rows changed. For a SINGLE_ URI on the newspaper,
        // newspaper_favorite or country table this is 0 or 1, because _id is their primary key.
        int updatedRecsNum = database.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRecsNum;
    }
}
