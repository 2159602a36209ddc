package se.welriro.itemtouchhelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user starts to drag a row by its handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
