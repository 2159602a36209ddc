/*
 * Shows the newspapers of the chosen country, and of a chosen US state, in a list, and narrows it
 * by a name typed in the action-bar search box. A CursorLoader queries the content provider, and
 * onLoadFinished swaps each result into the adapter and reports the count to the host activity.
 * Every change of filter restarts the loader, and the filter survives recreation through the saved
 * instance state. A tap opens a newspaper through the inherited callbacks, while a long press
 * offers adding it to favorites or reporting it as broken by e-mail.
 */
package se.welriro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.welriro.adapter.NewspaperCursorAdapter;
import se.welriro.data.Newspaper;
import se.welriro.database.MyContentProvider;
import se.welriro.database.NewspaperDb;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.handler.PreferenceHandler;

public class NewspaperFragment extends AbstractNewspaperFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, NewspaperCursorAdapter.ItemClickListener {

    /**
     * Id of the single loader; onCreateLoader returns null for any other id.
     */
    public final static int URL_LOADER = 0;
    private static final String ID_CURSOR_FILTER = "CursorFilter";
    private RecyclerView mRecyclerView;
    private NewspaperCursorAdapter mNewspaperAdapter;
    /**
     * Name filter from the search box; null or empty means no name clause is added to the query.
     */
    String mCursorFilter;
    private SearchView mSearchView;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (id) {
            case URL_LOADER:
                /*Get the data from the setting file*/
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String country = PreferenceHandler.getCountryFromPref(sharedPrefs, getActivity());
                String usState = PreferenceHandler.getUSStateFromPref(sharedPrefs, getActivity());

                String selection = null;
                List<String> queryArguments = new ArrayList<String>();

                // The country clause is always present, and the other clauses are appended with
                // AND and matching arguments in the same order, e.g. country "US", state "CA",
                // filter "times" gives "country = ? AND state LIKE ? AND name like ?" with ["US",
                // "%CA%", "%times%"].
                selection = "country = ?";

                queryArguments.add(country);

                // The state clause applies only to the US, and only when a state other than "All"
                // is chosen, so "All" lists every US newspaper.
                if (country.equals("US") && usState != null && usState.length() > 0 && !usState.equalsIgnoreCase("All")) {
                    selection += " AND state LIKE ?";
                    queryArguments.add("%" + usState + "%");
                }
                if (mCursorFilter != null && mCursorFilter.length() > 0) {
                    selection += " AND name like ?";
                    queryArguments.add("%" + mCursorFilter + "%");
                }
                String[] selectionArgs = new String[queryArguments.size()];
                queryArguments.toArray(selectionArgs);

                // Null projection returns all columns, and rows come sorted by name.
                loader = new CursorLoader(getActivity(),
                        MyContentProvider.CONTENT_URI, // Table to query
                        null, // Projection to return
                        selection,
                        selectionArgs,
                        "name" // Default sort order
                );
                break;
            default:
                // An invalid id was passed in
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The count is that of the newspapers of this result, with its filters applied; the
        // adapter's item count would add the ad rows.
        mNewspaperAdapter.swapCursor(cursor);
        ((NewspaperActivity) getActivity()).mNewspaperCount = cursor.getCount();
        ((NewspaperActivity) getActivity()).updateTabTitle();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads a cursor the loader is about to
        // close.
        mNewspaperAdapter.swapCursor(null);
    }

