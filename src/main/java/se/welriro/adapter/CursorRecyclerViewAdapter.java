package se.welriro.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor that its owner (a loader) swaps in and closes. Subclasses
 * may mix rows that are not in the cursor into the list through getCursorPosition and
 * isAdPosition.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context mContext;
    private Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    public Context getContext() {
        return mContext;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * The cursor row of a list position.
     */
    public int getCursorPosition(int position) {
        return position;
    }

    public boolean isAdPosition(int position) {
        return false;
    }

    /**
     * Binds with the cursor moved to the row of the position; an ad row reads no row.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!isAdPosition(position)) {
            mCursor.moveToPosition(getCursorPosition(position));
        }
        onBindViewHolder(holder, mCursor, position);
    }

    /**
     * Shows the new cursor. The old one is not closed: the loader that made it closes it.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }
}
