/*
 * Creates and migrates the SQLite schema behind the content provider: country, newspaper and
 * newspaper_favorite tables, plus bookmark storage handled by BookmarkDb. On first creation it
 * builds the tables, then fills country and newspaper rows from asset files that hold one SQL
 * statement per line, each file in its own transaction. On upgrade it takes one of two migration
 * paths, chosen by NewspaperApplication.isWorldNewspaperVersion, and adds columns according to the
 * old version. Both paths end by dropping, recreating and reloading the country table.
 */
package se.welriro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.welriro.NewspaperApplication;
import se.welriro.R;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newspaper.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version on the next
     * open. A database that does not exist yet goes through onCreate instead.
     */
    private static final int DATABASE_VERSION = 8;
    private final Context context;
    DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String CREATE_TABLE_NEWSPAPER = "create table newspaper "
            + "(_id integer primary key, "
            + "country text not null, "
            + "state text, "
            + "name text not null, "
            + "url text not null, "
            + "url_non_mobile text, "
            + "mobilizer text);";

    /**
     * Unlike newspaper, country may be null here, and each row also carries org_id and a sort_id
     * that defaults to 0.
     */
    private static final String CREATE_TABLE_NEWSPAPER_FAVORITE = "create table newspaper_favorite "
            + "(_id integer primary key, "
            + "org_id integer default null, "
            + "country text, "
            + "state text, "
            + "name text not null, "
            + "url text not null, "
            + "url_non_mobile text, "
            + "mobilizer text, "
            + "sort_id integer not null default 0);";

    private static final String CREATE_TABLE_COUNTRY = "create table country "
            + "(_id integer primary key, "
            + "code text not null, "
            + "name text not null, "
            + "continent text not null, "
            + "favorite boolean not null default 0);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs a whole asset file in one transaction. If execSQL throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every statement from that file.
     */
    private void initDB(SQLiteDatabase db, String dbInitFile) {
        db.beginTransaction();
        try {
            insertDefaultData(db, dbInitFile);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    // executes each line of the given asset file as an SQL statement
    private void insertDefaultData(SQLiteDatabase db, String fileName) {
        try {
            // Each line must be one complete SQL statement, because a statement spread over
            // several lines would be executed in pieces. On an IOException the stack trace is
            // printed and the method returns normally, so initDB commits whatever lines already
            // ran.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.context.getAssets().open(fileName), "UTF-8"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    db.execSQL(line);
                } else {
                    bufferedReader.close();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_COUNTRY);
        db.execSQL(CREATE_TABLE_NEWSPAPER);
        db.execSQL(CREATE_TABLE_NEWSPAPER_FAVORITE);

        // BookmarkDb creates its own storage on the same database, after the three tables above.
        BookmarkDb.onCreate(db, context);

        // Loading runs last, after every table exists, with one transaction per file.
        initDB(db, "db_init_country.txt");
        initDB(db, "db_init_newspaper.txt");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        
        // The two branches are separate migration histories, so a given version number means a
        // different schema in each. For example, the mobilizer columns arrive below version 4 in
        // this branch and below version 3 in the other.
        if (((NewspaperApplication) context.getApplicationContext()).isWorldNewspaperVersion()) {

            if (oldVersion < 4) {

                // A version-1 database gets newspaper rebuilt from CREATE_TABLE_NEWSPAPER and
                // reloaded from the asset file. That table already has the mobilizer and state
                // columns.
                if (oldVersion == 1) {
                    // drop newspaper table
                    database.execSQL("DROP TABLE IF EXISTS newspaper");

                    // add column for non-mobile url
                    database.execSQL("ALTER TABLE newspaper_favorite ADD url_non_mobile TEXT" + " AFTER url");

                    // create newspaper table
                    database.execSQL(CREATE_TABLE_NEWSPAPER);
                    // init newspaper table
                    initDB(database, "db_init_newspaper.txt");
                }

                // insert columns for mobilizer functionality
                if (oldVersion > 1) {
                    // Guarded by oldVersion > 1 because a version-1 newspaper table was just
                    // rebuilt with this column. newspaper_favorite was not rebuilt, so it always
                    // gets the column. Trace for oldVersion 1: the rebuild, then the favorite
                    // ALTERs only, then the bookmark upgrade.
                    database.execSQL("ALTER TABLE newspaper ADD mobilizer TEXT" + " AFTER url_non_mobile");
                }
                database.execSQL("ALTER TABLE newspaper_favorite ADD mobilizer TEXT" + " AFTER url_non_mobile");
            }

            if (oldVersion < 5) {
                // add state column
                if (oldVersion > 1) {
                    // Same guard as for the mobilizer column: only tables that were not rebuilt
                    // need state added.
                    database.execSQL("ALTER TABLE newspaper ADD state TEXT" + " AFTER country");
                }
                database.execSQL("ALTER TABLE newspaper_favorite ADD state TEXT" + " AFTER country");
            }

            if (oldVersion < 6) {
                // BookmarkDb receives the original oldVersion and newVersion and chooses its own
                // steps.
                BookmarkDb.onUpgrade(database, oldVersion, newVersion);
            }

        }
        else {
            // Same version-1 rebuild as in the other branch, with rows reloaded from
            // db_init_newspaper.txt.
            if (oldVersion == 1) {
                // drop newspaper table
                database.execSQL("DROP TABLE IF EXISTS newspaper");

                // add column for non-mobile url
                database.execSQL("ALTER TABLE newspaper_favorite ADD url_non_mobile TEXT" + " AFTER url");

                // create newspaper table
                database.execSQL(CREATE_TABLE_NEWSPAPER);
                // init newspaper table
                initDB(database, "db_init_newspaper.txt");
            }
            
            if (oldVersion < 3) {
                // insert columns for mobilizer functionality
                if (oldVersion > 1) {
                    database.execSQL("ALTER TABLE newspaper ADD mobilizer TEXT" + " AFTER url_non_mobile");
                }
                database.execSQL("ALTER TABLE newspaper_favorite ADD mobilizer TEXT" + " AFTER url_non_mobile");
            }

            if (oldVersion < 4) {
                BookmarkDb.onUpgrade(database, oldVersion, newVersion);
            }

            // For oldVersion 2 this runs the newspaper and favorite mobilizer ALTERs, the bookmark
            // upgrade and this block, then the country reload. For oldVersion 1 the newspaper
            // ALTERs are skipped because the rebuilt table already has those columns. Every
            // existing newspaper row is then stamped with the app's newspaper_country string.
            if (oldVersion < 7) {
                // insert columns for country
                if (oldVersion > 1) {
                    database.execSQL("ALTER TABLE newspaper ADD country TEXT" + " AFTER _id");
                }
                database.execSQL("ALTER TABLE newspaper_favorite ADD country TEXT" + " AFTER _id");

                // insert column for state
                if (oldVersion > 1) {
                    database.execSQL("ALTER TABLE newspaper ADD state TEXT" + " AFTER country");
                }
                database.execSQL("ALTER TABLE newspaper_favorite ADD state TEXT" + " AFTER country");

                // update to set country for all existing newspapers
                database.execSQL("UPDATE newspaper SET country = '" + context.getString(R.string.newspaper_country) + "'");
            }
        }
        
        // force update of whole country table
        database.execSQL("DROP TABLE IF EXISTS country");
        // create country table
        database.execSQL(CREATE_TABLE_COUNTRY);
        // init country table
        initDB(database, "db_init_country.txt");

    }

}