    private void addToFavoriteDialog(Newspaper newspaper) {
        CharSequence[] list = new CharSequence[2];

        list[0] = getActivity().getString(R.string.add_to_favorites);
        list[1] = getActivity().getString(R.string.report_broken);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(newspaper.getName())
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item indexes follow the order of the list built above: 0 is favorites, 1
                        // is the broken report.
                        if (which == 0) {
                            addNewspaperToFavorite(newspaper);
                        } else if (which == 1) {
                            reportBroken(newspaper);
                        }
                    }
                });
        builder.create().show();
    }

    static NewspaperFragment newInstance() {
        return new NewspaperFragment();
    }

    private void reportBroken(Newspaper newspaper) {
        // ACTION_SENDTO with a mailto URI lets only e-mail apps handle the intent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getActivity().getString(R.string.feedback_mail_address), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.report_broken_subject));

        // The body lists name, country and id, each label taken from string resources, so the
        // report can identify the entry.
        String messageBody = getActivity().getString(R.string.name) + ": " + newspaper.getName() + " \n";
        messageBody += getActivity().getString(R.string.country) + ": " + newspaper.getCountry() + " \n";
        messageBody += getActivity().getString(R.string.id) + ": " + newspaper.getId() + "\n\n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);

        try {
            startActivity(emailIntent);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public void addNewspaperToFavorite(Newspaper newspaper) {
        // Favorites are matched by org_id against the newspaper's id, so the same newspaper is
        // never added twice.
        Cursor cursor = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_FAVORITES, null, "org_id = ?",
                new String[]{String.valueOf(newspaper.getId())}, null);

        // If the query returns null, nothing is added and no toast is shown.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Toast.makeText(getActivity(), newspaper.getName() + " " + getActivity().getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
            } else {
                NewspaperFavoriteDb.createNewspaper(getActivity(), newspaper);
                Toast.makeText(getActivity(), newspaper.getName() + " " + getActivity().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            }

            cursor.close();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on first creation, not after recreation, so the sync at start is not repeated
        // on rotation.
        if (savedInstanceState == null) {
            PreferenceHandler.setRefreshInPref(null, getActivity(), false);
            // The flag is consumed here, so only the creation following a flag change skips the
            // startup sync.
            if (((NewspaperActivity) getActivity()).mShowFlagsChanged) {
                ((NewspaperActivity) getActivity()).mShowFlagsChanged = false;
            } else {
                /*Start a sync at startup.*/
                mCallbacks.syncAtStart();
            }
        }

        List<String> stateKeys = Arrays.asList(getActivity().getResources().getStringArray(R.array.us_state_array_values));
        List<String> stateValues = Arrays.asList(getActivity().getResources().getStringArray(R.array.us_state_array));

        // The adapter starts with no cursor; rows arrive through onLoadFinished once the loader
        // delivers.
        mNewspaperAdapter = new NewspaperCursorAdapter(getActivity(), null, stateValues, stateKeys, PreferenceHandler.getUSStateFromPref(null, getActivity()));
        mRecyclerView.setAdapter(mNewspaperAdapter);

        mNewspaperAdapter.setClickListener(this);

        if (savedInstanceState != null) {
            mCursorFilter = savedInstanceState.getString(ID_CURSOR_FILTER);
        }

        // A filter restored from saved state makes the loader restart instead of reusing a
        // previous result.
        if (mCursorFilter == null) {
            getLoaderManager().initLoader(URL_LOADER, null /* Bundle */, this);
        } else {
            mCursorFilter = null;
            getLoaderManager().restartLoader(URL_LOADER, null /* Bundle */, this);
        }

        // Banner ads are loaded only in the free version.
        if (!((NewspaperApplication) getActivity().getApplication()).isPaidVersion()) {
            /*Banner Ads*/
            loadBannerAds();
        }

    }

    @Override
    public void onClick(View view, int position) {
        // The row the adapter returns for the clicked position is turned into a Newspaper before
        // being handed to the host.
        Cursor cursor = mNewspaperAdapter.getItem(position);
        Newspaper newspaper = NewspaperDb.cursorToNewspaper(cursor);
        mCallbacks.onItemSelected(newspaper, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search view is never wired.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Guards against menu creation while the fragment is not attached, since getActivity would
        // be null.
        if (isAdded()) {
            // Retrieve the SearchView and listen to its query text
            mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            mSearchView.setQueryHint(getActivity().getResources().getString(R.string.search_for_newspapers));

            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.newspaper_fragment, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return rootView;
    }

    @Override
    public void onLongClick(View view, int position) {
        Cursor cursor = mNewspaperAdapter.getItem(position);
        Newspaper newspaper = NewspaperDb.cursorToNewspaper(cursor);
        addToFavoriteDialog(newspaper);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        mCursorFilter = newFilter;
        getLoaderManager().restartLoader(URL_LOADER, null /* Bundle */, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //Close the virtual keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
        // Returning false leaves the SearchView's own submit handling in place after hiding the
        // keyboard.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putString(ID_CURSOR_FILTER, mCursorFilter);
    }

    public void restart() {
        // getLoaderManager needs an attached fragment, so restarts requested while detached are
        // ignored.
        if (isAdded()) {
            getLoaderManager().restartLoader(URL_LOADER, null, this);
        }
    }

    @Override
    protected void setBannerAdsAndRestart() {
        // The adapter gets the ads first, and the restart then delivers a fresh cursor so the list
        // is rebuilt with them.
        mNewspaperAdapter.setBannerAds(mBannerAds);
        restart();
    }


}
