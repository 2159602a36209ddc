/*
 * Loads the favorites through a CursorLoader, turns each row into a Newspaper for
 * NewspaperFavoriteAdapter, and reports the count to the hosting NewspaperActivity. Taps and long
 * presses come back from the adapter through ItemClickListener. A drag goes to an ItemTouchHelper,
 * and the adapter applies its moves. The activity's mActionMode field is set while sorting and
 * cleared when sorting ends, and the adapter rebinds at both points. Unpaid builds also load
 * banners and hand them to the adapter.
 */
package se.welriro;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import se.welriro.adapter.NewspaperFavoriteAdapter;
import se.welriro.data.Newspaper;
import se.welriro.database.MyContentProvider;
import se.welriro.database.NewspaperDb;
import se.welriro.handler.PreferenceHandler;
import se.welriro.itemtouchhelper.ItemTouchHelperViewHolder;
import se.welriro.itemtouchhelper.OnStartDragListener;
import se.welriro.theme.ThemeUtils;

/**
 * The favorites in their saved order. It follows every change of the favorites table. The
 * sort_favorites menu item starts an action mode in which the rows are dragged by their handles;
 * ending it saves the order.
 */
public class NewspaperFavoriteFragment extends AbstractNewspaperFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        NewspaperFavoriteAdapter.ItemClickListener, OnStartDragListener {

    /**
     * Id of the cursor loader in this fragment's LoaderManager; initLoader reuses a loader already
     * kept under it.
     */
    private static final int FAVORITE_LOADER = 1;
    private NewspaperFavoriteAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.sort_favorites);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the mode's menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No action items are handled, so the mode ends only through its close control or
            // back.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode is what saves the dragged order; the adapter then rebinds with
            // mActionMode null.
            mAdapter.persistChanges();
            ((NewspaperActivity) getActivity()).mActionMode = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    static NewspaperFavoriteFragment newInstance() {
        return new NewspaperFavoriteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onOptionsItemSelected would not be called for the sort
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.newspaper_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the US state names, their values and the state stored in the
        // preferences.
        mAdapter = new NewspaperFavoriteAdapter(getActivity(), this,
                Arrays.asList(getResources().getStringArray(R.array.us_state_array)),
                Arrays.asList(getResources().getStringArray(R.array.us_state_array_values)),
                PreferenceHandler.getUSStateFromPref(null, getActivity()));
        mAdapter.setClickListener(this);
        recyclerView.setAdapter(mAdapter);

        // Rows move only by their handles, since a long press opens the row's menu.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Each step of a drag swaps the row with the neighbour under the finger; the
                // adapter's answer tells the helper whether the move took place.
                return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The instanceof check also skips null, which the helper passes when a drag ends.
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when the row is released, after the drop animation.
                super.clearView(recyclerView, viewHolder);
                ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
            }
        });
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once the activity exists, since the load callbacks use getActivity.
        getLoaderManager().initLoader(FAVORITE_LOADER, null, this);

        // Banners are requested only in the unpaid build; the paid build never calls
        // loadBannerAds.
        if (!((NewspaperApplication) getActivity().getApplication()).isPaidVersion()) {
            loadBannerAds();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_favorites) {
            NewspaperActivity activity = (NewspaperActivity) getActivity();
            // The mode is kept on the activity, and onDestroyActionMode clears it again.
            activity.mActionMode = ((AppCompatActivity) activity).startSupportActionMode(mActionModeCallback);
            ThemeUtils.setActionModeStyle(activity);
            // Rebinds the rows now that the activity's mActionMode is set.
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection reads every column that cursorToNewspaper needs.
        return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_FAVORITES, null, null, null, "sort_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Newspaper> newspapers = new ArrayList<>();
        // The loader can deliver a cursor that was already read, so it is rewound before the loop.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            newspapers.add(NewspaperDb.cursorToNewspaper(cursor));
        }
        // The count is stored on the activity before updateTabTitle is called.
        mAdapter.setListContent(newspapers);
        ((NewspaperActivity) getActivity()).mFavoriteCount = newspapers.size();
        ((NewspaperActivity) getActivity()).updateTabTitle();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the list when the loader's cursor is about to be released.
        mAdapter.setListContent(new ArrayList<Newspaper>());
    }

    @Override
    public void onClick(View v, int position) {
        Newspaper newspaper = mAdapter.getItem(position);
        // A position with no newspaper is ignored; otherwise the activity is called with
        // checkIfOnline set to true.
        if (newspaper != null) {
            mCallbacks.onItemSelected(newspaper, true);
        }
    }

    @Override
    public void onLongClick(View v, int position) {
        final Newspaper newspaper = mAdapter.getItem(position);
        if (newspaper == null) {
            return;
        }
        CharSequence[] items = {getString(R.string.edit_newspaper), getString(R.string.remove_from_favorites)};
        new AlertDialog.Builder(getActivity())
                .setTitle(newspaper.getName())
                .setItems(items, (dialog, which) -> {
                    // Item 0 edits through the activity; item 1 deletes the favorite row by its id
                    // through the provider.
                    if (which == 0) {
                        ((NewspaperActivity) getActivity()).addLink(newspaper);
                    } else {
                        getActivity().getContentResolver().delete(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_FAVORITES,
                                String.valueOf(newspaper.getId())), null, null);
                    }
                })
                .create().show();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for the holder whose handle was touched, since long-press dragging is off.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void setBannerAdsAndRestart() {
        // Runs once every banner has loaded; rebinding shows them.
        mAdapter.setBannerAds(mBannerAds);
        mAdapter.notifyDataSetChanged();
    }
}
